// Stands in for the billing library's purchases-updated receiver (obfuscated v1.x_2): it turns
// the store's PURCHASES_UPDATED broadcast into onPurchasesUpdated; b() unregisters it.
package v1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.play_billing.zzb;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public final class x_2 extends BroadcastReceiver
{
    private final PurchasesUpdatedListener listener;
    private boolean registered;

    public x_2(PurchasesUpdatedListener listener)
    {
        this.listener = listener;
    }

    public void a(Context context, IntentFilter filter)
    {
        if (!registered)
        {
            if (Build.VERSION.SDK_INT >= 33)
            {
                context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                context.registerReceiver(this, filter);
            }
            registered = true;
        }
    }

    public void b(Context context)
    {
        if (registered)
        {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle extras = intent.getExtras();
        if (extras == null)
        {
            zzb.zzk("BillingBroadcastManager", "Bundle is null.");
            listener.onPurchasesUpdated(v_2.h, null);
            return;
        }
        e_2 result = new e_2(zzb.zzb(extras, "BillingBroadcastManager"), zzb.zzg(extras, "BillingBroadcastManager"));
        listener.onPurchasesUpdated(result, purchases(extras));
    }

    // The single INAPP_PURCHASE_DATA answer, or the lists; null when there is none or one fails to decode.
    private static List<Purchase> purchases(Bundle extras)
    {
        ArrayList<String> data = extras.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = extras.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        if (data == null)
        {
            String single = extras.getString("INAPP_PURCHASE_DATA");
            if (single == null)
            {
                return null;
            }
            data = new ArrayList<>();
            data.add(single);
            signatures = new ArrayList<>();
            signatures.add(extras.getString("INAPP_DATA_SIGNATURE"));
        }
        ArrayList<Purchase> purchases = new ArrayList<>();
        try
        {
            for (int k = 0; k < data.size(); k++)
            {
                purchases.add(new Purchase(data.get(k), signatures != null && k < signatures.size() ? signatures.get(k) : null));
            }
        }
        catch (JSONException e)
        {
            zzb.zzl("BillingBroadcastManager", "Got JSONException while parsing purchase data", e);
            return null;
        }
        return purchases;
    }
}
