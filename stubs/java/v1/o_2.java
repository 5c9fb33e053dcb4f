// Stands in for the billing library's timeout runnable (obfuscated v1.o_2): when a query takes too
// long, its listener gets SERVICE_TIMEOUT (kind 0: purchases query, kind 1: product details).
package v1;

import com.google.android.gms.internal.play_billing.zzai;

import java.util.ArrayList;

public final class o_2 implements Runnable
{
    public final b_2 client;
    public final Object listener;
    public final int kind;

    public o_2(b_2 client, Object listener, int kind)
    {
        this.client = client;
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void run()
    {
        if (kind == 0)
        {
            client.C(t_2.a(24, 9, v_2.k));
            ((PurchasesResponseListener) listener).onQueryPurchasesResponse(v_2.k, zzai.zzk());
        }
        else
        {
            client.C(t_2.a(24, 7, v_2.k));
            ((ProductDetailsResponseListener) listener).onProductDetailsResponse(v_2.k, new ArrayList<>());
        }
    }
}
