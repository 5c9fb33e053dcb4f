/*
 * Runs when a backup task completes, without looking at its outcome. If the controller is not yet
 * finished, it finishes all work with proceed true, then ends the drive backup step unless the
 * controller is still pending.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

public final class ContinueAfterInit implements Continuation
{
    public final backup.BackupContinuation owner;
    
    public ContinueAfterInit(final backup.BackupContinuation owner) {
        this.owner = owner;
    }
    
    @Override
    public final Object then(final Task task) {
        if (!this.owner.target.finished) {
            this.owner.target.finishAll(true);
            final MigrationController controller = this.owner.target;
            if (!controller.pending) {
                controller.gameActivity.finishDriveBackup();
            }
        }
        return null;
    }
}
