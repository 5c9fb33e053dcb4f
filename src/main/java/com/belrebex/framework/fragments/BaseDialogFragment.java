/*
 * Base dialog fragment that adds a fullScreen flag and a finish hook; the base finish only
 * dismisses, so subclasses override it to report.
 */
package com.belrebex.framework.fragments;

/**
 * Base of the framework's dialogs. finish(which, result) ends the dialog with the button position
 * and its result code; subclasses report them before closing.
 */
public class BaseDialogFragment extends QueuedDialogFragment
{
    /**
     * True for a dialog that fills the screen (feralAppTheme) instead of a centred one.
     */
    public boolean fullScreen;

    public void finish(int which, int result)
    {
        dismiss();
    }
}
