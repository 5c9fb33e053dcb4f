package com.belrebex.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Stores the intent but reads the current mode from PowerManager, not from the intent.
 */
public final class PowerSaveReceiver extends BroadcastReceiver {
    public final FeralGameActivity activity;

    public PowerSaveReceiver(FeralGameActivity inActivity) {
        super();
        this.activity = inActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.activity.powerSaveIntent = intent;
        // "power" is the value of Context.POWER_SERVICE. A missing service counts as power-save
        // off.
        Object powerManager = this.activity.getSystemService("power");
        boolean powerSaveMode;
        if (powerManager != null) {
            powerSaveMode = ((PowerManager) powerManager).isPowerSaveMode();
        } else {
            powerSaveMode = false;
        }

        this.activity.powerSaveMode = powerSaveMode;
    }
}
