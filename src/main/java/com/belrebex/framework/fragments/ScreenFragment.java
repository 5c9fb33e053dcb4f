/*
 * Base class for overlay sections. Subclasses set titleId and overlay and override handleMessage
 * to answer messages; the default answers none.
 */
package com.belrebex.framework.fragments;

import android.app.Fragment;

/**
 * A section (tab) of the FeralOverlay. titleId names the tab; overlay is the overlay hosting it.
 */
public class ScreenFragment extends Fragment
{
    public int titleId;
    public FeralOverlay overlay;

    /**
     * Answers a message sent to the section; a section that knows no messages answers null.
     */
    public Object handleMessage(int msgId, Object msgData)
    {
        return null;
    }
}
