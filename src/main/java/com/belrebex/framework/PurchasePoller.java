/*
 * Timer task that re-queries the purchase for sku through the FeralGoogleBillingServices held in
 * owner.mStateItem2. It calls onPendingPurchasesClose for sku when no purchase is found or when
 * the one found reports state 0.
 */
package com.belrebex.framework;

import com.android.billingclient.api.Purchase;

import java.util.TimerTask;

public final class PurchasePoller extends TimerTask
{
    public final PurchaseState owner;
    public final String sku;

    public PurchasePoller(final PurchaseState owner, final String sku) {
        this.owner = owner;
        this.sku = sku;
    }

    @Override
    public final void run() {
        final Purchase queryPurchaseItem = ((FeralGoogleBillingServices)this.owner.mStateItem2).queryPurchaseItem(this.sku);
        if (queryPurchaseItem == null || queryPurchaseItem.getPurchaseState() == 0) {
            ((FeralGoogleBillingServices)this.owner.mStateItem2).onPendingPurchasesClose(this.sku);
        }
    }
}
