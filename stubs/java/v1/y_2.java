// Stands in for the billing library's broadcast manager (obfuscated v1.y_2): a = context,
// b = the PurchasesUpdatedListener, d = the purchases-updated receiver, e = the second receiver,
// which this stand-in never registers.
package v1;

import android.content.Context;
import android.content.IntentFilter;

import com.android.billingclient.api.ProxyBillingActivity;

public final class y_2
{
    public final Context a;
    public final PurchasesUpdatedListener b;
    public final x_2 d;
    public final x_2 e;

    public y_2(Context context, PurchasesUpdatedListener listener)
    {
        this.a = context;
        this.b = listener;
        this.d = new x_2(listener);
        this.e = new x_2(listener);
    }

    public void c()
    {
        d.a(a, new IntentFilter(ProxyBillingActivity.ACTION_PURCHASES_UPDATED));
    }
}
