// Stands in for the billing library's internal log-event factory (obfuscated v1.t_2): a() records
// a failure (reason, api type, result), b() a plain call of an api type.
package v1;

import com.google.android.gms.internal.play_billing.zzhe;

public final class t_2
{
    public static zzhe a(int reason, int apiType, e_2 result)
    {
        return new zzhe(reason, apiType, result.a);
    }

    public static zzhe b(int apiType)
    {
        return new zzhe(0, apiType, 0);
    }
}
