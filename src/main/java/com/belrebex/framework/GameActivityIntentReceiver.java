/*
 * Keeps the most recent broadcast intent on the activity's batteryStatusIntent field, replacing
 * the previous one; nothing is read from the intent here.
 */
package com.belrebex.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class GameActivityIntentReceiver extends BroadcastReceiver {
    public final FeralGameActivity activity;

    public GameActivityIntentReceiver(FeralGameActivity inActivity) {
        super();
        this.activity = inActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.activity.batteryStatusIntent = intent;
    }
}
