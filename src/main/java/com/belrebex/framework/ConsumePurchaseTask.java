/*
 * Consumes an owned purchase for a SKU. computeValue picks a matching purchase from the services'
 * purchased list and sends a consume request, whose outcome goes to a CloudContinuation. When
 * nothing matches, native code is told at once that the consume did not complete.
 */
package com.belrebex.framework;

import app.tasks.CloudContinuation;

import java.util.Iterator;

import v1.b_2;

public final class ConsumePurchaseTask extends ToggleCallable
{
    public final FeralGoogleBillingServices services;
    public final String                     sku;
    public final String                     purchaseToken;

    public ConsumePurchaseTask(final FeralGoogleBillingServices services,
                               final String sku,
                               final String purchaseToken)
    {
        this.services = services;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    @Override
    public final boolean computeValue()
    {
        final FeralGoogleBillingServices services = this.services;
        // Stays null unless a matching purchase has a non-null token. A match whose token is null
        // breaks the loop with next still null and takes the not-found path.
        String next = null;
        final Iterator iterator = services.mPurchasedList.iterator();
        // Pick the first purchase of the SKU, restricted to the given token when one is set
        while (iterator.hasNext()) {
            final FeralBillingClientAPI.Purchase purchase = (FeralBillingClientAPI.Purchase)iterator.next();
            final String purchaseToken = purchase.getPurchaseToken();
            if (services.getPurchaseSkuID(purchase).equals(this.sku)
                    && (this.purchaseToken == null || this.purchaseToken.equals(purchaseToken))) {
                next = purchaseToken;
                break;
            }
        }
        if (next != null) {
            final d2.a_2 params = new d2.a_2(3);
            params.b = next;
            final BillingConnectionManager mBillingClient = services.mBillingClient;
            final CloudContinuation cloudContinuation = new CloudContinuation(this, 3, this.sku, this);
            final b_2 client = mBillingClient.client;
            // Failures before submission call the continuation directly with the result and the
            // token that was to be consumed.
            if (!client.x()) {
                final v1.e_2 result = v1.v_2.j;
                client.C(v1.t_2.a(2, 4, result));
                cloudContinuation.a(result, params.b);
            }
            else if (client.B(new v1.p_2(client, params, cloudContinuation, 0), 30000L, new PurchaseState(client, 4, cloudContinuation, params), client.y()) == null) {
                final v1.e_2 result = client.A();
                client.C(v1.t_2.a(25, 4, result));
                cloudContinuation.a(result, params.b);
            }
            // Returns false once a request has been attempted and true only when no purchase was
            // found, so the return value separates the two cases.
            return false;
        }
        // For example, when no purchase of the SKU is in the list, native code gets the SKU, a
        // null token and false.
        FeralGoogleBillingServices.nativeConsumePurchaseCompleted(this.sku, null, false);
        return true;
    }
}
