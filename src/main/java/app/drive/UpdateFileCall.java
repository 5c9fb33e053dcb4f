/*
 * Callable that uploads new metadata and content to an existing Drive file and adds the
 * operation's parent to the file's parents. It then refreshes the parent folder's cache entry for
 * the operation. State is set to Success first and to the mapped code on an IOException, which is
 * rethrown.
 */
package app.drive;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public final class UpdateFileCall implements Callable {
    public final DriveOperation operation;

    public UpdateFileCall(DriveOperation operation, File file, FileContent content) {
        this.operation = operation;
        this.file = file;
        this.content = content;
    }

    @Override
    public Object call() throws IOException {
        File file = this.file;
        DriveOperation file2 = this.operation;
        AtomicReference state = file2.state;
        String id = file2.name;
        String attachment = file2.saveType;
        DriveSession drive = file2.service;
        state.set(ResultCode.Success);
        try {
            // Only setAddParents is used, so any parents the file already has are kept, unlike
            // MoveFileCall.
            file2.fileId = drive.drive.files().update(file2.fileId, file, this.content).setAddParents(((DriveFolder)file2.parent).fileId).execute().getId();
            file.toPrettyString();
            // The old entry is removed through the parent, then the operation is stored again
            // under saveType + name, the key CreateFileCall uses.
            file2.parent.removeCachedFile(attachment, id);
            ((DriveFolder) this.operation.parent).files.put(attachment + id, file2);
            return null;
        } catch (IOException ex) {
            AtomicReference atomicReference2 = file2.state;
            atomicReference2.set(DriveSession.toResultCode(ex));
            throw ex;
        }
    }

    public final FileContent content;
    public final File file;
}
