/*
 * Custom view that paints only the cursor bitmap, with its top-left corner at cursorX/cursorY;
 * other code sets those fields and the bitmap. Nothing here calls invalidate, so changes appear on
 * the next redraw.
 */
package com.belrebex.framework.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

/**
 * Draws the cursor bitmap at cursorX/cursorY. cursorRect has the cursor's size; with
 * confineCursor the cursor is kept inside the view's visible rect (MouseCaptureUpdater).
 */
public class FeralMouseCaptureView extends View
{
    public boolean confineCursor;
    public final Rect cursorRect = new Rect();
    public float cursorX;
    public float cursorY;
    public Bitmap cursorBitmap;

    public FeralMouseCaptureView(Context context)
    {
        super(context);
    }

    public final void setCursorClamp(boolean clamp)
    {
        confineCursor = clamp;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (cursorBitmap != null)
        {
            // The null paint draws the bitmap unscaled; with no bitmap, only the base view is
            // drawn.
            canvas.drawBitmap(cursorBitmap, cursorX, cursorY, null);
        }
    }
}
