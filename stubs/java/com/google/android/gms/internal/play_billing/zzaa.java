// Stands in for the billing library's internal precondition check (play_billing.zzaa).
package com.google.android.gms.internal.play_billing;

public final class zzaa
{
    public static <T> T zzc(T value, String message)
    {
        if (value == null)
        {
            throw new NullPointerException(message);
        }
        return value;
    }
}
