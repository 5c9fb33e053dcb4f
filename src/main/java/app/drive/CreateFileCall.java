/*
 * Callable that creates a Drive file from the given metadata and content and records the returned
 * id on the operation. It then caches the operation in the parent folder's files map. The
 * operation's state is reset to Success before the request. If the request throws, state takes the
 * mapped result code and the exception is rethrown.
 */
package app.drive;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public final class CreateFileCall implements Callable {
    public final DriveOperation operation;

    public CreateFileCall(DriveOperation operation, File file, FileContent content) {
        this.operation = operation;
        this.file = file;
        this.content = content;
    }

    @Override
    public Object call() throws IOException {
        File file = this.file;
        DriveOperation build = this.operation;
        AtomicReference atomicReference = build.state;
        DriveSession drive = build.service;
        // Resetting first means a code left by an earlier failed call does not survive a
        // successful one.
        atomicReference.set(ResultCode.Success);
        try {
            build.fileId = drive.drive.files().create(file, this.content).execute().getId();
            file.toPrettyString();

            ((DriveFolder) build.parent).files.put(build.saveType + build.name, build);
            return null;
        } catch (IOException ex) {
            AtomicReference atomicReference3 = build.state;
            atomicReference3.set(DriveSession.toResultCode(ex));
            throw ex;
        }
    }

    public final FileContent content;
    public final File file;
}
