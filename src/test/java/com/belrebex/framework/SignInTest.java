/*
 * Exercises the game activity's Google sign-in and Drive permission paths under Robolectric, and
 * checks each outcome three ways: through the activity results it starts, the dialog in its
 * fragment manager, and the engine call log. Each test seeds the default preferences and builds a
 * set-up activity through start, which can also add a device account. It then calls the activity's
 * own entry points or replays lifecycle resumes. Results are fed back with receiveResult under
 * request code 1001 for sign-in or 1002 for Drive. A mark taken from EngineLog before an action
 * makes since(mark) hold only the native calls that action caused.
 */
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
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.railroads_android.MainActivity;
import com.belrebex.railroads_android.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.apkvision.railroads.Bridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** Google sign-in and the Drive permission (issue 6), through the game's own calls. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
    /**
     * The only device account. Tests that connect with it expect the engine to be told "player"
     * and GoogleSignIn's last account to equal this one.
     */
    private static final Account ACCOUNT = new Account("player@example.com", "com.google");

    /** A game that names a server client id, so its sign-in asks for an ID token. */
    public static class TokenActivity extends MainActivity
    {
        @Override
        public String getFeralNetServerClientID()
        {
            // Because this id is not null, sign-in asks for an ID token, and
            // signInSwitchedOffSignsOut expects that token to carry "client-id".
            return "client-id";
        }
    }

    /**
     * Kept by start so a test can pause and resume the same activity it was handed.
     */
    private ActivityController<? extends MainActivity> controller;

    private MainActivity start(boolean withAccount, boolean driveSync)
    {
        return start(MainActivity.class, withAccount, driveSync);
    }

    /**
     * Preferences are written before setup, so creation and the first resume already see sign-in
     * on and the chosen Drive flag. The account is added only after setup, so anything setup
     * itself set off ran with no account; tests trigger sign-in themselves afterwards.
     */
    private MainActivity start(Class<? extends MainActivity> type, boolean withAccount, boolean driveSync)
    {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are stored before buildActivity runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("UseGoogleSignIn", true)
            .putBoolean("UseDriveSaveSync", driveSync).commit();
        controller = Robolectric.buildActivity(type).setup();
        MainActivity activity = controller.get();
        if (withAccount)
            shadowOf(AccountManager.get(activity)).addAccount(ACCOUNT);
        return activity;
    }

    // Plays the engine's opening call with the Drive prompt flag and sign-in on: start-up stops at the
    // licence step (20); the test then runs the next step, the sign-in step (22), from behind it.
    private static void runSignInStep(MainActivity activity, boolean drivePrompt)
    {
        activity.onStartupDialog(drivePrompt, false, false, true, true);
        idle();
        // Guards the queue's shape: if the number of queued steps changed, the step run next would
        // no longer be the sign-in step.
        assertEquals(5, activity.startupTasks.size());
        activity.startNextStartupTask();
        idle();
    }

    private static FeralCommonDialog shownDialog(MainActivity activity)
    {
        // Looked up by tag; a cast of a missing fragment gives null, and the caller then fails on
        // its first field access.
        return (FeralCommonDialog) activity.getFragmentManager().findFragmentByTag("FeralCommonDialog");
    }

    // The next activity started for a result, past the notification permission request (3).
    private static ShadowActivity.IntentForResult nextRequest(MainActivity activity)
    {
        // Each getNextStartedActivityForResult call consumes one request. The loop discards code 3
        // entries and returns null once the queue is empty, so two calls return successive
        // requests.
        ShadowActivity.IntentForResult request;
        do
            request = shadowOf(activity).getNextStartedActivityForResult();
        while (request != null && request.requestCode == 3);
        return request;
    }

    private static void idle()
    {
        // Four passes over the main looper give work that one pass posts a later pass to run in.
        for (int i = 0; i < 4; i++)
            shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceAccountSignsInAndConnects()
    {
        // With an account present, the silent path connects without starting any activity for a
        // result and leaves signInInProgress cleared.
        MainActivity activity = start(true, false);
        int mark = EngineLog.mark();
        activity.onCheckGoogleSignIn();
        idle();
        assertTrue(activity.getGooglePlay().isConnected());
        assertEquals(ACCOUNT, GoogleSignIn.getLastSignedInAccount(activity).account);
        assertTrue(EngineLog.since(mark).contains("FeralGameActivity.nativeGooglePlayConnected(\"player\")"));
        assertFalse(activity.getGooglePlay().signInHelper.signInInProgress);
    }

    @Test
    public void signInStepWithNoAccountShowsTheFailureNoticeAndStartupGoesOn()
    {
        MainActivity activity = start(false, false);
        int mark = EngineLog.mark();
        runSignInStep(activity, false);
        assertTrue(activity.awaitingSignIn);
        // The sign-in step was taken from the queue: 5 steps became 4.
        assertEquals(4, activity.startupTasks.size());
        ShadowActivity.IntentForResult request = nextRequest(activity);
        assertEquals(1001, request.requestCode);
        // The request's own intent goes back as result data. Even with RESULT_OK, the test expects
        // no connection, because the device has no account.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, request.intent);
        idle();
        assertFalse(activity.getGooglePlay().isConnected());
        assertFalse(activity.getGooglePlay().signInHelper.signInInProgress);
        // Still 4 steps: a failed sign-in does not move start-up on by itself.
        assertEquals(4, activity.startupTasks.size());

        FeralCommonDialog notice = shownDialog(activity);
        assertEquals(activity.getString(R.string.GenericUI_GooglePlayAccountSignInFailure_Body), notice.message);
        // Dismissing the failure notice is what clears awaitingSignIn and lets start-up run on to
        // nativeStartupComplete.
        notice.buttons[0].performClick();
        idle();
        assertFalse(activity.awaitingSignIn);
        String calls = EngineLog.since(mark).toString();
        assertTrue(calls.contains("FeralGameActivity.nativeStartupComplete(2, 0, 0, 1)"));
        assertFalse(calls.contains("nativeGooglePlayConnected"));
    }

    @Test
    public void resumeRetriesSignInOncePerPairOfResumes()
    {
        MainActivity activity = start(false, false);
        // Both flags are forced true so that a resume takes the retry path rather than the
        // start-up sign-in step.
        activity.startupComplete = true;
        activity.signInResolved = true;
        controller.pause().resume();
        idle();
        ShadowActivity.IntentForResult request = nextRequest(activity);
        assertEquals(1001, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();
        controller.pause().resume();
        idle();
        // The second pause-resume pair starts no sign-in, and the third starts one again: a retry
        // comes on every other resume.
        assertNull(nextRequest(activity));
        controller.pause().resume();
        idle();
        assertEquals(1001, nextRequest(activity).requestCode);
    }

    @Test
    public void drivePromptYesAsksForDriveAndStartupGoesOn()
    {
        MainActivity activity = start(true, true);
        int mark = EngineLog.mark();
        runSignInStep(activity, true);
        assertTrue(activity.awaitingSignIn);
        FeralCommonDialog prompt = shownDialog(activity);
        assertEquals(activity.getString(R.string.GenericUI_GoogleDrivePermissionRequest_Body), prompt.message);
        // The first button accepts the Drive prompt and leads to a 1002 request.
        prompt.buttons[0].performClick();
        idle();
        ShadowActivity.IntentForResult request = nextRequest(activity);
        assertEquals(1002, request.requestCode);
        // Start-up stays held until the Drive result arrives.
        assertTrue(activity.awaitingSignIn);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(activity.getPrefs().getBoolean("UseDriveSaveSync", false));
        assertFalse(activity.awaitingSignIn);
        String calls = EngineLog.since(mark).toString();
        assertTrue(calls.contains("FeralGameActivity.nativeGooglePlayConnected(\"player\")"));
        assertTrue(calls.contains("FeralGameActivity.nativeStartupComplete(2, 0, 0, 1)"));
    }

    @Test
    public void drivePromptYesWithoutNetworkLeavesDriveForLaterAndStartupGoesOn()
    {
        MainActivity activity = start(true, true);
        // A null active network makes getNetworkType return 0, and the test checks this before
        // relying on it.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(0, activity.getNetworkType());
        int mark = EngineLog.mark();
        runSignInStep(activity, true);
        shownDialog(activity).buttons[0].performClick();
        idle();
        // Without a network no Drive request is started, yet the preference stays on and start-up
        // still completes.
        assertNull(nextRequest(activity));
        assertTrue(activity.getPrefs().getBoolean("UseDriveSaveSync", false));
        assertTrue(EngineLog.since(mark).contains("FeralGameActivity.nativeStartupComplete(2, 0, 0, 1)"));
    }

    @Test
    public void drivePermissionCheckAsksOnlyWhileTheDriveScopeIsMissing()
    {
        MainActivity activity = start(true, false);
        activity.onCheckGoogleSignIn();
        idle();
        // With Drive sync off, signing in asks for nothing beyond the connection.
        assertNull(nextRequest(activity));
        activity.getPrefs().edit().putBoolean("UseDriveSaveSync", true).commit();
        activity.onCheckGoogleDrivePermissions();
        idle();
        ShadowActivity.IntentForResult request = nextRequest(activity);
        assertEquals(1002, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        // After an OK result the Drive scope counts as granted, so a second check starts no
        // request.
        activity.onCheckGoogleDrivePermissions();
        idle();
        assertNull(nextRequest(activity));
    }

    @Test
    public void declinedDrivePermissionTurnsDriveSyncOff()
    {
        MainActivity activity = start(true, true);
        activity.onCheckGoogleSignIn();
        idle();
        // Drive sync was on from the start, so sign-in goes straight on to the 1002 permission
        // request.
        ShadowActivity.IntentForResult request = nextRequest(activity);
        assertEquals(1002, request.requestCode);
        int mark = EngineLog.mark();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // Defaults to true here, so reading false proves the decline wrote false.
        assertFalse(activity.getPrefs().getBoolean("UseDriveSaveSync", true));
        // The decline makes exactly one engine call, turning Drive off.
        assertEquals(List.of("FeralGameActivity.nativeSetGoogleDriveEnabled(0)"), EngineLog.since(mark));
        assertTrue(activity.signInResolved);
    }

    @Test
    public void signInSwitchedOffSignsOut()
    {
        MainActivity activity = start(TokenActivity.class, true, false);
        activity.onCheckGoogleSignIn();
        idle();
        assertTrue(activity.getGooglePlay().getIDToken().startsWith("standin-id-token.client-id."));
        activity.getPrefs().edit().putBoolean("UseGoogleSignIn", false).commit();
        // The second check runs with the preference now off. It disconnects and clears the ID
        // token at once, with no looper idle needed.
        activity.onCheckGoogleSignIn();
        assertFalse(activity.getGooglePlay().isConnected());
        assertNull(activity.getGooglePlay().getIDToken());
    }

    @Test
    public void localOnlySettingKeepsTheGameAwayFromGoogle()
    {
        MainActivity activity = start(true, false);
        // UseGoogleSignIn is still true from start. This one setting alone must make
        // isGoogleSignInEnabled false and keep a direct signIn(false) from leaving a last
        // signed-in account.
        activity.getPrefs().edit().putBoolean(Bridge.LOCAL_ONLY, true).commit();
        assertFalse(activity.isGoogleSignInEnabled());
        activity.getGooglePlay().signInHelper.signIn(false);
        idle();
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        assertFalse(activity.getGooglePlay().isConnected());
    }
}
