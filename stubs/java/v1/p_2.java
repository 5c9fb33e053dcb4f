// Stands in for the billing library's store calls (obfuscated v1.p_2), one per kind: 0 consume
// (answers the ConsumeResponseListener), 1 product details (answers the
// ProductDetailsResponseListener), 2 buy intent (returns the store's Bundle), 3 acknowledge
// (answers the acknowledge listener, CloudDriveLockTask.onPurchaseResult).
package v1;

import android.os.Bundle;

import com.belrebex.framework.CloudDriveLockTask;
import com.google.android.gms.internal.play_billing.zzb;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class p_2 implements Callable
{
    public final b_2 client;
    public final Object params;
    public final Object listener;
    public final String productId;
    public final String productType;
    public final int kind;

    public p_2(b_2 client, Object params, Object listener, int kind)
    {
        this.client = client;
        this.params = params;
        this.listener = listener;
        this.productId = null;
        this.productType = null;
        this.kind = kind;
    }

    public p_2(b_2 client, String productId, String productType, int kind)
    {
        this.client = client;
        this.params = null;
        this.listener = null;
        this.productId = productId;
        this.productType = productType;
        this.kind = kind;
    }

    @Override
    public Object call() throws Exception
    {
        String packageName = client.f.getPackageName();
        switch (kind)
        {
            case 0:
            {
                String token = ((d2.a_2) params).b;
                e_2 result;
                try
                {
                    result = answer(client.i.consumePurchase(9, packageName, token, new Bundle()), 4);
                }
                catch (Exception e)
                {
                    zzb.zzl("BillingClient", "Error consuming purchase!", e);
                    result = failed(29, 4);
                }
                ((a2.b_2) listener).a(result, token);
                return null;
            }
            case 1:
                queryProductDetails(packageName);
                return null;
            case 2:
                return client.i.getBuyIntent(3, packageName, productId, productType, null);
            default:
            {
                e_2 result;
                try
                {
                    result = answer(client.i.acknowledgePurchase(9, packageName, ((d2.a_2) params).b, new Bundle()), 3);
                }
                catch (Exception e)
                {
                    zzb.zzl("BillingClient", "Error acknowledge purchase!", e);
                    result = failed(28, 3);
                }
                ((CloudDriveLockTask) listener).onPurchaseResult(result);
                return null;
            }
        }
    }

    private e_2 answer(Bundle bundle, int apiType)
    {
        e_2 result = new e_2(zzb.zzb(bundle, "BillingClient"), zzb.zzg(bundle, "BillingClient"));
        if (result.a != 0)
        {
            client.C(t_2.a(23, apiType, result));
        }
        return result;
    }

    private e_2 failed(int reason, int apiType)
    {
        client.C(t_2.a(reason, apiType, v_2.j));
        return v_2.j;
    }

    // Asks the store in groups of 20 ids; the first failing answer ends the query.
    private void queryProductDetails(String packageName)
    {
        ProductDetailsResponseListener detailsListener = (ProductDetailsResponseListener) listener;
        List products = ((m) params).a;
        String type = ((n_2) products.get(0)).b;
        ArrayList<h_2> details = new ArrayList<>();
        for (int start = 0; start < products.size(); start += 20)
        {
            ArrayList<String> ids = new ArrayList<>();
            for (int k = start; k < Math.min(start + 20, products.size()); k++)
            {
                ids.add(((n_2) products.get(k)).a);
            }
            Bundle request = new Bundle();
            request.putStringArrayList("ITEM_ID_LIST", ids);
            request.putString("playBillingLibraryVersion", client.c);
            Bundle answer;
            try
            {
                answer = client.i.getSkuDetails(17, packageName, type, request);
            }
            catch (Exception e)
            {
                zzb.zzl("BillingClient", "queryProductDetailsAsync got a remote exception (try to reconnect).", e);
                detailsListener.onProductDetailsResponse(failed(43, 7), new ArrayList<>());
                return;
            }
            e_2 result = answer(answer, 7);
            if (result.a != 0)
            {
                detailsListener.onProductDetailsResponse(result, new ArrayList<>());
                return;
            }
            ArrayList<String> list = answer.getStringArrayList("DETAILS_LIST");
            if (list == null)
            {
                zzb.zzk("BillingClient", "queryProductDetailsAsync got null response list");
                detailsListener.onProductDetailsResponse(v_2.h, new ArrayList<>());
                return;
            }
            try
            {
                for (String json : list)
                {
                    details.add(new h_2(json));
                }
            }
            catch (JSONException | IllegalArgumentException e)
            {
                zzb.zzl("BillingClient", "Got a JSON exception trying to decode ProductDetails.", e);
                detailsListener.onProductDetailsResponse(v_2.h, new ArrayList<>());
                return;
            }
        }
        detailsListener.onProductDetailsResponse(v_2.i, details);
    }
}
