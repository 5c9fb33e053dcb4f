// Stand-in for play-services-auth's GoogleSignIn. The device's Google account (AccountManager, type com.google) is
// the one that signs in; with none on the device, every sign-in fails. The signed-in account is kept in the app's
// preferences like the real library's store.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public final class GoogleSignIn
{
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    // The context the last client was made for; the sign-in screen's result is read in it.
    static Context context;

    static SharedPreferences store(Context context)
    {
        return context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context)
    {
        return GoogleSignInAccount.load(store(context));
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options)
    {
        GoogleSignIn.context = context;
        return new GoogleSignInClient(context, options);
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes)
    {
        return account != null && account.scopes.containsAll(Arrays.asList(scopes));
    }

    // The device's account holder consents: the scopes are granted to the signed-in account, and the
    // consent screen is started for its result.
    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes)
    {
        Set<Scope> all = new LinkedHashSet<>(account.scopes);
        all.addAll(Arrays.asList(scopes));
        GoogleSignInOptions options = new GoogleSignInOptions(all, account.options.idRequested,
            account.options.emailRequested, account.options.serverClientId);
        // Scopes are granted here before the screen starts, whatever its result, whereas
        // play-services-auth grants them only on the user's consent.
        signInDeviceAccount(activity, options);
        Intent intent = new Intent(ACTION_SIGN_IN).setPackage("com.google.android.gms");
        options.writeTo(intent);
        activity.startActivityForResult(intent, requestCode);
    }

    // Signs the device's Google account in with the options; null when the device has none. The
    // account signed in last is kept when it is still on the device, with the scopes granted to it.
    static GoogleSignInAccount signInDeviceAccount(Context context, GoogleSignInOptions options)
    {
        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccountsByType("com.google");
        if (accounts.length == 0)
            return null;
        // The first account is taken with no chooser, whereas play-services-auth lets the user
        // pick among several.
        Account account = accounts[0];
        Set<Scope> scopes = new LinkedHashSet<>(options.scopes);
        GoogleSignInAccount last = getLastSignedInAccount(context);
        if (last != null && Arrays.asList(accounts).contains(last.account))
        {
            account = last.account;
            scopes.addAll(last.scopes);
        }
        GoogleSignInAccount signedIn = new GoogleSignInAccount(account, scopes, options, System.currentTimeMillis() / 1000 + 3600);
        signedIn.save(store(context));
        for (Scope scope : scopes)
        {
            String type = GoogleSignInAccount.tokenType(scope.getScopeUri());
            // A token missing for a scope is made here as a random string, whereas the real
            // library obtains tokens from Google's servers.
            if (manager.peekAuthToken(account, type) == null)
                manager.setAuthToken(account, type, "standin-" + UUID.randomUUID());
        }
        return signedIn;
    }

    // Forgets the signed-in account and drops its access tokens.
    static void signOut(Context context)
    {
        GoogleSignInAccount last = getLastSignedInAccount(context);
        if (last != null)
        {
            AccountManager manager = AccountManager.get(context);
            for (Scope scope : last.scopes)
            {
                String token = manager.peekAuthToken(last.account, GoogleSignInAccount.tokenType(scope.getScopeUri()));
                if (token != null)
                    manager.invalidateAuthToken("com.google", token);
            }
        }
        store(context).edit().clear().commit();
    }
}
