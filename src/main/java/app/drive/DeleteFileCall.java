/*
 * Callable run through the session's task runner. It resets state to Success before the request.
 * On an IOException it stores the mapped result code and rethrows.
 */
package app.drive;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Deletes the Drive file by fileId. The parent is then told through removeCachedFile with the same
 * saveType and name.
 */
public final class DeleteFileCall implements Callable {
    public final DriveOperation operation;

    public DeleteFileCall(DriveOperation operation) {
        this.operation = operation;
    }

    @Override
    public Object call() throws IOException {
        DriveOperation id = this.operation;
        AtomicReference atomicReference = id.state;
        DriveSession drive = id.service;

        atomicReference.set(ResultCode.Success);
        try {
            drive.drive.files().delete(this.operation.fileId).execute();
            // Reached only after delete returns, so a failed delete leaves the parent's cache
            // unchanged.
            id.parent.removeCachedFile(id.saveType, id.name);
            return null;
        } catch(IOException ex) {
            AtomicReference atomicReference2 = id.state;
            atomicReference2.set(DriveSession.toResultCode(ex));
            throw ex;
        }
    }
}
