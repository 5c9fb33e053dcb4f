package com.belrebex.framework;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Mode 0 starts a transfer and other modes continue one. When there is nothing to do, both set
 * hadFailure and return null.
 */
public final class CloudDriveSyncContinuation implements Continuation {
    public final int mode;
    public final PendingFileTransfer transfer;
    public final FeralCloudDrive cloudController;

    public CloudDriveSyncContinuation(FeralCloudDrive sys, PendingFileTransfer request, int action) {
        this.mode = action;
        this.cloudController = sys;
        this.transfer = request;
    }

    @Override
    public final Object then(Task connectTask) {
        switch (this.mode) {
        case 0: {
            FeralCloudDrive drive = this.cloudController;
            AtomicBoolean failed = drive.hadFailure;
        
            PendingFileTransfer activeTransfer = this.transfer;
            SyncFileEntry entry = activeTransfer.entry;
        
            Task<Object> execOutcome = null;
            // Transfers only with a session, and only when there is no entry or the entry has
            // metadata. Every other case marks the sync failed.
            if (entry == null || entry.metadata != null) {
                // No entry, or the entry has metadata: transfer if a session exists
                if (drive.session != null) {
                    execOutcome = drive.uploadZipped(activeTransfer);
                } else {
                    failed.set(true);
                }
            } else {
                failed.set(true);
            }
            return execOutcome;
        }
        default:
            FeralCloudDrive drive = this.cloudController;
            AtomicBoolean failed = drive.hadFailure;

            PendingFileTransfer cmd = this.transfer;
            SyncFileEntry syncItem = cmd.entry;

            Task<Object> finalOutcome = null;
            // Same conditions as mode 0 in inverted order. An entry without metadata, or a missing
            // session, marks the sync failed.
            if (syncItem != null && syncItem.metadata == null) {
                failed.set(true);
            } else if (drive.session != null) {
                finalOutcome = drive.deleteRemote(cmd);
            } else {
                failed.set(true);
            }
            return finalOutcome;
        }
    }
}
