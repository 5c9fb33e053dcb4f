/*
 * Adapts billing library callbacks to the game's own listener types. Each product in
 * onProductDetailsResponse is wrapped in a SkuDetails whose getters read the wrapped object's
 * fields, and the list is passed on, with the result, to the SkuDetailsListener given at
 * construction. Purchase query results are not forwarded. They are stored in mPurchaseResult under
 * mQueryPurchasesLock and announced with notify, so any reader has to take that same lock.
 */
package com.belrebex.framework;

import androidx.annotation.Keep;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

@Keep
public class FeralBillingClientAPI implements v1.ProductDetailsResponseListener, v1.PurchasesResponseListener {
    private static final String LOG_TAG = "[BILLING_API] ";

    // Exposes ProductDetails through SkuDetails-style getters.
    public static class SkuDetails {
        public final v1.h_2 details;
        public SkuDetails(v1.h_2 src) {
            details = src;
        }
        @Keep
        public String getDescription() { return details.f; }
        @Keep
        public String getPrice() {
            // A price string is returned only when field d equals "inapp" and a() is non-null;
            // every other case returns an empty string.
            switch (details.d) {
                case "inapp": {
                    return details.a() != null
                        ? details.a().a
                        : "";
                }
                default: return "";
            }
        }
        @Keep
        public long getPriceAmountMicros() {
            // This differs from the string getters: "inapp" with a null a() gives 0, while any
            // other value of d gives -1.
            switch (details.d) {
                case "inapp": {
                    return details.a() != null
                        ? details.a().b
                        : 0;
                }
                default: return -1;
            }
        }
        @Keep
        public String getPriceCurrencyCode() {
            switch (details.d) {
                case "inapp": {
                    return details.a() != null
                        ? details.a().c
                        : "";
                }
                default: return "";
            }
        }
        @Keep
        public String getSku() { return details.c; }
        @Keep
        public String getTitle() { return details.e; }
    }

    // A store purchase, as the billing code keeps it; the store's JSON must decode again.
    public static class Purchase extends com.android.billingclient.api.Purchase {
        /**
         * Rebuilds the purchase from its original JSON and signature, so a JSON that fails to
         * parse again throws JSONException to the caller.
         */
        public Purchase(com.android.billingclient.api.Purchase purchase) throws org.json.JSONException {
            super(purchase.getOriginalJson(), purchase.getSignature());
        }
    }

    private final SkuDetailsListener mSkuDetailsResponseListener;
    final Object mQueryPurchasesLock = new Object();
    /**
     * Written only inside mQueryPurchasesLock; each response replaces the previous result.
     */
    PurchaseQueryResult mPurchaseResult;

    /**
     * The activity argument is accepted but not kept.
     */
    public FeralBillingClientAPI(SkuDetailsListener skuDetailsListener, FeralAbstractBase activity) {
        this(skuDetailsListener);
    }

    private FeralBillingClientAPI(SkuDetailsListener skuDetailsListener) {
        mSkuDetailsResponseListener = skuDetailsListener;
    }

    // See: v1.ProductDetailsResponseListener
    @Override
    public void onProductDetailsResponse(
        v1.e_2 billingResult,
        List<v1.h_2> productDetailsList) {
        ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
        // The order of the incoming list is kept. A null list would throw here before the listener
        // is called.
        for (v1.h_2 product : productDetailsList) {
            skuDetailsList.add(new SkuDetails(product));
        }
        mSkuDetailsResponseListener.onSkuDetailsResponse(billingResult, skuDetailsList);
    }

    // See: v1.PurchasesResponseListener
    @Override
    public void onQueryPurchasesResponse(v1.e_2 billingResult, List<com.android.billingclient.api.Purchase> list) {
        synchronized (mQueryPurchasesLock) {
            mPurchaseResult = new PurchaseQueryResult(billingResult, list);
            // The result is stored before notify, so a thread woken from waiting on this lock sees
            // it. notify wakes at most one such thread.
            mQueryPurchasesLock.notify();
        }
    }
}
