// Stands in for QueryProductDetailsParams.Product (obfuscated v1.n_2): a = product id, b = type,
// taken from its builder q1.l_2.
package v1;

public final class n_2
{
    public final String a;
    public final String b;

    public n_2(q1.l_2 builder)
    {
        this.a = builder.b;
        this.b = builder.c;
    }
}
