package com.belrebex.framework;

import android.content.Context;
import android.os.Vibrator;

import java.util.HashMap;
import java.util.Map;

public final class VibrationHandler
{
    public final FeralGameActivity activity;
    public final FeralVibration vibration;
    public final HashMap devices;
    public VibratorHolder activeDevice;

    public VibrationHandler(FeralGameActivity activity, FeralVibration vibration)
    {
        this.activity = activity;
        this.vibration = vibration;
        devices = new HashMap<>();
        activeDevice = null;
    }

    /**
     * With no vibrating controllers in devices, the system vibrator service is used. Otherwise an
     * entry is picked once and kept; HashMap order makes the pick arbitrary. While activeDevice is
     * set, this does nothing.
     */
    public final void updateActiveDevice()
    {
        if (devices.isEmpty())
        {
            vibration.setVibrator((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        }
        else if (activeDevice == null)
        {
            activeDevice = (VibratorHolder) ((Map.Entry) devices.entrySet().iterator().next()).getValue();
            vibration.setVibrator(activeDevice.vibrator);
        }
    }
}
