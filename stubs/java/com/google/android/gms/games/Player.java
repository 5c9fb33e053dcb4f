// Stand-in for play-services-games' Player: the player's display name, the account name before its '@'.
package com.google.android.gms.games;

public class Player
{
    private final String accountName;

    Player(String accountName)
    {
        this.accountName = accountName;
    }

    public String getDisplayName()
    {
        // The name is cut from the account name here; the library gives the Games profile's
        // display name.
        int at = accountName.indexOf('@');
        return at > 0 ? accountName.substring(0, at) : accountName;
    }
}
