/*
 * Tracks window inset changes. Registering as the decor view's insets listener and then requesting
 * insets makes onApplyWindowInsets run; it posts a z_2 built from the view and the cutout onto the
 * view's queue and calls the activity's findMachineType. setCutouts passes per-rotation cutout
 * arrays to native code.
 */
package com.belrebex.framework;

import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

public class FeralDisplayCutoutWatcher implements View.OnApplyWindowInsetsListener {

    public final FeralGameActivity activity;

    public FeralDisplayCutoutWatcher(FeralGameActivity activity ) {
        this.activity = activity;
        // The listener is registered before requestApplyInsets so that the requested pass reaches
        // it.
        this.activity.getWindow().getDecorView().setOnApplyWindowInsetsListener(this);
        this.activity.getWindow().getDecorView().requestApplyInsets();
    }

    /**
     * Passes the rotation and one array per orientation unchanged to native code.
     */
    public static void setCutouts(int rotation, float portrait[], float landscape[], float upsideDown[], float reverseLandscape[ ] ) {
        nativeSetCutouts( rotation, portrait, landscape, upsideDown, reverseLandscape );
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        if (windowInsets != null) {
            final DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            view.post(new androidx.work.z_2(view, 1, displayCutout, false));
        }

        // Called on every inset pass, even when the insets are null.
        activity.findMachineType();

        return windowInsets;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Native code
    //////////////////////////////////////////////////////////////////////////////////////////

    private static native void nativeSetCutouts(int rotation, float portrait[], float landscape[], float upsideDown[], float reverseLandscape[ ] );

}
