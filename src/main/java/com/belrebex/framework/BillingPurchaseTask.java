/*
 * Background task against the Google Play billing client, with two behaviours chosen by kind. A
 * non-zero kind queries owned purchases and passes a successful, non-empty list to
 * processPurchaseItems. Kind 0 builds a product-details query for every configured product id and
 * sends it through the billing client, with results delivered to a FeralBillingClientAPI listener.
 * computeValue returns true after the purchase query and false after the product-details request.
 */
package com.belrebex.framework;

import com.google.android.gms.internal.play_billing.zzai;
import com.google.android.gms.internal.play_billing.zzb;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class BillingPurchaseTask extends ToggleCallable {
    public final int kind;
    public final FeralGoogleBillingServices billing;

    public BillingPurchaseTask(FeralGoogleBillingServices billingServices, int taskMode) {
        this.kind = taskMode;
        this.billing = billingServices;
    }

    @Override
    public final boolean computeValue() {
        if (this.kind != 0) {
            PurchaseQueryResult queryResult = this.billing.mBillingClient.queryPurchases();
            ArrayList purchases = queryResult.purchases;
            v1.e_2 billingResult = queryResult.result;
            // Purchases are processed only when the result's a is 0 and the list holds at least
            // one entry; in every other case nothing is processed, but true is still returned.
            if (!(billingResult.a != 0 || purchases == null || purchases.size() <= 0)) {
                this.billing.processPurchaseItems(billingResult, purchases, true);
            }
            return true;
        }
        new ArrayList<>();
        ArrayList productTypes = new ArrayList<>();
        List productIds = this.billing.mProductIDs;
        productTypes.clear();
        productTypes.add("inapp");
        ArrayList products = new ArrayList<>();
        for (int i = 0; i < productIds.size(); i++) {
            q1.l_2 productBuilder = new q1.l_2();
            productBuilder.b = (String) productIds.get(i);
            // Each product takes the type at its own index, or the last type when the type list is
            // shorter; with the single "inapp" entry, product 3 gets index min(3, 0) = 0, so every
            // product is "inapp".
            productBuilder.c = (String) productTypes.get(Math.min(i, productTypes.size() - 1));
            if ("first_party".equals(productBuilder.c)) {
                throw new IllegalArgumentException("Serialized doc id must be provided for first party products.");
            }
            if (productBuilder.b == null) {
                throw new IllegalArgumentException("Product id must be provided.");
            }
            if (productBuilder.c == null) {
                throw new IllegalArgumentException("Product type must be provided.");
            }
            products.add(new v1.n_2(productBuilder));
        }
        v1.m params = new v1.m();
        // An empty mProductIDs list reaches this throw, so at least one product id must be
        // configured before kind 0 runs.
        if (products.isEmpty()) {
            throw new IllegalArgumentException("Product list cannot be empty.");
        }
        HashSet types = new HashSet<>();
        int size = products.size();
        int index = 0;
        while (index < size) {
            v1.n_2 product = (v1.n_2) products.get(index);
            index++;
            // Types equal to "play_pass_subs" are left out of the set, so they may sit beside any
            // one other type; two other distinct types make the check below throw.
            if (!"play_pass_subs".equals(product.b)) {
                types.add(product.b);
            }
        }
        if (types.size() > 1) {
            throw new IllegalArgumentException("All products should be of the same product type.");
        }
        params.a = zzai.zzj(products);
        v1.m queryParams = new v1.m();
        queryParams.a = params.a;
        BillingConnectionManager clientHolder = this.billing.mBillingClient;
        FeralBillingClientAPI listener = new FeralBillingClientAPI(this.billing, null);
        v1.b_2 client = clientHolder.client;
        // Each of the three failure branches records a value through client.C, then calls the
        // listener at once with that result and an empty list, so the listener gets a response
        // even when no query is sent; the B call is given a 30000 ms timeout.
        if (!client.x()) {
            v1.e_2 result = v1.v_2.j;
            client.C(v1.t_2.a(2, 7, result));
            listener.onProductDetailsResponse(result, new ArrayList<>());
        } else if (!client.u) {
            zzb.zzk("BillingClient", "Querying product details is not supported.");
            v1.e_2 result = v1.v_2.o;
            client.C(v1.t_2.a(20, 7, result));
            listener.onProductDetailsResponse(result, new ArrayList<>());
        } else if (client.B(new v1.p_2(client, queryParams, listener, 1), 30000L, new v1.o_2(client, listener, 1), client.y()) == null) {
            v1.e_2 result = client.A();
            client.C(v1.t_2.a(25, 7, result));
            listener.onProductDetailsResponse(result, new ArrayList<>());
        }
        return false;
    }
}
