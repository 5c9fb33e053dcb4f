/*
 * Completion listener that ends an upload by reading the shared wasSuccessful flag rather than its
 * own task, so the outcome must already be recorded there when it runs.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ends one upload: an upload that did not succeed marks the sync failed, and the zipped temporary
 * file is removed either way.
 */
public final class UploadCompleteCallback implements OnCompleteListener
{
    public final FeralCloudDrive drive;
    public final AtomicBoolean wasSuccessful;
    public final PendingFileTransfer transfer;
    public final File tempFile;

    public UploadCompleteCallback(FeralCloudDrive drive, AtomicBoolean wasSuccessful, PendingFileTransfer transfer, File tempFile)
    {
        this.drive = drive;
        this.wasSuccessful = wasSuccessful;
        this.transfer = transfer;
        this.tempFile = tempFile;
    }

    @Override
    public final void onComplete(Task task)
    {
        // A false flag sets hadFailure; a true one leaves it unchanged, so an earlier failure is
        // never cleared here.
        if (!wasSuccessful.get())
        {
            drive.hadFailure.set(true);
        }
        // Runs whether or not the upload succeeded; the delete's return value is not checked.
        tempFile.delete();
    }
}
