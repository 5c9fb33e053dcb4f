/*
 * Looks up the vibrator of the input device with the given id and records whether it has one.
 */
package com.belrebex.framework;

import android.os.Vibrator;
import android.view.InputDevice;

public final class VibratorHolder {
    public final Vibrator vibrator;
    public final boolean hasVibrator;

    public VibratorHolder(int deviceId) {
        // An unknown id gives a null device, and the next line then throws NullPointerException.
        InputDevice inputDevice = InputDevice.getDevice(deviceId);
        this.vibrator = inputDevice.getVibrator();
        this.hasVibrator = this.vibrator.hasVibrator();
        this.vibrator.hasAmplitudeControl();
    }
}
