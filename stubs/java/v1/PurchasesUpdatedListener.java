// Stands in for the billing library's PurchasesUpdatedListener, under the package the code uses
// for the library's public names.
package v1;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesUpdatedListener
{
    void onPurchasesUpdated(e_2 billingResult, List<Purchase> purchases);
}
