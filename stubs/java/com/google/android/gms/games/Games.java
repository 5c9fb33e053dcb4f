// Stand-in for play-services-games' (v1) Games entry point: the games-lite scope and the players client.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

public final class Games
{
    public static final Scope SCOPE_GAMES_LITE = new Scope("https://www.googleapis.com/auth/games_lite");

    public static PlayersClient getPlayersClient(Context context, GoogleSignInAccount account)
    {
        return new PlayersClient(context, account);
    }
}
