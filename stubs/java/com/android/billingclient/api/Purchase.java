// Stands in for the billing library's Purchase: the store's purchase JSON and its signature.
// purchaseState 0 (or none) is PURCHASED (1), 4 is PENDING (2), anything else UNSPECIFIED (0).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase
{
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
    {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson()
    {
        return originalJson;
    }

    public String getSignature()
    {
        return signature;
    }

    public String getOrderId()
    {
        String id = json.optString("orderId");
        return id.isEmpty() ? null : id;
    }

    public String getPurchaseToken()
    {
        return json.optString("token", json.optString("purchaseToken"));
    }

    /**
     * Any state but 0 or 4 gives 0 here, whereas the billing library reports every state but 4 as
     * PURCHASED.
     */
    public int getPurchaseState()
    {
        switch (json.optInt("purchaseState", 0))
        {
            case 0:
                return 1;
            case 4:
                return 2;
            default:
                return 0;
        }
    }

    public boolean isAcknowledged()
    {
        return json.optBoolean("acknowledged", true);
    }

    public List<String> getProducts()
    {
        ArrayList<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null)
        {
            for (int i = 0; i < ids.length(); i++)
            {
                products.add(ids.optString(i));
            }
        }
        else if (json.has("productId"))
        {
            products.add(json.optString("productId"));
        }
        return products;
    }
}
