package com.belrebex.framework;

import com.belrebex.framework.fragments.ButtonConfig;
import com.belrebex.framework.fragments.CommonDialogBase;
import com.belrebex.framework.fragments.FeralCommonDialog;

/**
 * Shows activity.progressDialog, creating it on the first run and reusing it afterwards.
 */
public final class DialogUpdateTask implements Runnable
{
    public final FeralGameActivity activity;
    public final int dialogType;
    public final float dimAmount;
    public final String title;
    public final String message;
    public final String buttonText;
    public final String secondaryText;
    public final int progressValue;

    public DialogUpdateTask(final FeralGameActivity activity, final int dialogType, final float dimAmount, final String title, final String message, final String buttonText, final String secondaryText, final int progressValue) {
        super();
        this.activity = activity;
        this.dialogType = dialogType;
        this.dimAmount = dimAmount;
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
        this.secondaryText = secondaryText;
        this.progressValue = progressValue;
    }

    @Override
    public final void run() {
        final FeralGameActivity activity = this.activity;
        final int dialogType = this.dialogType;
        final float dimAmount = this.dimAmount;
        final String title = this.title;
        final String message = this.message;
        final String buttonText = this.buttonText;
        final String secondaryText = this.secondaryText;
        final int progressValue = this.progressValue;

        // Create the dialog on first use, otherwise update it in place
        final FeralCommonDialog dialog = activity.progressDialog;
        if (dialog == null) {
            activity.progressDialog = FeralCommonDialog.newInstance(dialogType, activity, activity, dimAmount, title, message, buttonText, secondaryText, progressValue);
        } else {
            if (title != null) {
                dialog.title = title;
                if (dialog.titleView != null) {
                    CommonDialogBase.setTextOrHide(dialog.titleView, title);
                }
            }
            if (message != null) {
                dialog.message = message;
                if (dialog.messageView != null) {
                    CommonDialogBase.setTextOrHide(dialog.messageView, message);
                }
            }

            // progressValue 0 keeps the second button's current result. Any other value is stored as
            // that button's result, but only when at least two button configs exist and the
            // second is non-null.
            if (progressValue != 0) {
                final ButtonConfig[] buttonConfigs = dialog.buttonConfigs;
                if (1 < buttonConfigs.length) {
                    ButtonConfig button = buttonConfigs[1];
                    if (button != null) {
                        button.result = progressValue;
                    }
                }
            }

            // buttonText and dimAmount are passed on every update, even when null, unlike title
            // and message, which are skipped when null.
            dialog.updateStatus(buttonText, null, dimAmount, 0);
        }
    }
}
