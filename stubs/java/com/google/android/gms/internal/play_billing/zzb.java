// Stands in for the billing library's internal helper (play_billing.zzb): logging through
// android.util.Log, reading the response code and debug message of a store answer, and the
// extra-params Bundle sent with a purchases query.
package com.google.android.gms.internal.play_billing;

import android.os.Bundle;
import android.util.Log;

public final class zzb
{
    public static void zzj(String tag, String msg)
    {
        Log.i(tag, msg);
    }

    public static void zzk(String tag, String msg)
    {
        Log.w(tag, msg);
    }

    public static void zzl(String tag, String msg, Throwable t)
    {
        Log.w(tag, msg, t);
    }

    // A missing bundle is an error (6); a missing code means OK (0); a code of another type is an error.
    public static int zzb(Bundle bundle, String tag)
    {
        if (bundle == null)
        {
            zzk(tag, "Unexpected null bundle received!");
            return 6;
        }
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null)
        {
            return 0;
        }
        if (code instanceof Integer)
        {
            return (Integer) code;
        }
        zzk(tag, "Unexpected type for bundle response code: " + code.getClass().getName());
        return 6;
    }

    public static String zzg(Bundle bundle, String tag)
    {
        if (bundle == null)
        {
            return "";
        }
        Object msg = bundle.get("DEBUG_MESSAGE");
        return msg instanceof String ? (String) msg : "";
    }

    public static Bundle zzc(boolean enablePendingPurchases, boolean pendingVariant, boolean includeSuspended, boolean includeAutoPay, String libraryVersion)
    {
        Bundle bundle = new Bundle();
        bundle.putString("playBillingLibraryVersion", libraryVersion);
        if (enablePendingPurchases && pendingVariant)
        {
            bundle.putBoolean("enablePendingPurchases", true);
        }
        if (includeSuspended)
        {
            bundle.putBoolean("includeSuspendedSubscriptions", true);
        }
        if (includeAutoPay)
        {
            bundle.putBoolean("includeAutoPay", true);
        }
        return bundle;
    }
}
