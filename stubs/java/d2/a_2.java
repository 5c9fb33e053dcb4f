// Stands in for the billing library's AcknowledgePurchaseParams (kind 2) and ConsumeParams
// (kind 3), obfuscated d2.a_2: b = the purchase token.
package d2;

public final class a_2
{
    public final int kind;
    public String b;

    public a_2(int kind)
    {
        this.kind = kind;
    }
}
