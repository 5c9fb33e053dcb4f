/*
 * Moves the activity's on-screen mouse cursor to a new position, creating the capture overlay the
 * first time it is needed. run acts only when a mouse is connected and there is either a cursor
 * bitmap or an existing overlay. moveCursor then clamps the position and writes it to the
 * overlay's view.
 */
package com.belrebex.framework;

import android.graphics.Rect;

import com.belrebex.framework.fragments.FeralMouseCaptureView;
import com.belrebex.framework.fragments.MouseCaptureFragment;
import com.belrebex.railroads_android.R;

public final class MouseCaptureUpdater implements Runnable
{
    public final FeralGameActivity activity;
    public final float posX;
    public final float posY;

    public MouseCaptureUpdater(final FeralGameActivity activity, final float posX, final float posY) {
        super();
        this.activity = activity;
        this.posX = posX;
        this.posY = posY;
    }

    @Override
    public final void run() {
        if (this.activity.inputDeviceDetector != null && this.activity.inputDeviceDetector.isMouseConnected() && (this.activity.cursorBitmap != null || this.activity.mouseOverlay != null)) {
            // The overlay fragment is created once and kept in mouseOverlay, so later updates
            // reuse it.
            if (this.activity.mouseOverlay == null) {
                final MouseCaptureFragment fragment = new MouseCaptureFragment();
                fragment.overlayStyle = R.style.feralCaptureOverlay;
                fragment.show(this.activity.getFragmentManager(), "MouseOverlay");
                this.activity.mouseOverlay = fragment;
            }
            moveCursor();
        }
    }

    private void moveCursor()
    {
        final MouseCaptureFragment fragment = this.activity.mouseOverlay;
        final FeralMouseCaptureView view = fragment.captureView;
        // When either view is null, the position is dropped, not kept for later.
        if (view != null && fragment.overlayView != null) {
            float posX = this.posX;
            float posY = this.posY;
            // Keep the cursor rectangle inside the visible area of the view
            if (view.confineCursor) {
                // The int casts truncate only for this check; cursorX and cursorY keep the float
                // position when no edge is crossed.
                view.cursorRect.offsetTo((int)posX, (int)posY);
                final Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                if (view.cursorRect.left < rect.left) {
                    posX = rect.left;
                }
                if (view.cursorRect.top < rect.top) {
                    posY = rect.top;
                }
                if (view.cursorRect.right > rect.right) {
                    posX = rect.right - view.cursorRect.width();
                }
                if (view.cursorRect.bottom > rect.bottom) {
                    posY = rect.bottom - view.cursorRect.height();
                }
            }
            view.cursorX = posX;
            view.cursorY = posY;
            // Both the view redraw and the fragment's refreshCursor run for each position that
            // reaches this point.
            view.invalidate();
            fragment.refreshCursor();
        }
    }
}
