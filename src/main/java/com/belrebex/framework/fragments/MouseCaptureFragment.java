/*
 * Keeps a cursor bitmap and its bounds and passes them to a FeralMouseCaptureView that fills a
 * full-screen, non-cancelable dialog window. setCursor may come before or after the view exists:
 * it stores the values, and refreshCursor applies them only while captureView is set. onCreateView
 * calls refreshCursor once the view is made. onDestroyView drops the view references, so later
 * cursor updates are only stored.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Full-screen window of overlayStyle over the game that draws the mouse cursor
 * (FeralMouseCaptureView). It takes neither touches nor focus, so input stays with the game.
 */
public class MouseCaptureFragment extends DialogFragment
{
    public int overlayStyle;
    public View overlayView;
    public FeralMouseCaptureView captureView;
    public Bitmap cursorBitmap;
    public Rect cursorBounds;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = new Dialog(getActivity(), overlayStyle);
        Window window = dialog.getWindow();
        if (window != null)
        {
            // Touches pass through this window and it never takes focus, while its layout may
            // extend past the screen's normal limits.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            // Dimming is cleared so the game behind keeps its full brightness.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FrameLayout root = new FrameLayout(getActivity());
        captureView = new FeralMouseCaptureView(getActivity());
        root.addView(captureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlayView = root;
        refreshCursor();
        return root;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null)
        {
            // The window is sized in onStart, after it exists; MATCH_PARENT in both directions
            // lets the view span the screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        overlayView = null;
        captureView = null;
    }

    /**
     * Keeps the cursor; the views get it once they exist. bounds gives the cursor's size.
     */
    public final void setCursor(Bitmap bitmap, Rect bounds)
    {
        cursorBitmap = bitmap;
        // The bounds are copied, so later changes to the caller's Rect do not move the cursor;
        // null stays null.
        cursorBounds = (bounds != null) ? new Rect(bounds) : null;
        refreshCursor();
    }

    /**
     * Hands the cursor to the view at its current position and redraws it.
     */
    public final void refreshCursor()
    {
        FeralMouseCaptureView view = captureView;
        if (view != null)
        {
            view.cursorBitmap = cursorBitmap;
            int width = 0;
            int height = 0;
            // The size comes from non-empty bounds, else from the bitmap; with neither, the rect
            // is empty. For example, bounds (0,0,32,48) on a 64×64 bitmap give 32×48.
            if (cursorBounds != null && !cursorBounds.isEmpty())
            {
                width = cursorBounds.width();
                height = cursorBounds.height();
            }
            else if (cursorBitmap != null)
            {
                width = cursorBitmap.getWidth();
                height = cursorBitmap.getHeight();
            }
            // The position is truncated to whole pixels. For example, cursorX 10.7 gives left 10,
            // and with width 32 the right edge is 42.
            int left = (int) view.cursorX;
            int top = (int) view.cursorY;
            view.cursorRect.set(left, top, left + width, top + height);
            view.invalidate();
        }
    }
}
