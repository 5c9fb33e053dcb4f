/*
 * On each broadcast, stores the received intent on the activity and refreshes the activity's
 * powerSaveMode flag.
 */
package com.belrebex.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public final class PowerSaveReceiver extends BroadcastReceiver {
    public final FeralGameActivity activity;

    public PowerSaveReceiver(FeralGameActivity inActivity) {
        super();
        this.activity = inActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The intent is only kept; the flag below comes from PowerManager, not from the intent's
        // contents.
        this.activity.powerSaveIntent = intent;
        // A missing service counts as power-save off.
        PowerManager powerManager = (PowerManager) this.activity.getSystemService(Context.POWER_SERVICE);
        boolean powerSaveMode;
        if (powerManager != null) {
            powerSaveMode = powerManager.isPowerSaveMode();
        } else {
            powerSaveMode = false;
        }

        this.activity.powerSaveMode = powerSaveMode;
    }
}
