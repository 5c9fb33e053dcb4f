/*
 * Acknowledges a completed purchase with the billing client. computeValue takes the purchase token
 * and wraps it in a request object. It passes that request to the client along with a
 * CloudDriveLockTask listener that carries the SKU, payload and purchase. Each check that fails
 * before submission hands its result straight to that listener, and when the request is submitted
 * the same listener goes with it.
 */
package com.belrebex.framework;

import android.text.TextUtils;

import com.google.android.gms.internal.play_billing.zzb;

import v1.b_2;

public final class AcknowledgePurchaseTask extends ToggleCallable
{
    public final FeralGoogleBillingServices     billingServices;
    public final FeralBillingClientAPI.Purchase purchase;
    public final String                         sku;
    public final String                         payload;

    public AcknowledgePurchaseTask(final FeralGoogleBillingServices billingServices,
                                   final FeralBillingClientAPI.Purchase purchase,
                                   final String sku,
                                   final String payload)
    {
        this.billingServices = billingServices;
        this.purchase = purchase;
        this.sku = sku;
        this.payload = payload;
    }

    @Override
    public final boolean computeValue()
    {
        final FeralGoogleBillingServices billingServices = this.billingServices;
        final FeralBillingClientAPI.Purchase purchase = this.purchase;
        billingServices.getPurchaseSkuID(purchase);
        purchase.getOrderId();
        final String purchaseToken = purchase.getPurchaseToken();
        // A missing token throws here, before any client call, so the listener is not invoked on
        // this path.
        if (purchaseToken == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }
        final d2.a_2 params = new d2.a_2(2);
        // The emptiness check below reads the token from the request. An empty string passes the
        // null check above but is rejected there.
        params.b = purchaseToken;
        final BillingConnectionManager mBillingClient = billingServices.mBillingClient;
        final CloudDriveLockTask listener = new CloudDriveLockTask(this, this.sku, this.payload, purchase, 2);
        final b_2 client = mBillingClient.client;
        // Every failure is logged and reported straight back to the listener
        if (!client.x()) {
            final v1.e_2 result = v1.v_2.j;
            client.C(v1.t_2.a(2, 3, result));
            listener.onPurchaseResult(result);
        }
        else if (TextUtils.isEmpty(params.b)) {
            zzb.zzk("BillingClient", "Please provide a valid purchase token.");
            final v1.e_2 result = v1.v_2.g;
            client.C(v1.t_2.a(26, 3, result));
            listener.onPurchaseResult(result);
        }
        else if (!client.q) {
            final v1.e_2 result = v1.v_2.b;
            client.C(v1.t_2.a(27, 3, result));
            listener.onPurchaseResult(result);
        }
        else if (client.B(new v1.p_2(client, params, listener, 3), 30000L, new androidx.work.z_2(client, 13, listener, false), client.y()) == null) {
            final v1.e_2 result = client.A();
            client.C(v1.t_2.a(25, 3, result));
            listener.onPurchaseResult(result);
        }
        // Returns true on every path that does not throw, whichever branch ran, so the outcome
        // reaches callers only through the listener.
        return true;
    }
}
