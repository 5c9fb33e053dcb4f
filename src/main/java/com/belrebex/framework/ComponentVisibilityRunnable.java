/*
 * Applies a visibility and editable change to one component of an alert found by its id.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.CommonDialogBase;
import com.belrebex.framework.fragments.FeralCommonDialog;

/**
 * Shows or hides a component (by index) of an alert and sets whether it can be edited; does
 * nothing if no alert with that id exists.
 */
public final class ComponentVisibilityRunnable implements Runnable
{
    public final int alertId;
    public final int componentId;
    public final int visibility;
    public final boolean editable;

    public ComponentVisibilityRunnable(int alertId, int componentId, int visibility, boolean editable)
    {
        this.alertId = alertId;
        this.componentId = componentId;
        this.visibility = visibility;
        this.editable = editable;
    }

    @Override
    public final void run()
    {
        // getInstance may return another dialog type or null. instanceof is false for null, so one
        // test covers both cases.
        CommonDialogBase dialog = CommonDialogBase.getInstance(alertId);
        if (dialog instanceof FeralCommonDialog)
        {
            ((FeralCommonDialog) dialog).setComponentVisibility(componentId, visibility, editable);
        }
    }
}
