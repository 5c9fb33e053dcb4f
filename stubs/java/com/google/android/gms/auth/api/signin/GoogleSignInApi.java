// Stand-in for play-services-auth's GoogleSignInApi: the sign-in screen's result. The screen (getSignInIntent) hands
// back its own intent; on it the device's Google account (AccountManager, type com.google) signs in, if there is one.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInApi
{
    // Null when the screen returned nothing or the device has no Google account.
    public GoogleSignInAccount getSignInResultFromIntent(Intent data)
    {
        if (data == null || !data.hasExtra(GoogleSignInOptions.EXTRA_SCOPES) || GoogleSignIn.context == null)
            return null;
        return GoogleSignIn.signInDeviceAccount(GoogleSignIn.context, GoogleSignInOptions.fromIntent(data));
    }
}
