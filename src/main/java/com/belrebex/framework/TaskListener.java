/*
 * Handles task completions for two owners, with kind chosen by the constructor. Kinds 0 and 1 try
 * to start a migration on a MigrationController and finish the drive backup when no migration
 * starts. Kind 2 adds the asset pack states' total bytes to the handler's running total.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackStates;

import java.util.Iterator;

public final class TaskListener implements OnCompleteListener {
    public final int kind;
    public final Object owner;

    /**
     * Expects kind 0 or 1. Any other value reaches the default branch, where the cast to
     * FeralAssetPacksHandler fails and the exception is swallowed.
     */
    public TaskListener(MigrationController migrationController, int kind) {
        this.kind = kind;
        owner = migrationController;
    }

    @Override
    public final void onComplete(Task task) {
        switch (kind) {
            case 0: {
                boolean started = false;
                MigrationController controller = (MigrationController) owner;
                // With no storage, no start is attempted, so started stays false and the backup is
                // finished.
                if (controller.storage != null) {
                    started = controller.startMigration();
                }
                if (!started) {
                    controller.gameActivity.finishDriveBackup();
                }
                return;
            }
            case 1: {
                MigrationController controller = (MigrationController) owner;
                Iterator it = controller.pendingMap.values().iterator();
                if (it.hasNext()) {
                    it.next();
                    throw new ClassCastException();
                }
                // Unlike kind 0, this calls startMigration without checking storage.
                if (!controller.startMigration()) {
                    controller.gameActivity.finishDriveBackup();
                }
                return;
            }
            default:
                try {
                    // getResult throws for a failed task. The catch then leaves totalBytes
                    // unchanged, so several completions accumulate only their successful sizes.
                    AssetPackStates result = (AssetPackStates) task.getResult();
                    FeralAssetPacksHandler handler = (FeralAssetPacksHandler) owner;
                    handler.totalBytes += result.totalBytes();
                } catch (Exception e) {
                    // Size unavailable; the total stays unchanged
                }
                return;
        }
    }

    /**
     * The name is ignored; kind is always fixed at 2.
     */
    public TaskListener(FeralAssetPacksHandler handler, String name) {
        kind = 2;
        owner = handler;
    }
}
