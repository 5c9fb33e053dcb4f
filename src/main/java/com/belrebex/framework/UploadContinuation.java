/*
 * Continuation chained onto a folder-listing task. It turns the listing into either an update of
 * the first listed file or the creation of a new file in folder, uploading tempFile's contents.
 * The new or reused DriveOperation is stored in transfer.file, so the TransferCompleteCallback
 * attached to the upload can check that file's state. The returned task is the upload itself, or a
 * failure task when the listing failed, so whatever is chained after this continuation waits for
 * the upload.
 */
package com.belrebex.framework;

import app.drive.CreateFileCall;
import app.drive.DriveEntry;
import app.drive.DriveOperation;
import app.drive.UpdateFileCall;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.api.client.http.FileContent;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs after the folder was listed for an upload with no known remote file. A file of that name
 * found in the listing is updated; otherwise a new one is created in the folder. Either way the
 * outcome is recorded in wasSuccessful.
 */
public final class UploadContinuation implements Continuation
{
    public final FeralCloudDrive drive;
    public final PendingFileTransfer transfer;
    public final String etag;
    public final long lastSync;
    public final File tempFile;
    public final AtomicBoolean wasSuccessful;
    public final DriveEntry folderMeta;
    public final String folder;

    public UploadContinuation(FeralCloudDrive drive, PendingFileTransfer transfer, String etag, long lastSync, File tempFile,
                               AtomicBoolean wasSuccessful, DriveEntry folderMeta, String folder)
    {
        this.drive = drive;
        this.transfer = transfer;
        this.etag = etag;
        this.lastSync = lastSync;
        this.tempFile = tempFile;
        this.wasSuccessful = wasSuccessful;
        this.folderMeta = folderMeta;
        this.folder = folder;
    }

    @Override
    public final Object then(Task task)
    {
        // A failed listing and a successful listing with a null result both take the failure path.
        ArrayList found = task.isSuccessful() ? (ArrayList) task.getResult() : null;
        if (found == null)
        {
            // Returns a task from CloudFailureCallable(2) on the session instead of throwing, so
            // the task chain still continues.
            return drive.session.submit(new CloudFailureCallable(2));
        }
        FileContent content = new FileContent(null, tempFile);
        ExecutorTask upload;
        if (!found.isEmpty())
        {
            // Only the first entry is used when the listing holds several files.
            DriveOperation file = (DriveOperation) found.get(0);
            // The reused entry gets the new etag and sync time before buildFile is called, so the
            // update is built with them.
            file.etag = etag;
            file.lastSync = Long.toString(lastSync);
            transfer.file = file;
            upload = file.service.submit(new UpdateFileCall(file, file.buildFile(false), content));
        }
        else
        {
            // lastSync is stored as a decimal string, for example 42 becomes "42".
            DriveOperation file = new DriveOperation(drive.session, folderMeta, transfer.name, etag, folder, Long.toString(lastSync));
            transfer.file = file;
            upload = file.service.submit(new CreateFileCall(file, file.buildFile(true), content));
        }
        // The recording-mode listener stores the upload's outcome in wasSuccessful, where the
        // closing listeners read it.
        upload.addOnCompleteListener(new TransferCompleteCallback(drive, transfer, wasSuccessful, 0));
        return upload;
    }
}
