/*
 * Completion listener for a file download. It reads the transfer's file state together with the
 * task outcome. Only on failure does it touch the drive: it drops the transfer from
 * pendingDownloads and asks checkDownloadState to record the result.
 */
package com.belrebex.framework;

import app.drive.ResultCode;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class DownloadCompleteListener implements OnCompleteListener {
    public final FeralCloudDrive drive;
    public final PendingFileTransfer request;

    public DownloadCompleteListener(FeralCloudDrive driveInstance, PendingFileTransfer transferReq) {
        this.drive = driveInstance;
        this.request = transferReq;
    }

    @Override
    public final void onComplete(Task taskResult) {
        PendingFileTransfer currentReq = this.request;
        // The state comes from the transfer's file, so file must be set before the download
        // completes.
        ResultCode currentState = currentReq.file.getState();

        // The download is given up when either the operation state is not Success or the task
        // failed.
        boolean failed = (currentState != ResultCode.Success || !taskResult.isSuccessful());

        // On success nothing happens here, and the transfer stays in pendingDownloads.
        if (failed) {
            // The transfer leaves the downloads before its failure is recorded, so it is not moved
            // into place.
            drive.pendingDownloads.remove(currentReq);
            drive.checkDownloadState(currentReq);
        }
    }
}
