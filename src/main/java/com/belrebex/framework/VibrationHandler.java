package com.belrebex.framework;

import android.os.Vibrator;

import java.util.HashMap;
import java.util.Map;

public final class VibrationHandler
{
    public final FeralGameActivity activity;
    public final FeralVibration vibration;
    public final HashMap pendingVibrations;
    public VibratorHolder currentVibration;

    public VibrationHandler(FeralGameActivity activity1, FeralVibration feralVibration)
    {
        this.activity = activity1;
        this.vibration = feralVibration;
        pendingVibrations = new HashMap<>();
        currentVibration = null;
    }

    /**
     * With no pending vibrations, the system vibrator service is used. Otherwise an entry is
     * picked once and kept; HashMap order makes the pick arbitrary. While currentVibration is set,
     * this does nothing.
     */
    public final void vibrate()
    {
        if (pendingVibrations.isEmpty())
        {
            vibration.setVibrator((Vibrator) activity.getSystemService("vibrator"));
        }
        else if (currentVibration == null)
        {
            currentVibration = (VibratorHolder) ((Map.Entry) pendingVibrations.entrySet().iterator().next()).getValue();
            vibration.setVibrator(currentVibration.vibrator);
        }
    }
}
