package com.belrebex.framework;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Mode 0 starts a transfer and other modes continue one. When there is nothing to do, both set
 * transfersFinished and return null.
 */
public final class CloudDriveSyncContinuation implements Continuation {
    public final int mode;
    public final PendingFileTransfer transferQueue;
    public final FeralCloudDrive cloudController;

    public CloudDriveSyncContinuation(FeralCloudDrive sys, PendingFileTransfer request, int action) {
        this.mode = action;
        this.cloudController = sys;
        this.transferQueue = request;
    }

    @Override
    public final java.lang.Object then(Task connectTask) {
        switch (this.mode) {
        case 0: {
            FeralCloudDrive rootHost = this.cloudController;
            AtomicBoolean ready = rootHost.hadFailure;
        
            PendingFileTransfer activeTransfer = this.transferQueue;
            SyncFileEntry entry = activeTransfer.entry;
        
            Task<Object> execOutcome = null;
            // Transfers only with a session, and only when there is no entry or the entry has
            // metadata. Every other case marks transfers finished.
            if (entry == null || entry.metadata != null) {
                // No entry, or the entry has metadata: transfer if a session exists
                if (rootHost.session != null) {
                    execOutcome = rootHost.uploadZipped(activeTransfer);
                } else {
                    ready.set(true);
                }
            } else {
                ready.set(true);
            }
            return execOutcome;
        }
        default:
            FeralCloudDrive saveMgr = this.cloudController;
            AtomicBoolean ioFlag = saveMgr.hadFailure;

            PendingFileTransfer cmd = this.transferQueue;
            SyncFileEntry syncItem = cmd.entry;

            Task<Object> finalOutcome = null;
            // Same conditions as mode 0 in inverted order. An entry without metadata, or a missing
            // session, marks transfers finished.
            if (syncItem != null && syncItem.metadata == null) {
                ioFlag.set(true);
            } else if (saveMgr.session != null) {
                finalOutcome = saveMgr.deleteRemote(cmd);
            } else {
                ioFlag.set(true);
            }
            return finalOutcome;
        }
    }
}
