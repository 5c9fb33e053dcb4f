/*
 * Lets the player size the notch margin by hand. The dialog window is laid out into the short-edge
 * cutout, and the slider's range comes from the display size when the view is built. Every slider
 * change, whether from the user or not, goes straight to setNotchSizeOverride. The button passes
 * its view to doPerformNotchCalibration and then dismisses. activity must be set before the
 * fragment is shown.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.railroads_android.R;

/**
 * Full-screen screen drawn under the notch: the slider sets the notch size override (in pixels,
 * up to a quarter of the shorter screen side) and the button confirms the calibration
 * (doPerformNotchCalibration) and closes the screen.
 */
public class NotchCalibrationFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener
{
    public FeralGameActivity activity;
    public boolean isFullscreen;
    public boolean isImmersive;
    public SeekBar sizeBar;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = new Dialog(getActivity(), isFullscreen ? R.style.feralAppTheme : R.style.feralDialogTheme);
        Window window = dialog.getWindow();
        if (window != null)
        {
            WindowManager.LayoutParams attributes = window.getAttributes();
            // SHORT_EDGES lets the window draw into the cutout on the short screen edges, so the
            // calibration screen also covers the notch area.
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        sizeBar = new SeekBar(getActivity());
        // The maximum is a quarter of the shorter side in the current orientation, with integer
        // division dropping any remainder. For example, 1080×2340 pixels gives a maximum of 270.
        sizeBar.setMax(Math.min(metrics.widthPixels, metrics.heightPixels) / 4);
        sizeBar.setOnSeekBarChangeListener(this);
        layout.addView(sizeBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button confirm = new Button(getActivity());
        confirm.setText(R.string.GenericUI_Continue);
        confirm.setOnClickListener(this);
        layout.addView(confirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null)
        {
            // Without isFullscreen, the window keeps the size its theme gives it.
            if (isFullscreen)
            {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            if (isImmersive)
            {
                // This runs on every onStart, so immersive mode is applied again each time the
                // fragment starts.
                FeralGameActivity.applyImmersiveMode(window);
            }
        }
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // fromUser is not checked, so progress set from code is applied at once too; progress runs
        // from 0 to the maximum set when the view was built.
        activity.setNotchSizeOverride(progress);
    }

    /**
     * Only the value matters, so the start and stop of a touch need no handling.
     */
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public final void onClick(View view)
    {
        activity.doPerformNotchCalibration(view);
        dismiss();
    }
}
