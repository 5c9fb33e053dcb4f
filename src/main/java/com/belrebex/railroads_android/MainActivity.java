/*
 * Sets the framework's playCoreEnabled flag before any instance exists, and takes the game's name
 * from the app_name string resource.
 */
package com.belrebex.railroads_android;

import com.belrebex.framework.FeralGameActivity;

/** The game's launcher Activity. */
public class MainActivity extends FeralGameActivity
{
    // The game's data comes in asset packs (R.array.feral_asset_packs), not in an OBB file.
    static
    {
        playCoreEnabled = true;
    }

    @Override
    public String getGameName()
    {
        return getString(R.string.app_name);
    }
}
