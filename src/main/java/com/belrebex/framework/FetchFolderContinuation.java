package com.belrebex.framework;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import app.drive.DriveSession;

public final class FetchFolderContinuation implements Continuation {
    public final FeralCloudDrive drive;
    public final java.lang.String path;
    public final boolean forceRefresh;

    public FetchFolderContinuation(FeralCloudDrive driveInstance, java.lang.String relPath, boolean refreshFlag) {
        this.drive = driveInstance;
        this.path = relPath;
        this.forceRefresh = refreshFlag;
    }

    @Override
    public final java.lang.Object then(Task connectTask) {
        FeralCloudDrive d = this.drive;

        // Without a session, the chain continues with a failure task instead of a fetch. The
        // incoming task's outcome is not checked.
        if (d.session != null) {
            return d.fetchFolder(this.path, this.forceRefresh);
        }
        
        DriveSession service = d.session;
        return service.submit(new CloudFailureCallable(0));
    }
}
