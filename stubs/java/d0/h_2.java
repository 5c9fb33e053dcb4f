// Stands in for the obfuscated d0.h_2, which the billing code uses two ways: as the BillingResult
// builder (a = code, b = debug message, a() builds) and as a (result, reason) pair (b, a).
package d0;

public final class h_2
{
    public int a;
    public Object b;

    public h_2()
    {
        this.b = "";
    }

    public h_2(Object result, int reason)
    {
        this.b = result;
        this.a = reason;
    }

    public v1.e_2 a()
    {
        return new v1.e_2(a, (String) b);
    }
}
