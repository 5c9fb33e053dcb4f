// Stands in for the obfuscated z3.d_2 in its role as the billing client's public face (the
// library's BillingClient, with the synchronous purchases query): BillingConnectionManager is one.
package z3;

import com.belrebex.framework.FeralGoogleBillingServices;
import com.belrebex.framework.PurchaseQueryResult;

public abstract class d_2
{
    public abstract void startConnection(FeralGoogleBillingServices listener);

    public abstract void endConnection();

    public abstract PurchaseQueryResult queryPurchases();

    // Cloud side (DeferredWorkTask): its WorkManager role, the generational id of a work spec.
    public static Object k(q1.p_2 spec)
    {
        return spec.a;
    }
}
