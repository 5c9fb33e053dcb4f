// Stands in for the billing library's ProxyBillingActivity: it runs the store's BUY_INTENT and
// hands the store's answer back to the app as the PURCHASES_UPDATED broadcast that the billing
// client's receiver (v1.x_2) turns into onPurchasesUpdated.
package com.android.billingclient.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

public class ProxyBillingActivity extends Activity
{
    public static final String ACTION_PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            return;
        }
        // Only BUY_INTENT is read, whereas the billing library's activity also handles
        // subscription-management and in-app-message intents.
        PendingIntent buyIntent = getIntent().getParcelableExtra("BUY_INTENT");
        try
        {
            startIntentSenderForResult(buyIntent.getIntentSender(), 100, new Intent(), 0, 0, 0);
        }
        catch (IntentSender.SendIntentException | NullPointerException e)
        {
            sendResult(6, null);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle extras = data != null ? data.getExtras() : null;
        // With no answer from the store, RESULT_OK counts as an error and anything else as a cancel.
        sendResult(resultCode == RESULT_OK ? 6 : 1, extras);
        finish();
    }

    private void sendResult(int responseCode, Bundle extras)
    {
        Intent intent = new Intent(ACTION_PURCHASES_UPDATED);
        intent.setPackage(getPackageName());
        if (extras != null)
        {
            intent.putExtras(extras);
        }
        else
        {
            intent.putExtra("RESPONSE_CODE", responseCode);
        }
        sendBroadcast(intent);
    }
}
