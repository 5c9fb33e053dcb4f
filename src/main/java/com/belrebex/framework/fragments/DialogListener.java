/*
 * Callback used by FeralCommonDialog.finish after the dialog is dismissed; args is never null but
 * may hold nulls.
 */
package com.belrebex.framework.fragments;

/**
 * Told how a FeralCommonDialog ended: which is the button position (1..3, or 0/-1 when no button
 * was pressed), result the result code of that button, args the values of the dialog's components.
 */
public interface DialogListener
{
    boolean onDialogComplete(FeralCommonDialog dialog, int which, int result, Object[] args);
}
