/*
 * Keeps a dialog button's enabled state in step in two places: the stored ButtonConfig and the
 * live button view.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.ButtonConfig;
import com.belrebex.framework.fragments.CommonDialogBase;

/**
 * Enables or disables the button at a position (1..3) of a dialog. A position without a button
 * is ignored.
 */
public final class DialogUpdateRunnable implements Runnable
{
    public final CommonDialogBase dialog;
    public final int buttonId;
    public final boolean enabled;

    public DialogUpdateRunnable(CommonDialogBase dialog, int buttonId, boolean enabled)
    {
        this.dialog = dialog;
        this.buttonId = buttonId;
        this.enabled = enabled;
    }

    @Override
    public final void run()
    {
        // Positions are 1-based: buttonId 1 maps to index 0. buttonId 0, or one past the config
        // array's length, fails the bounds test and does nothing.
        int index = buttonId - 1;
        if (index >= 0 && index < dialog.buttonConfigs.length)
        {
            ButtonConfig config = dialog.buttonConfigs[index];
            // The config and the view are updated separately, so either one changes even when the
            // other is missing.
            if (config != null)
            {
                config.enabled = enabled;
            }
            // buttons may be null or have empty slots; then only the config changes.
            if (dialog.buttons != null && dialog.buttons[index] != null)
            {
                dialog.buttons[index].setEnabled(enabled);
            }
        }
    }
}
