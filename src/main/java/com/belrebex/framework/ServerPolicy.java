package com.belrebex.framework;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.ResponseData;

/**
 * The licence policy: remembers the last answer (21047 licensed, 8119 not licensed, 2584 retry),
 * how long a licensed answer stays valid and how many retries are allowed, kept obfuscated in the
 * app's preferences.
 */
public final class ServerPolicy
{
    public int lastResponse;
    public long validUntil;
    public int retryCount;
    public int maxRetries;
    public final SharedPreferences preferences;
    public final AESObfuscator obfuscator;

    public ServerPolicy(Context context, AESObfuscator obfuscator)
    {
        this.preferences = context.getSharedPreferences("com.belrebex.framework.ServerPolicy", Context.MODE_PRIVATE);
        this.obfuscator = obfuscator;
        // Before any answer the state reads as retry with no validity and zero allowed retries, so
        // allowAccess at first allows only while retryCount (0) <= maxRetries (0).
        lastResponse = (int) read("lastResponse", 2584);
        validUntil = read("validityTimestamp", 0);
        retryCount = (int) read("retryCount", 0);
        maxRetries = (int) read("maxRetries", 0);
    }

    private long read(String key, long defaultValue)
    {
        String value = obfuscator.unobfuscate(preferences.getString(key, null), key);
        try
        {
            // A missing value or stored text that does not parse as a long both fall back to the
            // default.
            return value == null ? defaultValue : Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    private static String extra(ResponseData rawData, String name)
    {
        if (rawData == null || rawData.extra == null)
            return null;
        // Extras are '&'-separated name=value pairs, and eq > 0 skips pairs with no name or no
        // '='; for example "VT=500&GR=3" gives "3" for GR.
        for (String pair : rawData.extra.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name))
                return pair.substring(eq + 1);
        }
        return null;
    }

    /**
     * A retry answer counts one more retry, any other clears the count. A licensed answer takes
     * its validity (VT, a minute when missing) and retries (GR) from the answer's extras; a
     * refusal clears both.
     */
    public final void processServerResponse(int response, ResponseData rawData)
    {
        retryCount = response == 2584 ? retryCount + 1 : 0;
        if (response == 21047)
        {
            try
            {
                // A missing VT makes extra return null, and Long.parseLong(null) throws
                // NumberFormatException, so a missing value and a malformed one both get the
                // one-minute default.
                validUntil = Long.parseLong(extra(rawData, "VT"));
            }
            catch (NumberFormatException e)
            {
                validUntil = System.currentTimeMillis() + 60000L;
            }
            try
            {
                // A missing or malformed GR likewise falls back to zero allowed retries.
                maxRetries = Integer.parseInt(extra(rawData, "GR"));
            }
            catch (NumberFormatException e)
            {
                maxRetries = 0;
            }
        }
        else if (response == 8119)
        {
            validUntil = 0;
            maxRetries = 0;
        }
        lastResponse = response;
        // commit writes synchronously, so the new state is stored before this method returns.
        preferences.edit()
            .putString("lastResponse", obfuscator.obfuscate(Integer.toString(lastResponse), "lastResponse"))
            .putString("validityTimestamp", obfuscator.obfuscate(Long.toString(validUntil), "validityTimestamp"))
            .putString("retryCount", obfuscator.obfuscate(Integer.toString(retryCount), "retryCount"))
            .putString("maxRetries", obfuscator.obfuscate(Integer.toString(maxRetries), "maxRetries"))
            .commit();
    }

    /**
     * Licensed: until the validity ends. Retry: while still valid or within the allowed retries.
     */
    public final boolean allowAccess()
    {
        long now = System.currentTimeMillis();
        if (lastResponse == 21047)
            return now <= validUntil;
        // Example: GR=3 with the validity time passed; retry answers 1 to 3 still allow, and the
        // fourth (retryCount 4 > 3) denies.
        if (lastResponse == 2584)
            return now <= validUntil || retryCount <= maxRetries;
        return false;
    }
}
