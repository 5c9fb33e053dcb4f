/*
 * Checks that the game's OBB data can be found and read, and wraps Google Sign-In for the game's
 * Play Games account. The sign-in side covers signing out, asking for the Drive file scope,
 * reporting connection state and handing out the ID token. Sign-in state is read fresh from
 * GoogleSignIn.getLastSignedInAccount on each call rather than cached, through the activity held
 * by signInHelper.services. Bridge.localOnly and Bridge.localGoogle can end those calls before any
 * Google API is touched.
 */
package com.belrebex.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apkvision.railroads.Bridge;

public class FeralGooglePlayServices {
    /**
     * Context used for the asset listing, the OBB directory and package lookups.
     */
    public final FeralGameActivity gameActivity;

    public final GoogleSignInHelper signInHelper;

    public final boolean signInEnabled;
    /**
     * Mirrors the last result of checkObbFiles, and is set true early when an .obb asset is found.
     */
    public boolean obbAvailable;

    public FeralGoogleBillingServices billingServices;
    /**
     * Separate from gameActivity and used only to post the missing-data and unreadable-data
     * notices from checkObbFiles; while it is null those notices are skipped.
     */
    public FeralGameActivity activity;

    public FeralGooglePlayServices(FeralGameActivity gameActivity, boolean googleSignInEnabled) {
        this.gameActivity = gameActivity;
        this.signInEnabled = googleSignInEnabled;
        obbAvailable = false;
        // The helper keeps a reference back to this object, which the sign-in methods below use to
        // reach gameActivity.
        this.signInHelper = new GoogleSignInHelper(this);
    }

    // Check the OBB files are successfully downloaded.
    public final boolean checkObbFiles() {
        Context context = this.gameActivity;
        boolean result = false;
        File obbFile = null;

        // First try and find out if the OBB files are stored in the APK as assets.
        try {
            // Lists only the asset root, and any name ending in .obb counts as present without
            // checking that it opens.
            String[] assetArray = context.getAssets().list("");
            for (String asset : assetArray) {
                if (asset.endsWith(".obb")) {
                    obbAvailable = true;
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If we haven't found it yet, check the obb directory.
        File obbDir = context.getObbDir();
        if (obbDir != null && obbDir.isDirectory()) {
            // When several files pass the filter, the first one listed is used, and File.list
            // gives no fixed order.
            final String[] list = obbDir.list(new ObbFileFilter());
            if (list != null && list.length > 0)
                obbFile = new File(obbDir, list[0]);
            else {
                int version;
                try {
                    // Falls back to the expansion file name main.<versionCode>.<package>.obb; for
                    // example, version 12 of package a.b gives main.12.a.b.obb.
                    version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    // If the package lookup fails, the name is built with version 99999 instead.
                    version = 99999;
                }
                String fileName = "main." + Integer.toString(version) + "." + context.getPackageName() + ".obb";
                File file = new File(obbDir, fileName);
                if (file.isFile())
                    obbFile = file;
            }
        } else if (obbDir != null)
            obbDir.getPath();
        // obbFile is null when the directory is missing, is not a directory, or holds no matching
        // file; DelayedAction gets 2 on this path and 1 on the unreadable path below.
        if (obbFile == null) {
            Log.wtf("FeralJava", new AssertionError("Core data file is missing!"));
            FeralGameActivity activity = this.activity;
            if (activity != null)
                activity.runOnUiThread(new DelayedAction(activity, 2, 0));
        } else if (obbDir.canRead() && obbFile.canRead())
            result = true;
        else {
            FeralGameActivity activity = this.activity;
            if (activity != null)
                activity.runOnUiThread(new DelayedAction(activity, 1, 0));
        }
        obbAvailable = result;
        return result;
    }

    // Sign out of the current account.
    public final void disconnect() {
        if (Bridge.localOnly())
            return;
        if (signInHelper != null) {
            FeralGooglePlayServices services = signInHelper.services;
            if (GoogleSignIn.getLastSignedInAccount(services.gameActivity) != null) {
                if (signInHelper.signInClient == null) {
                    // Builds the client lazily when the helper has none, using the default games
                    // options, the games lite scope and the account id.
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestScopes(Games.SCOPE_GAMES_LITE).requestId().build();
                    signInHelper.signInClient = GoogleSignIn.getClient(services.gameActivity, gso);

                }
                signInHelper.signInClient.signOut ( );
            }
            // Cleared whether or not an account was signed in.
            signInHelper.signInInProgress = false;
        }
    }

    // Check whether we need to sign in.
    public final boolean isDrivePermissionRequired() {
        // Returns false only when connected, when drive.file is already granted and when the
        // signed-in account carries an Account object; every other case returns true.
        if (isConnected()) {
            Scope[] scopes = {new Scope("https://www.googleapis.com/auth/drive.file")};
            if (GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(signInHelper.services.gameActivity), scopes)) {
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(signInHelper.services.gameActivity);
                if ((account != null) && (account.getAccount() != null))
                    return false;
            }
        }
        return true;
    }

    /**
     * Always returns true, and does nothing more when Bridge.localGoogle(this) is true. With an
     * account, it asks for the granted scopes plus drive.file in one permission request with code
     * 1002, and the result comes back through the activity's result callback. Without an account
     * it starts a sign-in with true instead.
     */
    public final boolean requestDrivePermission() {
        if (Bridge.localGoogle(this))
            return true;
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(signInHelper.services.gameActivity);
        if (account != null && account.getAccount() != null) {
            final Scope scope = new Scope("https://www.googleapis.com/auth/drive.file");
            FeralGameActivity gameActivity = signInHelper.services.gameActivity;
            GoogleSignInAccount currentAccount = GoogleSignIn.getLastSignedInAccount(gameActivity);
            if (currentAccount != null) {
                Set<Scope> allScopes = currentAccount.getGrantedScopes();
                // Adds drive.file to the granted set, so the request lists every scope the account
                // should end up with, not only the new one.
                allScopes.add(scope);
                Scope[] scopeArray = allScopes.toArray( new Scope[0] );
                GoogleSignIn.requestPermissions(gameActivity, 1002, currentAccount, scopeArray);
            }
            return true;
        }
        signInHelper.signIn(true);
        return true;
    }

    @Keep
    public String getIDToken() {
        // Returns null when not connected or when no account is remembered; getIdToken can itself
        // return null if the sign-in options did not ask for an ID token.
        if (isConnected()) {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(signInHelper.services.gameActivity);
            if (account != null) {
                return account.getIdToken();
            }
        }

        return null;
    }

    @Keep
    public boolean isConnected() {
        if (Bridge.localOnly())
            return false;
        // Counts as connected when there is no helper at all, or when GoogleSignIn remembers a
        // signed-in account; the remembered account is not checked any further here.
        if (signInHelper == null || GoogleSignIn.getLastSignedInAccount(signInHelper.services.gameActivity) != null) {
            return true;
        }
        return false;
    }
}
