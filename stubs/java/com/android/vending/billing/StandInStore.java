// Stands in for the Play Store's in-app billing service. It answers unpaid: it sells nothing (every
// buy request is refused with BILLING_UNAVAILABLE) and owns nothing. Only a caller of addProduct /
// addPurchase (a test) puts a product or an owned purchase into it. Bind it by handing this Binder
// to the client's service connection for com.android.vending.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.internal.play_billing.InAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInStore extends Binder implements InAppBillingService
{
    private final Map<String, String> products = new LinkedHashMap<>();
    private final Map<String, JSONObject> purchases = new LinkedHashMap<>();

    public StandInStore()
    {
        attachInterface(this, DESCRIPTOR);
    }

    // A one-time product the store describes (its ProductDetails JSON).
    public synchronized void addProduct(String productId, String title, String description, long priceMicros, String currency, String formattedPrice) throws JSONException
    {
        JSONObject offer = new JSONObject().put("priceAmountMicros", priceMicros).put("priceCurrencyCode", currency).put("formattedPrice", formattedPrice);
        products.put(productId, new JSONObject().put("productId", productId).put("type", "inapp").put("title", title)
                .put("description", description).put("oneTimePurchaseOfferDetails", offer).toString());
    }

    // An owned purchase (purchaseState 0 purchased, 4 pending), keyed by its token.
    public synchronized void addPurchase(String productId, String purchaseToken, int purchaseState, boolean acknowledged) throws JSONException
    {
        purchases.put(purchaseToken, new JSONObject().put("orderId", "order." + purchaseToken).put("productId", productId)
                .put("purchaseToken", purchaseToken).put("purchaseState", purchaseState).put("acknowledged", acknowledged));
    }

    // The store drops a purchase (a pending payment that was declined).
    public synchronized void cancelPurchase(String purchaseToken)
    {
        purchases.remove(purchaseToken);
    }

    public synchronized boolean owns(String purchaseToken)
    {
        return purchases.containsKey(purchaseToken);
    }

    public synchronized boolean isAcknowledged(String purchaseToken)
    {
        JSONObject purchase = purchases.get(purchaseToken);
        return purchase != null && purchase.optBoolean("acknowledged");
    }

    @Override
    public IBinder asBinder()
    {
        return this;
    }

    private static Bundle answer(int responseCode, String debugMessage)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        bundle.putString("DEBUG_MESSAGE", debugMessage);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus)
    {
        // The type argument is ignored, so a subscription query also gets one-time products,
        // whereas the Play Store answers only products of the asked type.
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> ids = skus.getStringArrayList("ITEM_ID_LIST");
        if (ids != null)
        {
            for (String id : ids)
            {
                if (products.containsKey(id))
                {
                    details.add(products.get(id));
                }
            }
        }
        Bundle bundle = answer(0, "");
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload)
    {
        return answer(3, "This store takes no payment.");
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String payload, Bundle extraParams)
    {
        return answer(3, "This store takes no payment.");
    }

    @Override
    public Bundle zzi(int apiVersion, String packageName, String type, String continuationToken)
    {
        return zzj(apiVersion, packageName, type, continuationToken, null);
    }

    @Override
    public synchronized Bundle zzj(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams)
    {
        // Type and continuation token are ignored, so every purchase comes back in one answer with
        // no INAPP_CONTINUATION_TOKEN, whereas the Play Store lists only the asked type and pages
        // its answer with that token.
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (JSONObject purchase : purchases.values())
        {
            skus.add(purchase.optString("productId"));
            data.add(purchase.toString());
            // Signatures are empty here, whereas the Play Store returns one for each purchase's
            // data.
            signatures.add("");
        }
        Bundle bundle = answer(0, "");
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized Bundle consumePurchase(int apiVersion, String packageName, String purchaseToken, Bundle extraParams)
    {
        JSONObject purchase = purchases.get(purchaseToken);
        if (purchase == null || purchase.optInt("purchaseState") != 0)
        {
            return answer(8, "Item not owned.");
        }
        purchases.remove(purchaseToken);
        return answer(0, "");
    }

    @Override
    public synchronized Bundle acknowledgePurchase(int apiVersion, String packageName, String purchaseToken, Bundle extraParams)
    {
        JSONObject purchase = purchases.get(purchaseToken);
        if (purchase == null || purchase.optInt("purchaseState") != 0)
        {
            return answer(8, "Item not owned.");
        }
        try
        {
            purchase.put("acknowledged", true);
        }
        catch (JSONException e)
        {
            return answer(6, e.toString());
        }
        return answer(0, "");
    }
}
