/*
 * Receives the user's answer to the mobile-data prompt and writes it to the log with the
 * "FeralJava" tag.
 */
package com.belrebex.framework;

import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Takes the answer of the mobile-data prompt shown while an asset pack waits for Wi-Fi. The
 * download goes on or stays waiting by itself, so the answer is only logged.
 */
public final class CellularConfirmListener implements OnSuccessListener
{
    @Override
    public final void onSuccess(Object result)
    {
        Log.i("FeralJava", "Cellular data confirmation result: " + result);
    }
}
