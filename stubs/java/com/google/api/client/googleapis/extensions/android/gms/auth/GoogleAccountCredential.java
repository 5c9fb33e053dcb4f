// Stands in for google-api-client-android's GoogleAccountCredential, whose tokens come from Play
// services. This one signs each request with the OAuth2 token the device's AccountManager holds for
// the selected account and scopes.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;
import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer, HttpExecuteInterceptor
{
    public final Context context;
    public final String scope;
    public Account selectedAccount;

    public GoogleAccountCredential(Context context, String scope)
    {
        this.context = context;
        this.scope = scope;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes)
    {
        return new GoogleAccountCredential(context, "oauth2:" + String.join(" ", scopes));
    }

    public final GoogleAccountCredential setSelectedAccount(Account account)
    {
        this.selectedAccount = account;
        return this;
    }

    @Override
    public void initialize(HttpRequest request)
    {
        request.setInterceptor(this);
    }

    @Override
    public void intercept(HttpRequest request) throws IOException
    {
        // Only a token AccountManager already caches is used, and nothing is fetched or refreshed,
        // unlike the library, which asks Play services for a token and can throw
        // UserRecoverableAuthIOException.
        String token = selectedAccount == null ? null : AccountManager.get(context).peekAuthToken(selectedAccount, scope);
        if (token == null)
        {
            throw new IOException("No " + scope + " token for the selected account");
        }
        request.getHeaders().setAuthorization("Bearer " + token);
    }
}
