// Stands in for the billing library's internal table of BillingResults (obfuscated v1.v_2), with
// the public response codes: 0 OK, -1 SERVICE_DISCONNECTED, -2 FEATURE_NOT_SUPPORTED,
// -3 SERVICE_TIMEOUT, 3 BILLING_UNAVAILABLE, 5 DEVELOPER_ERROR, 6 ERROR.
package v1;

public final class v_2
{
    public static final e_2 b = a(-2, "Client does not support acknowledging and pending purchases.");
    public static final e_2 c = a(3, "Billing service unavailable on device.");
    public static final e_2 d = a(5, "Client is already in the process of connecting to the billing service.");
    public static final e_2 e = a(5, "Invalid product type.");
    public static final e_2 f = a(-2, "Client does not support extra params.");
    public static final e_2 g = a(5, "Invalid purchase token.");
    public static final e_2 h = a(6, "An internal error occurred.");
    public static final e_2 i = a(0, "");
    public static final e_2 j = a(-1, "Service connection is disconnected.");
    public static final e_2 k = a(-3, "Timeout communicating with service.");
    public static final e_2 l = a(-2, "Client does not support subscriptions.");
    public static final e_2 m = a(-2, "Client does not support multi-item purchases.");
    public static final e_2 n = a(-2, "Client does not support offer id token.");
    public static final e_2 o = a(-2, "Client does not support ProductDetails.");
    public static final e_2 q = a(5, "No valid PurchasesUpdatedListener was set.");

    public static e_2 a(int responseCode, String debugMessage)
    {
        return new e_2(responseCode, debugMessage);
    }
}
