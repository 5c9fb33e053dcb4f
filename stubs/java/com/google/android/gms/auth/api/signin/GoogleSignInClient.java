// Stand-in for play-services-auth's GoogleSignInClient: silent sign-in of the device's Google account, the sign-in
// screen's intent, and sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient
{
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options)
    {
        this.context = context;
        this.options = options;
    }

    // Fails with SIGN_IN_REQUIRED when the device has no Google account.
    public Task<GoogleSignInAccount> silentSignIn()
    {
        // Resolves at once from the device's accounts, so the task is always already complete; the
        // library may still be waiting on Play services when it returns.
        GoogleSignInAccount account = GoogleSignIn.signInDeviceAccount(context, options);
        if (account == null)
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        return Tasks.forResult(account);
    }

    public Intent getSignInIntent()
    {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN).setPackage("com.google.android.gms");
        options.writeTo(intent);
        return intent;
    }

    public Task<Void> signOut()
    {
        GoogleSignIn.signOut(context);
        // Signs out before returning and hands back a completed task, where the library's task can
        // complete later.
        return Tasks.forResult(null);
    }
}
