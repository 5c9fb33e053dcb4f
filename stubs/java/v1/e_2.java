// Stands in for the billing library's BillingResult (obfuscated v1.e_2): response code a and
// debug message b; a() gives its builder (d0.h_2).
package v1;

public final class e_2 extends billing.BillingResult
{
    public final int a;
    public final String b;

    public e_2(int responseCode, String debugMessage)
    {
        this.a = responseCode;
        this.b = debugMessage;
    }

    public static d0.h_2 a()
    {
        return new d0.h_2();
    }

    @Override
    public String toString()
    {
        // Prints the code as a number here; the library's BillingResult prints its name.
        return "Response Code: " + a + ", Debug Message: " + b;
    }
}
