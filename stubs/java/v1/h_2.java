// Stands in for the billing library's ProductDetails (obfuscated v1.h_2), read from the store's
// JSON: b = the JSON, c = product id, d = type, e = title, f = description, g = details token,
// h = serialized doc id, i = subscription offers (null for one-time products); a() = the one-time
// purchase offer.
package v1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class h_2
{
    // One-time purchase offer: a = formatted price, b = price in micros, c = currency, d = offer token.
    public static final class Offer
    {
        public final String a;
        public final long b;
        public final String c;
        public final String d;

        Offer(JSONObject json)
        {
            this.a = json.optString("formattedPrice");
            this.b = json.optLong("priceAmountMicros");
            this.c = json.optString("priceCurrencyCode");
            this.d = json.optString("offerIdToken", null);
        }
    }

    public final JSONObject b;
    public final String c;
    public final String d;
    public final String e;
    public final String f;
    public final String g;
    public final String h;
    /**
     * Each subscription offer stays a raw JSONObject here, where the library's ProductDetails
     * wraps each in a SubscriptionOfferDetails.
     */
    public final List<JSONObject> i;
    private final Offer offer;

    public h_2(String json) throws JSONException
    {
        this.b = new JSONObject(json);
        this.c = b.optString("productId");
        this.d = b.optString("type");
        if (c.isEmpty())
        {
            throw new IllegalArgumentException("Product id cannot be empty.");
        }
        if (d.isEmpty())
        {
            throw new IllegalArgumentException("Product type cannot be empty.");
        }
        // Only title and description are read here; the library's ProductDetails also reads the
        // product's name.
        this.e = b.optString("title");
        this.f = b.optString("description");
        this.g = b.optString("skuDetailsToken");
        this.h = b.optString("serializedDocid");
        JSONArray offers = b.optJSONArray("subscriptionOfferDetails");
        if (offers != null)
        {
            this.i = new ArrayList<>();
            for (int k = 0; k < offers.length(); k++)
            {
                i.add(offers.getJSONObject(k));
            }
        }
        else
        {
            this.i = null;
        }
        JSONObject oneTime = b.optJSONObject("oneTimePurchaseOfferDetails");
        this.offer = oneTime != null ? new Offer(oneTime) : null;
    }

    public Offer a()
    {
        return offer;
    }
}
