/*
 * Opens the overlay: the root view is shown and the panel slides in, with the listener told at the
 * start rather than at the end.
 */
package com.belrebex.framework.fragments;

/**
 * Slides the overlay's panel in: from and to are how much of it is in sight (0 to slideOffset).
 * The animation starts when constructed and the listener is told the overlay is open.
 */
public final class OverlaySlideAnimation
{
    public static final long DURATION_MS = 250L;

    public OverlaySlideAnimation(FeralOverlay overlay, float from, float to)
    {
        overlay.rootView.setVisibility(android.view.View.VISIBLE);
        // Positions are offset by slideOffset. With slideOffset 300, from 0 starts at -300
        // (hidden) and to 300 ends at 0 (fully shown).
        overlay.contentView.setTranslationX(from - overlay.slideOffset);
        overlay.contentView.animate().translationX(to - overlay.slideOffset).setDuration(DURATION_MS).start();
        if (overlay.listener != null)
        {
            overlay.listener.notifyOverlayUpdated(true);
        }
    }
}
