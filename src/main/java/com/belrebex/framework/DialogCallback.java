/*
 * Sends the completion of an alert closed from code to whichever listener should hear it, reading
 * the component values when run.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.DialogListener;
import com.belrebex.framework.fragments.FeralCommonDialog;

/**
 * Reports an alert closed by hideAlertDialog: no button (0) and the given result, to the dialog's
 * listener (the activity for native alerts).
 */
public final class DialogCallback implements Runnable
{
    public final FeralGameActivity activity;
    public final FeralCommonDialog dialog;
    public final int result;

    public DialogCallback(FeralGameActivity activity, FeralCommonDialog dialog, int result)
    {
        this.activity = activity;
        this.dialog = dialog;
        this.result = result;
    }

    @Override
    public final void run()
    {
        // The dialog's own listener wins. The activity is only the fallback, and this assignment
        // compiles only because FeralGameActivity is a DialogListener.
        DialogListener listener = (dialog.listener != null) ? dialog.listener : activity;
        // Component values are read at run time, so they reflect the dialog as it is then.
        listener.onDialogComplete(dialog, 0, result, dialog.getComponentValues());
    }
}
