package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;
import com.android.vending.licensing.LicensingService;
import com.belrebex.railroads_android.MainActivity;
import com.belrebex.railroads_android.R;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.ResponseData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

/** The licence check of start-up step 20 (issue 4): it stays in force, and its answers. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest
{
    /**
     * One day (86,400,000 ms) after the class loads, so a validity time built from it stays in the
     * future for the whole run.
     */
    private static final long FUTURE = System.currentTimeMillis() + 86_400_000L;

    private ActivityController<MainActivity> controller;

    // Starts the game with the given licensing service (null: the bind hands over no service).
    private MainActivity start(IBinder service)
    {
        return start(service, false);
    }

    // With sign-in on and no device account, start-up waits at the sign-in step (22) after the licence.
    private MainActivity start(IBinder service, boolean signIn)
    {
        Application app = RuntimeEnvironment.getApplication();
        if (service != null)
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "LicensingService"), service);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Start-up is driven from here with sign-in as given, and settle lets the licence check
        // run to its answer.
        activity.onStartupDialog(false, false, false, false, signIn);
        settle(activity);
        return activity;
    }

    private static void settle(MainActivity activity)
    {
        // Three rounds of idling both loopers, so work that one hands to the other also runs.
        // driveServiceConnection is null until the checker exists.
        for (int i = 0; i < 3; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.driveServiceConnection != null)
                shadowOf(activity.driveServiceConnection.handler.getLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AESObfuscator obfuscator(Context context)
    {
        // Built with the same arguments each time, so values written through one policy read back
        // in another.
        return new AESObfuscator(FeralGameActivity.encodedData, context.getPackageName(), "android_id");
    }

    @Test
    public void refusedLicenceStopsStartupAtTheLicenceDialogWhoseStoreButtonOpensTheStorePage() throws InterruptedException
    {
        int mark = EngineLog.mark();
        // The library's LicensingService binder answers this check so that the invalid-licence
        // dialog shows.
        MainActivity activity = start(new LicensingService().onBind(null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.Activation_GoogleLicenceInvalid), shadowOf(dialog).getTitle());
        String calls = EngineLog.since(mark).toString();
        assertTrue(calls.contains("FeralGameActivity.nativeGetBuildType()"));
        assertFalse(calls.contains("nativeStartupComplete"));
        // Start-up stopped at the licence: nativeStartupComplete never ran and five tasks remain.
        assertEquals(5, activity.startupTasks.size());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).peekNextStartedActivity();
        // Other activities may have been started first, so they are skipped until the ACTION_VIEW
        // one for the store page.
        while (!Intent.ACTION_VIEW.equals(store.getAction()))
        {
            shadowOf(activity).getNextStartedActivity();
            store = shadowOf(activity).peekNextStartedActivity();
        }
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertTrue(activity.isFinishing());

        // The checker's thread must end when the activity is destroyed; the five-second join gives
        // it time to do so.
        Thread thread = activity.driveServiceConnection.handler.getLooper().getThread();
        controller.destroy();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void noLicensingServiceShowsTheRetryDialogWhoseQuitEndsTheGame()
    {
        MainActivity activity = start(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.Activation_GoogleLicenceValidationProblem), shadowOf(dialog).getTitle());
        assertEquals(5, activity.startupTasks.size());

        // Email support reports startupState(3) to the engine and leaves the game running.
        int mark = EngineLog.mark();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("FeralGameActivity.nativeStartupState(3, null)"), EngineLog.since(mark));
        // The neutral button closes the dialog, so it is shown again before Quit is pressed.
        assertFalse(dialog.isShowing() || activity.isFinishing());
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void retryButtonRestartsTheGame()
    {
        MainActivity activity = start(null);
        // The positive button calls System.exit(0), which ExitTrap catches and returns as the
        // status.
        assertEquals(0, ExitTrap.exitStatusOf(() ->
        {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }));
        assertTrue(activity.isFinishing());
    }

    // A licensing service that answers every check with the code, in a well-formed but unsigned answer.
    private static IBinder answering(int code)
    {
        return new ILicensingService.Stub()
        {
            @Override
            public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException
            {
                // The nonce and package name echo the request, so they agree with the check that
                // was asked.
                listener.verifyLicense(code, code + "|" + nonce + "|" + packageName + "|1|user|" + System.currentTimeMillis(), "c2lnbmF0dXJl");
            }
        };
    }

    @Test
    public void unverifiableLicensedAnswerAndServiceErrorsAreRefused()
    {
        MainActivity activity = start(answering(0));
        assertEquals(activity.getString(R.string.Activation_GoogleLicenceInvalid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(5, activity.startupTasks.size());
        // The unverified answer is not stored as 21047, the code under which a cached answer
        // grants access.
        assertNotEquals(21047, activity.driveServiceConnection.policy.lastResponse);

        // applicationError: not market managed (3) shows the invalid dialog, any other error the retry dialog.
        activity = start(answering(3));
        assertEquals(activity.getString(R.string.Activation_GoogleLicenceInvalid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        activity = start(answering(0x102));
        assertEquals(activity.getString(R.string.Activation_GoogleLicenceValidationProblem), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(5, activity.startupTasks.size());
    }

    @Test
    public void unansweredCheckTimesOutAsRetryAndIsReleased()
    {
        MainActivity activity = start(new ILicensingService.Stub()
        {
            @Override
            public void checkLicense(long nonce, String packageName, ILicenseResultListener listener)
            {
                // Never answers
            }
        });
        FeralLicenseChecker checker = activity.driveServiceConnection;
        // The check is sent and left waiting, with no dialog yet.
        assertEquals(1, checker.checksInProgress.size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        int mark = EngineLog.mark();
        // Eleven seconds on the checker's looper run out its wait; settle then lets the main
        // looper show the result.
        shadowOf(checker.handler.getLooper()).idleFor(Duration.ofSeconds(11));
        settle(activity);
        // The timeout is reported to the engine and counted as one retry, the pending check is
        // dropped, and the service is released.
        assertTrue(EngineLog.since(mark).contains("FeralGameActivity.nativeStartupState(4874, null)"));
        assertEquals(activity.getString(R.string.Activation_GoogleLicenceValidationProblem),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(1, checker.policy.retryCount);
        assertTrue(checker.checksInProgress.isEmpty());
        assertNull(checker.service);
    }

    @Test
    public void cachedLicensedAnswerLetsStartupGoOnOnce()
    {
        Context context = RuntimeEnvironment.getApplication();
        // Stores a 21047 answer valid until FUTURE in the application's preferences before the
        // game starts.
        new ServerPolicy(context, obfuscator(context)).processServerResponse(21047, ResponseData.parse("0|1|p|1|u|1:VT=" + FUTURE));
        MainActivity activity = start(null, true);
        // The retry answer of the unreachable service is allowed too (still valid), without a second advance.
        assertEquals(4, activity.startupTasks.size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The unreachable service's answer leaves 2584 as the last response.
        assertEquals(2584, activity.driveServiceConnection.policy.lastResponse);
    }

    @Test
    public void policyRulesForRetriesValidityAndItsObfuscatedStore()
    {
        Context context = RuntimeEnvironment.getApplication();
        ServerPolicy policy = new ServerPolicy(context, obfuscator(context));
        // A new policy here starts at 2584, and one more 2584 answer still denies access.
        assertEquals(2584, policy.lastResponse);
        policy.processServerResponse(2584, null);
        assertFalse(policy.allowAccess());

        // 21047 with a VT a second in the past denies access. It resets retryCount to 0, and GR
        // sets the retries allowed to 2.
        policy.processServerResponse(21047, ResponseData.parse("0|1|p|1|u|1:VT=" + (System.currentTimeMillis() - 1000) + "&GR=2"));
        assertFalse(policy.allowAccess());
        assertEquals(0, policy.retryCount);
        // With GR=2, two 2584 answers in a row still allow access and a third does not.
        policy.processServerResponse(2584, null);
        policy.processServerResponse(2584, null);
        assertTrue(policy.allowAccess());
        policy.processServerResponse(2584, null);
        assertFalse(policy.allowAccess());

        policy.processServerResponse(21047, ResponseData.parse("0|1|p|1|u|1:VT=" + FUTURE));
        assertTrue(policy.allowAccess());
        // A second policy on the same preferences reads back the code, FUTURE and 0 allowed
        // retries, since this answer gave no GR.
        ServerPolicy reread = new ServerPolicy(context, obfuscator(context));
        assertEquals(21047, reread.lastResponse);
        assertEquals(FUTURE, reread.validUntil);
        assertEquals(0, reread.maxRetries);
        assertFalse(policy.preferences.getAll().containsValue("21047"));
        assertNotEquals(21047, new ServerPolicy(context, new AESObfuscator(FeralGameActivity.encodedData, "other", "android_id")).lastResponse);

        // 8119 denies access and sets validUntil back to 0.
        policy.processServerResponse(8119, null);
        assertFalse(policy.allowAccess());
        assertEquals(0, policy.validUntil);
    }
}
