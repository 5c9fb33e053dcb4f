// Stands in for the billing library's internal log event (play_billing.zzhe): what went wrong
// (reason), in which call (api type) and with which response code; 0 reason marks a plain call record.
package com.google.android.gms.internal.play_billing;

public final class zzhe
{
    public final int reason;
    public final int apiType;
    public final int responseCode;

    public zzhe(int reason, int apiType, int responseCode)
    {
        this.reason = reason;
        this.apiType = apiType;
        this.responseCode = responseCode;
    }

    @Override
    public String toString()
    {
        return "api " + apiType + " reason " + reason + " code " + responseCode;
    }
}
