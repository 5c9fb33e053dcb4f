// Stands in for the obfuscated q1.c_2 that the billing purchases query uses as its answer pair:
// a = the purchases (null when the query failed), b = the BillingResult.
package q1;

public final class c_2
{
    public final Object a;
    public final Object b;

    public c_2(Object result, Object purchases)
    {
        this.b = result;
        this.a = purchases;
    }
}
