/*
 * Signs the player in to Google Play Games. It reuses a cached account while that account is still
 * valid; otherwise it starts a silent sign-in whose result comes back through
 * SignInCompleteListener. onSignedIn fetches the current player when the games scope was granted,
 * or else reports the connection directly, and it notifies billing either way.
 */
package com.belrebex.framework;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;

import org.apkvision.railroads.Bridge;

/**
 * signInInProgress stops a second silent sign-in from starting while one is in flight. onSignedIn
 * clears it.
 */
public final class GoogleSignInHelper {
    public GoogleSignInClient signInClient;
    public final FeralGooglePlayServices services;
    public boolean signInInProgress;

    public GoogleSignInHelper(FeralGooglePlayServices services) {
        this.services = services;
        this.signInInProgress = false;
    }

    public final void signIn(boolean requireEmail) {
        // When Bridge.localGoogle returns true, sign-in is skipped entirely and signInInProgress
        // is left unchanged.
        if (Bridge.localGoogle(this.services)) {
            return;
        }
        FeralGooglePlayServices svc = this.services;
        FeralGameActivity act = svc.gameActivity;

        GoogleSignInAccount lastAcct = GoogleSignIn.getLastSignedInAccount(act);
        
        // A cached account is reused only if it is unexpired and, when requireEmail is set, only
        // if it also carries an Account object.
        if (lastAcct != null && !lastAcct.isExpired() && 
            (!requireEmail || lastAcct.getAccount() != null)) {
            
            onSignedIn(lastAcct);
        } else if (!this.signInInProgress) {
            this.signInInProgress = true;
            GoogleSignInOptions.Builder optsBldr = 
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestScopes(Games.SCOPE_GAMES_LITE);
            
            // Each later option adds to the earlier ones: a server client id also requests the id
            // and email, plus the id token for that client.
            if (svc.signInEnabled) {
                optsBldr.requestId();
            }
            if (requireEmail) {
                optsBldr.requestId().requestEmail();
            }
            if (act.getFeralNetServerClientID() != null) {
                optsBldr.requestId().requestEmail().requestIdToken(act.getFeralNetServerClientID());
            }
            
            this.signInClient = GoogleSignIn.getClient(act, optsBldr.build());
            this.signInClient.silentSignIn().addOnCompleteListener(new SignInCompleteListener(this, 0));
        }
    }

    /**
     * Called directly for a cached account. It clears signInInProgress last, so a later signIn may
     * start a new attempt.
     */
    public final void onSignedIn(GoogleSignInAccount acct) {
        acct.getGrantedScopes().toString();
        acct.getId();
        acct.getEmail();
        
        FeralGooglePlayServices svc = this.services;
        if (svc.activity != null) {
            if (acct.getGrantedScopes().contains(Games.SCOPE_GAMES_LITE)) {
                Games.getPlayersClient(svc.gameActivity, acct).getCurrentPlayer().addOnCompleteListener(new SignInCompleteListener(this, 1));
            } else {
                svc.activity.onGooglePlayConnected("", true);
            }
        }
        
        FeralGoogleBillingServices bs = svc.billingServices;
        // Billing is told about the connection even when activity is null.
        if (bs != null) {
            bs.onPlayServicesConnected();
        }
        
        this.signInInProgress = false;
    }
}
