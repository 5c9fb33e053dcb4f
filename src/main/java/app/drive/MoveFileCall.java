/*
 * Callable that moves a Drive file from oldParent to the operation's current parent in a single
 * update. The same request also sends the operation's name and app properties. State is set to
 * Success first and to the mapped code on an IOException, which is rethrown.
 */
package app.drive;

import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public final class MoveFileCall implements Callable {
    public final DriveOperation operation;

    public MoveFileCall(DriveOperation operation, DriveEntry oldParent) {
        this.operation = operation;
        this.oldParent = oldParent;
    }

    @Override
    public Object call() throws IOException {

        DriveOperation id = this.operation;
        AtomicReference atomicReference = id.state;
        DriveSession drive = id.service;

        atomicReference.set(ResultCode.Success);
        // Parents are left out of the metadata because the parent change goes through addParents
        // and removeParents.
        File content = id.buildFile(false);
        try {
            // Both parents are cast to DriveFolder for their ids, and the id returned by the
            // update is stored back on the operation.
            id.fileId = drive.drive.files().update(id.fileId, content).setAddParents(((DriveFolder)id.parent).fileId).setRemoveParents(((DriveFolder)this.oldParent).fileId).execute().getId();
            return null;
        } catch(IOException ex) {
            AtomicReference atomicReference2 = id.state;
            atomicReference2.set(DriveSession.toResultCode(ex));
            throw ex;
        }
    }

    public final DriveEntry oldParent;
}
