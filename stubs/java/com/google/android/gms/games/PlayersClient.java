// Stand-in for play-services-games' PlayersClient: the current player is the signed-in device account.
package com.google.android.gms.games;

import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;

public class PlayersClient
{
    private final Context context;
    private final GoogleSignInAccount account;

    PlayersClient(Context context, GoogleSignInAccount account)
    {
        this.context = context;
        this.account = account;
    }

    // Fails with SIGN_IN_REQUIRED unless the account holds the games scope and is still the signed-in
    // account on the device.
    public Task<Player> getCurrentPlayer()
    {
        GoogleSignInAccount current = GoogleSignIn.getLastSignedInAccount(context);
        if (current == null || !current.account.equals(account.account) || !GoogleSignIn.hasPermissions(account, Games.SCOPE_GAMES_LITE)
                || !Arrays.asList(AccountManager.get(context).getAccountsByType("com.google")).contains(account.account))
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        // Resolves at once with a player built locally from the account name; the library fetches
        // the current player from the Games service.
        return Tasks.forResult(new Player(account.account.name));
    }
}
