/*
 * Runs the whole start-up once, checking each stage along the way. It first writes the asset pack
 * folders, binds the licensing service and installs the keystore. Only then is the activity built,
 * because its creation depends on all three. After checking the splash, data verification and a
 * cipher round trip, it makes the engine's opening call with every flag false and runs the
 * loopers. It then expects the licence-invalid alert and no start-up completion. show prints each
 * fragment's texts and any visible dialog to stderr at both points.
 */
package com.belrebex.railroads_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.licensing.LicensingService;
import com.belrebex.framework.EngineLog;
import com.belrebex.framework.fragments.SplashFragment;

import keystore.AndroidKeyStoreStandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: MainActivity runs under Robolectric with the engine stand-in loaded, through onCreate,
 * onStart, onResume and the splash, with its asset packs installed and the keystore stand-in as the
 * platform's keystore; then the engine's opening call, onStartupDialog, runs the start-up
 * steps in their order until the licence check, which the licence server stand-in refuses.
 * It prints what the screen shows; the engine stand-in prints each native call.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void gameStartsAndStopsAtTheLicenceCheck() throws Exception
    {
        // The game's asset packs are installed with it, as install-time packs are.
        Application app = RuntimeEnvironment.getApplication();
        // For each pack name, creates filesDir/assetpacks/<pack>/<pack>.manifest containing the
        // name's bytes. A pack "base" gives assetpacks/base/base.manifest holding "base".
        // isDataFilesVerified then has to accept these files.
        for (String pack : app.getResources().getStringArray(R.array.feral_asset_packs))
        {
            File folder = new File(app.getFilesDir(), "assetpacks/" + pack);
            folder.mkdirs();
            Files.write(new File(folder, pack + ".manifest").toPath(), pack.getBytes());
        }
        // Binding to this component returns the licensing service's binder, so the licence check
        // is answered in-process.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "LicensingService"), new LicensingService().onBind(null));
        // The platform's keystore, which Robolectric lacks, for the engine's cipher calls.
        AndroidKeyStoreStandIn.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(activity.loadingScreen instanceof SplashFragment);
        assertTrue(activity.isDataFilesVerified());
        show("after onCreate, onStart, onResume and onAttachedToWindow", activity);
        // Encrypts under the "save" name and decrypts it back, proving the round trip restores the
        // bytes.
        String sealed = activity.getCipher().encryptBase64("save", "hello".getBytes());
        assertEquals("hello", new String(activity.getCipher().decryptBase64("save", sealed)));

        // The engine's opening call queues the start-up steps and runs the first ones.
        int mark = EngineLog.mark();
        activity.onStartupDialog(false, false, false, false, false);
        idle();
        // The Drive connection exists only on some paths. When it does, its handler's looper is
        // idled too, and the main looper once more for anything it posts back.
        if (activity.driveServiceConnection != null)
            shadowOf(activity.driveServiceConnection.handler.getLooper()).idle();
        idle();
        show("after the engine's onStartupDialog", activity);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.Activation_GoogleLicenceInvalid), shadowOf(dialog).getTitle());
        assertFalse(activity.startupComplete);
        // Step 19 moved on to step 20, which asked the engine for its build type; nothing completed start-up.
        assertTrue(EngineLog.since(mark).contains("FeralGameActivity.nativeGetBuildType()"));
        // Each call is used as the failure message, so a failing run names the offending call.
        for (String call : EngineLog.since(mark))
            assertFalse(call, call.startsWith("FeralGameActivity.nativeStartupComplete"));
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(String when, MainActivity activity)
    {
        StringBuilder out = new StringBuilder("screen, " + when + ":\n");
        for (Fragment fragment : activity.getFragmentManager().getFragments())
            out.append("  fragment ").append(fragment.getClass().getSimpleName()).append(texts(fragment.getView())).append('\n');
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog still showing is printed, and only its visible buttons are listed.
        if (dialog != null && dialog.isShowing())
        {
            out.append("  dialog \"").append(shadowOf(dialog).getTitle()).append("\": ").append(shadowOf(dialog).getMessage());
            for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL})
                if (dialog.getButton(button) != null && dialog.getButton(button).getVisibility() == View.VISIBLE)
                    out.append(" [").append(dialog.getButton(button).getText()).append(']');
            out.append('\n');
        }
        System.err.print(out);
    }

    private static String texts(View view)
    {
        // A TextView's text is taken as is. Other views return their descendants' texts joined
        // together, and a null view, such as a fragment with no view, gives an empty string.
        if (view instanceof TextView)
            return " \"" + ((TextView) view).getText() + "\"";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
