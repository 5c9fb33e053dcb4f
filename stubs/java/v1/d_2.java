// Stands in for BillingFlowParams.ProductDetailsParams (obfuscated v1.d_2): a = the product
// details, b = the offer token, taken from its builder q1.e_2.
package v1;

public final class d_2
{
    public final h_2 a;
    public final String b;

    public d_2(q1.e_2 builder)
    {
        this.a = (h_2) builder.a;
        this.b = (String) builder.b;
    }
}
