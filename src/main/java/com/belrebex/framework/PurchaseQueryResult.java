/*
 * Pairs a billing result with its purchases, each wrapped as a FeralBillingClientAPI.Purchase. A
 * null list gives null purchases rather than an empty list. If wrapping any purchase throws, the
 * list keeps only the purchases wrapped before it.
 */
package com.belrebex.framework;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PurchaseQueryResult
{
    public final v1.e_2 result;
    public final ArrayList purchases;

    public PurchaseQueryResult(final v1.e_2 result, final List<Purchase> list) {
        super();
        this.result = result;
        if (list == null) {
            this.purchases = null;
            return;
        }
        this.purchases = new ArrayList();
        try {
            final Iterator<Purchase> iterator = list.iterator();
            while (iterator.hasNext()) {
                this.purchases.add(new FeralBillingClientAPI.Purchase(iterator.next()));
            }
        }
        catch (Exception unused) {}
    }
}
