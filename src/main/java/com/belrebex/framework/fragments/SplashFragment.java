/*
 * Shows the loading screen as a non-cancelable dialog themed by splashTheme. When isFullscreen is
 * set, onStart stretches the window over the screen and applies immersive mode each time the
 * fragment starts.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import com.belrebex.framework.FeralGameActivity;

/**
 * The loading screen: a window of splashTheme (its window background is the splash) over the
 * game, full screen and immersive when isFullscreen, that cannot be cancelled; hideLoadingScreen
 * dismisses it.
 */
public class SplashFragment extends DialogFragment
{
    public int splashTheme;
    public boolean isFullscreen;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = new Dialog(getActivity(), splashTheme);
        // Cancelable is set on the fragment, so back or an outside touch cannot close the splash;
        // only code dismisses it.
        setCancelable(false);
        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Window window = getDialog().getWindow();
        if (isFullscreen && window != null)
        {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            FeralGameActivity.applyImmersiveMode(window);
        }
    }
}
