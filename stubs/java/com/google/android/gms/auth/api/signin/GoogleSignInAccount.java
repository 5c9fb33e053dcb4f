// Stand-in for play-services-auth's GoogleSignInAccount: the signed-in device account (AccountManager, type
// com.google) with the scopes granted to it and the details the sign-in asked for. Access tokens for its granted
// scopes are kept in the AccountManager under "oauth2:<scope>" (see tokenType), where a Drive credential reads them.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Scope;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class GoogleSignInAccount
{
    public final Account account;
    final Set<Scope> scopes;
    final GoogleSignInOptions options;
    final long expiresAtSeconds;

    GoogleSignInAccount(Account account, Set<Scope> scopes, GoogleSignInOptions options, long expiresAtSeconds)
    {
        this.account = account;
        this.scopes = new LinkedHashSet<>(scopes);
        this.options = options;
        this.expiresAtSeconds = expiresAtSeconds;
    }

    // The AccountManager token type under which the access token for a scope is kept.
    public static String tokenType(String scopeUri)
    {
        return "oauth2:" + scopeUri;
    }

    // The account is only known when the sign-in asked for the email.
    public Account getAccount()
    {
        return options.emailRequested ? account : null;
    }

    public String getEmail()
    {
        return options.emailRequested ? account.name : null;
    }

    public String getId()
    {
        if (!options.idRequested)
            return null;
        // The id is derived from the account name, so the same name always gives the same id,
        // whereas the real library returns the Google account id.
        return Long.toString(UUID.nameUUIDFromBytes(account.name.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() & Long.MAX_VALUE);
    }

    // An ID token for the server client id the sign-in asked one for.
    public String getIdToken()
    {
        if (options.serverClientId == null)
            return null;
        // This is a plain string, not the Google-signed JWT that play-services-auth returns.
        return "standin-id-token." + options.serverClientId + "." + getId();
    }

    public Set<Scope> getGrantedScopes()
    {
        return new HashSet<>(scopes);
    }

    public boolean isExpired()
    {
        return System.currentTimeMillis() / 1000 >= expiresAtSeconds - 300;
    }

    void save(SharedPreferences store)
    {
        StringBuilder uris = new StringBuilder();
        for (Scope scope : scopes)
            uris.append(uris.length() == 0 ? "" : " ").append(scope.getScopeUri());
        store.edit().putString("name", account.name).putString("scopes", uris.toString())
            .putBoolean("requestId", options.idRequested).putBoolean("requestEmail", options.emailRequested)
            .putString("serverClientId", options.serverClientId).putLong("expires", expiresAtSeconds).commit();
    }

    static GoogleSignInAccount load(SharedPreferences store)
    {
        String name = store.getString("name", null);
        if (name == null)
            return null;
        Set<Scope> scopes = new LinkedHashSet<>();
        for (String uri : store.getString("scopes", "").split(" "))
            if (!uri.isEmpty())
                scopes.add(new Scope(uri));
        GoogleSignInOptions options = new GoogleSignInOptions(scopes, store.getBoolean("requestId", false),
            store.getBoolean("requestEmail", false), store.getString("serverClientId", null));
        return new GoogleSignInAccount(new Account(name, "com.google"), scopes, options, store.getLong("expires", 0));
    }
}
