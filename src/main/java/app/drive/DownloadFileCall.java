/*
 * Callable that downloads a Drive file's content by fileId into a stream obtained from the
 * OutputStreamSource. State is set to Success before the request. On an IOException state takes
 * the mapped code and the exception is rethrown.
 */
package app.drive;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public final class DownloadFileCall implements Callable {
    public final DriveOperation operation;

    public DownloadFileCall(DriveOperation operation, OutputStreamSource output) {
        this.operation = operation;
        this.output = output;
    }

    @Override
    public Object call() throws IOException {
        DriveOperation id = this.operation;
        AtomicReference atomicReference = id.state;
        DriveSession drive = id.service;
        atomicReference.set(ResultCode.Success);

        // try-with-resources closes the stream after the download or the failure; an IOException
        // thrown while closing also reaches the catch below.
        try(OutputStream stream = this.output.getOutputStream()) {
            drive.drive.files().get(id.fileId).executeMediaAndDownloadTo(stream);
            return null;
        } catch(IOException ex) {
            AtomicReference atomicReference2 = id.state;
            atomicReference2.set(DriveSession.toResultCode(ex));
            throw ex;
        }
    }

    public final OutputStreamSource output;
}
