/*
 * Hides a FeralOverlay by sliding contentView left by slideOffset and marking it closing while the
 * slide runs. At the end, as its own end action, it makes rootView invisible and notifies the
 * listener.
 */
package com.belrebex.framework.fragments;

import android.view.View;

/**
 * Slides the overlay's panel out of sight; the animation starts when constructed. At its end the
 * overlay is hidden and the listener is told it has closed.
 */
public final class OverlayHideAnimation implements Runnable
{
    public final FeralOverlay overlay;

    public OverlayHideAnimation(FeralOverlay overlay)
    {
        this.overlay = overlay;
        overlay.closing = true;
        overlay.contentView.animate().translationX(-overlay.slideOffset).setDuration(OverlaySlideAnimation.DURATION_MS).withEndAction(this).start();
    }

    @Override
    public final void run()
    {
        overlay.closing = false;
        // If the overlay was asked to show again during the slide, targetVisible keeps the root
        // view visible.
        if (overlay.rootView != null && !overlay.targetVisible)
        {
            overlay.rootView.setVisibility(View.INVISIBLE);
        }
        if (overlay.listener != null)
        {
            overlay.listener.notifyOverlayUpdated(false);
        }
    }
}
