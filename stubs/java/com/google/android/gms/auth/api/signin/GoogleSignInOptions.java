// Stand-in for play-services-auth's GoogleSignInOptions: the scopes and the account details a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions
{
    static final String EXTRA_SCOPES = "scopes";

    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN =
        new GoogleSignInOptions(Collections.singleton(Games.SCOPE_GAMES_LITE), false, false, null);

    final Set<Scope> scopes;
    final boolean idRequested;
    final boolean emailRequested;
    final String serverClientId;

    GoogleSignInOptions(Set<Scope> scopes, boolean idRequested, boolean emailRequested, String serverClientId)
    {
        this.scopes = new LinkedHashSet<>(scopes);
        this.idRequested = idRequested;
        this.emailRequested = emailRequested;
        this.serverClientId = serverClientId;
    }

    void writeTo(Intent intent)
    {
        String[] uris = new String[scopes.size()];
        int i = 0;
        for (Scope scope : scopes)
            uris[i++] = scope.getScopeUri();
        intent.putExtra(EXTRA_SCOPES, uris).putExtra("requestId", idRequested).putExtra("requestEmail", emailRequested)
            .putExtra("serverClientId", serverClientId);
    }

    static GoogleSignInOptions fromIntent(Intent intent)
    {
        Set<Scope> scopes = new LinkedHashSet<>();
        for (String uri : intent.getStringArrayExtra(EXTRA_SCOPES))
            scopes.add(new Scope(uri));
        return new GoogleSignInOptions(scopes, intent.getBooleanExtra("requestId", false),
            intent.getBooleanExtra("requestEmail", false), intent.getStringExtra("serverClientId"));
    }

    public static final class Builder
    {
        private final Set<Scope> scopes;
        private boolean idRequested;
        private boolean emailRequested;
        private String serverClientId;

        public Builder(GoogleSignInOptions options)
        {
            scopes = new LinkedHashSet<>(options.scopes);
            idRequested = options.idRequested;
            emailRequested = options.emailRequested;
            serverClientId = options.serverClientId;
        }

        public Builder requestScopes(Scope scope, Scope... more)
        {
            scopes.add(scope);
            Collections.addAll(scopes, more);
            return this;
        }

        public Builder requestId()
        {
            idRequested = true;
            return this;
        }

        public Builder requestEmail()
        {
            emailRequested = true;
            return this;
        }

        /**
         * Any value is stored here, null or empty included, whereas the library rejects an empty
         * server client id.
         */
        public Builder requestIdToken(String serverClientId)
        {
            idRequested = true;
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build()
        {
            return new GoogleSignInOptions(scopes, idRequested, emailRequested, serverClientId);
        }
    }
}
