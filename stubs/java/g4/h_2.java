// Stands in for the obfuscated g4.h_2 that the billing code builds with a kind only (17: the
// default subscription-update params of a purchase flow; 21: the purchases-query params).
package g4;

public final class h_2
{
    public final int kind;

    public h_2(int kind)
    {
        this.kind = kind;
    }
}
