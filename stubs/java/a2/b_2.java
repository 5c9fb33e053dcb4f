// Stands in for the billing library's ConsumeResponseListener (obfuscated a2.b_2).
package a2;

public interface b_2
{
    void a(v1.e_2 billingResult, String purchaseToken);
}
