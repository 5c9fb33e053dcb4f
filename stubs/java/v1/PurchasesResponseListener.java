// Stands in for the billing library's PurchasesResponseListener.
package v1;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesResponseListener
{
    void onQueryPurchasesResponse(e_2 billingResult, List<Purchase> purchases);
}
