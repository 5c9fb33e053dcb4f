package com.belrebex.railroads_android;

import com.belrebex.framework.FeralGameActivity;

/** The game's launcher Activity. */
public class MainActivity extends FeralGameActivity
{
    @Override
    public String getGameName()
    {
        return getString(R.string.app_name);
    }
}
