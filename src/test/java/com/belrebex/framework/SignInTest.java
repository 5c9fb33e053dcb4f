package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.belrebex.railroads_android.MainActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.apkvision.railroads.Bridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Google sign-in and the Drive permission (issue 6), through the game's own calls. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
    private static final Account ACCOUNT = new Account("player@example.com", "com.google");

    private static MainActivity start(boolean withAccount, boolean driveSync)
    {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("UseGoogleSignIn", true)
            .putBoolean("UseDriveSaveSync", driveSync).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (withAccount)
            shadowOf(AccountManager.get(activity)).addAccount(ACCOUNT);
        return activity;
    }

    private static void idle()
    {
        for (int i = 0; i < 4; i++)
            shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceAccountSignsInAndConnects()
    {
        MainActivity activity = start(true, false);
        activity.onCheckGoogleSignIn();
        idle();
        assertTrue(activity.getGooglePlay().isConnected());
        assertEquals(ACCOUNT, GoogleSignIn.getLastSignedInAccount(activity).account);
        assertTrue(activity.signInResolved);
        assertFalse(activity.getGooglePlay().signInHelper.sip);
    }

    @Test
    public void withNoAccountTheExplicitSignInFindsNoneEither()
    {
        MainActivity activity = start(false, false);
        activity.onCheckGoogleSignIn();
        idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, request.intent);
        idle();
        assertFalse(activity.getGooglePlay().isConnected());
        assertFalse(activity.signInResolved);
        assertFalse(activity.getGooglePlay().signInHelper.sip);
    }

    @Test
    public void declinedDrivePermissionTurnsDriveSyncOff()
    {
        MainActivity activity = start(true, true);
        activity.onCheckGoogleSignIn();
        idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1002, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.getPrefs().getBoolean("UseDriveSaveSync", true));
        assertTrue(activity.signInResolved);
    }

    @Test
    public void signInSwitchedOffSignsOut()
    {
        MainActivity activity = start(true, false);
        activity.onCheckGoogleSignIn();
        idle();
        activity.getPrefs().edit().putBoolean("UseGoogleSignIn", false).commit();
        activity.onCheckGoogleSignIn();
        assertFalse(activity.getGooglePlay().isConnected());
        assertNull(activity.getGooglePlay().getIDToken());
    }

    @Test
    public void localOnlySettingKeepsTheGameAwayFromGoogle()
    {
        MainActivity activity = start(true, false);
        activity.getPrefs().edit().putBoolean(Bridge.LOCAL_ONLY, true).commit();
        assertFalse(activity.isGoogleSignInEnabled());
        activity.getGooglePlay().signInHelper.signIn(false);
        idle();
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        assertFalse(activity.getGooglePlay().isConnected());
    }
}
