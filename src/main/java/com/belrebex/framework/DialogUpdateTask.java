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
    public final int dialogId;
    public final float progress;
    public final String title;
    public final String message;
    public final String buttonText;
    public final String secondaryText;
    public final int rejectResult;

    public DialogUpdateTask(final FeralGameActivity activity, final int dialogId, final float progress, final String title, final String message, final String buttonText, final String secondaryText, final int rejectResult) {
        super();
        this.activity = activity;
        this.dialogId = dialogId;
        this.progress = progress;
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
        this.secondaryText = secondaryText;
        this.rejectResult = rejectResult;
    }

    @Override
    public final void run() {
        // Create the dialog on first use, otherwise update it in place
        final FeralCommonDialog dialog = activity.progressDialog;
        if (dialog == null) {
            activity.progressDialog = FeralCommonDialog.newInstance(dialogId, activity, activity, progress, title, message, buttonText, secondaryText, rejectResult);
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

            // rejectResult 0 keeps the second button's current result. Any other value is stored as
            // that button's result, but only when at least two button configs exist and the
            // second is non-null.
            if (rejectResult != 0) {
                final ButtonConfig[] buttonConfigs = dialog.buttonConfigs;
                if (1 < buttonConfigs.length) {
                    ButtonConfig button = buttonConfigs[1];
                    if (button != null) {
                        button.result = rejectResult;
                    }
                }
            }

            // buttonText and progress are passed on every update, even when null, unlike title
            // and message, which are skipped when null.
            dialog.updateStatus(buttonText, null, progress, 0);
        }
    }
}
