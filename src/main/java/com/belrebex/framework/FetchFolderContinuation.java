/*
 * Continuation for a Drive task chain that, once the preceding task finishes, starts a folder
 * fetch for the stored path and refresh flag and hands the fetch's task back to the chain.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

public final class FetchFolderContinuation implements Continuation {
    public final FeralCloudDrive drive;
    public final String path;
    public final boolean forceRefresh;

    public FetchFolderContinuation(FeralCloudDrive driveInstance, String relPath, boolean refreshFlag) {
        this.drive = driveInstance;
        this.path = relPath;
        this.forceRefresh = refreshFlag;
    }

    @Override
    public final Object then(Task connectTask) {
        // Without a session, the chain continues with a failure task instead of a fetch. The
        // incoming task's outcome is not checked.
        if (drive.session != null) {
            // The fetch task is returned as is, so its outcome becomes the outcome of the chain.
            return drive.fetchFolder(this.path, this.forceRefresh);
        }
        
        return drive.session.submit(new CloudFailureCallable(0));
    }
}
