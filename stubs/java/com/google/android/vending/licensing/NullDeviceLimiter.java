// Stand-in for the Play licensing library's (LVL) NullDeviceLimiter: a device limiter that limits nothing.
package com.google.android.vending.licensing;

public class NullDeviceLimiter
{
    // Every device is allowed: the answer is the licensed response code.
    public int isDeviceAllowed(String userId)
    {
        return 21047;
    }
}
