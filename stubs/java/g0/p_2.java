// Stands in for the billing library's BillingFlowParams (obfuscated g0.p_2): a = the product
// carries a package name, b = obfuscated account id, c = subscription-update params,
// d = product details params list, e = the old sku-details list.
package g0;

public final class p_2
{
    public boolean a;
    public Object b;
    public Object c;
    public Object d;
    public Object e;
}
