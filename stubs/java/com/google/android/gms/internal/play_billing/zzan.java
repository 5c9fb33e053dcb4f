// Stands in for the billing library's internal iterable helper (play_billing.zzan): the first
// element, or the default when there is none.
package com.google.android.gms.internal.play_billing;

import java.util.Iterator;

public final class zzan
{
    public static <T> T zza(Iterable<? extends T> iterable, T defaultValue)
    {
        Iterator<? extends T> it = iterable.iterator();
        return it.hasNext() ? it.next() : defaultValue;
    }
}
