/*
 * Looks up a common dialog by id. If it exists, posts a DialogUpdateRunnable carrying the button
 * id and enabled flag to the UI thread.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.CommonDialogBase;

public final class OverlayUpdateRunnable implements Runnable {
    public final boolean enabled;
    public final int buttonId;
    public final FeralGameActivity activity;
    public final int dialogId;

    public OverlayUpdateRunnable(FeralGameActivity parent, int dialogId, int buttonId, boolean enabled) {
        this.activity = parent;
        this.dialogId = dialogId;
        this.buttonId = buttonId;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        CommonDialogBase dialog = CommonDialogBase.getInstance(this.dialogId);
        // If no dialog is registered under dialogId, nothing is posted and the request is dropped.
        if (dialog != null) {
            this.activity.runOnUiThread(new DialogUpdateRunnable(dialog, this.buttonId, this.enabled));
        }
    }
}
