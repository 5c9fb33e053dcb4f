/*
 * Reads one boolean preference, LocalOnly, which defaults to false. localOnly needs no context and
 * uses the running application's default preferences; localGoogle reads it through the given
 * services' game activity and its getPrefs.
 */
package org.apkvision.railroads;

import android.app.ActivityThread;
import android.app.Application;
import android.preference.PreferenceManager;

import com.belrebex.framework.FeralGooglePlayServices;

/**
 * The local-only switch: with the app's "LocalOnly" preference set, the game keeps away from
 * Google (no sign-in, no Drive permission, never connected).
 */
public final class Bridge
{
    public static final String LOCAL_ONLY = "LocalOnly";

    // Read from the running application's preferences; with no application there is nothing to read.
    public static boolean localOnly()
    {
        Application app = ActivityThread.currentApplication();
        // This is false when no application exists yet, so Google use stays on in that case.
        return app != null && PreferenceManager.getDefaultSharedPreferences(app).getBoolean(LOCAL_ONLY, false);
    }

    // Read from the preferences of the game activity the services belong to.
    public static boolean localGoogle(FeralGooglePlayServices services)
    {
        return services.gameActivity.getPrefs().getBoolean(LOCAL_ONLY, false);
    }
}
