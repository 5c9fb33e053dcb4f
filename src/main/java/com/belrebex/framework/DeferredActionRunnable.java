/*
 * Runs one of three deferred steps chosen by mode, and reads skipWait differently in each. Mode 0
 * restarts a cloud sync with a cleared failure flag. Mode 1 runs the Drive backup step of game
 * startup. Any other mode shows or hides an overlay.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.FeralOverlay;
import com.belrebex.framework.fragments.OverlayHideAnimation;
import com.belrebex.framework.fragments.OverlaySlideAnimation;
import com.belrebex.railroads_android.R;

import app.drive.DriveSession;

public final class DeferredActionRunnable implements Runnable {
    public final Object controller;
    /**
     * In mode 0 this value is passed to updateSync. In mode 1 it decides whether the backup
     * progress dialog is shown. For the overlay it means show rather than hide.
     */
    public final boolean skipWait;
    public final int mode;

    public DeferredActionRunnable(int mode, Object controller, boolean skipWait) {
        this.mode = mode;
        this.controller = controller;
        this.skipWait = skipWait;
    }

    @Override
    public final void run() {
        switch (this.mode) {
        case 0: {
            FeralCloudDrive ctrl = (FeralCloudDrive) this.controller;
            // The failure flag is cleared once a sync, not on updateSync's re-entries, so a cancel
            // holds.
            ctrl.hadFailure.set(false);
            ctrl.updateSync(this.skipWait);
            break;
        }
        case 1: {
            FeralGameActivity gameActivity = (FeralGameActivity) this.controller;
            boolean shouldSkip = this.skipWait;

            // Cleared first, so that startup advances below when there is no migration controller
            // or when shouldSkip is false.
            gameActivity.driveBackupPending = false;

            if (gameActivity.migrationController != null) {
                if (shouldSkip) {
                    gameActivity.driveBackupPending = true;
                    gameActivity.showProgressDialog(-1.0F, null, 
                        gameActivity.getResources().getString(R.string.GenericUI_GoogleDriveSynchronising_Body), 
                        null, gameActivity.getResources().getString(R.string.GenericUI_Cancel), 1);
                    
                    gameActivity.runOnUiThreadOrQueue(false, new GameActivityAction(gameActivity, 16));
                }

                MigrationController handler = gameActivity.migrationController;
                // Action 17 is submitted to the Drive session's executor whether or not the
                // progress dialog was shown.
                GameActivityAction action = new GameActivityAction(gameActivity, 17);
                DriveSession storageHelper = handler.storageHelper;
                new TaskExecutor(storageHelper.executor).submit(action);
            }

            // When the dialog path set the flag, startup does not advance here.
            if (!gameActivity.driveBackupPending) {
                gameActivity.startNextStartupTask();
            }
            break;
        }
        default: {
            FeralOverlay overlay = (FeralOverlay) this.controller;
            boolean show = this.skipWait;

            if (overlay.initialized) {
                if (show) {
                    // Cancelling the running view animation first keeps a partly run hide from
                    // playing against the new slide.
                    overlay.contentView.animate().cancel();

                    overlay.resetAnimation();
                    new OverlaySlideAnimation(overlay, 0.0F, overlay.slideOffset);

                    overlay.targetVisible = true;
                } else {
                    new OverlayHideAnimation(overlay);

                    overlay.targetVisible = false;
                }
            } else if (!overlay.closing) {
                overlay.targetVisible = true;
                overlay.initialize();
            }
            break;
        }
        }
    }
}
