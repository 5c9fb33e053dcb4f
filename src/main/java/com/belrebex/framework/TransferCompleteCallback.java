/*
 * Completion listener for Drive tasks that works in one of two modes, fixed by which constructor
 * is used. The recording mode writes the task's outcome into the shared wasSuccessful flag. The
 * closing mode ignores its own task and reads that flag to set the drive's hadFailure, so it only
 * sees the real outcome if a recording listener on the same flag has already run.
 */
package com.belrebex.framework;

import app.drive.ResultCode;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * With a kind (0 after an update, 3 after a delete), records in wasSuccessful whether the Drive
 * call succeeded. Without one, it closes a transfer: an unsuccessful one marks the sync failed.
 */
public final class TransferCompleteCallback implements OnCompleteListener
{
    public final FeralCloudDrive drive;
    public final PendingFileTransfer transfer;
    public final AtomicBoolean wasSuccessful;
    public final boolean closing;

    public TransferCompleteCallback(FeralCloudDrive drive, PendingFileTransfer transfer, AtomicBoolean wasSuccessful, int kind)
    {
        this.drive = drive;
        this.transfer = transfer;
        this.wasSuccessful = wasSuccessful;
        this.closing = false;
    }

    public TransferCompleteCallback(FeralCloudDrive drive, AtomicBoolean wasSuccessful, PendingFileTransfer transfer)
    {
        this.drive = drive;
        this.transfer = transfer;
        this.wasSuccessful = wasSuccessful;
        this.closing = true;
    }

    @Override
    public final void onComplete(Task task)
    {
        // Closing mode looks only at the flag and never at the task's own result.
        if (closing)
        {
            if (!wasSuccessful.get())
            {
                drive.hadFailure.set(true);
            }
        }
        else
        {
            // Success needs two things: the task must succeed and the file's own state must be
            // ResultCode.Success. If either check fails, false is stored.
            wasSuccessful.set(task.isSuccessful() && transfer.file.getState() == ResultCode.Success);
        }
    }
}
