/*
 * Dialog listener that only closes the dialog it is handed, whatever button or result arrives.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.DialogListener;
import com.belrebex.framework.fragments.FeralCommonDialog;

/**
 * Answers a notice whose only button (Continue) just closes it: the dialog is dismissed and
 * nothing else happens.
 */
public final class DialogDismissHandler implements DialogListener
{
    public final int kind;

    public DialogDismissHandler(int kind)
    {
        this.kind = kind;
    }

    @Override
    public final boolean onDialogComplete(FeralCommonDialog dialog, int which, int result, Object[] args)
    {
        // which, result and args are not used, so any button closes the dialog the same way.
        dialog.dismiss();
        return false;
    }
}
