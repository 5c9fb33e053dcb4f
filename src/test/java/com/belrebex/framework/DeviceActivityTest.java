/*
 * Starts MainActivity under Robolectric and drives its device and system hooks, checking both the
 * activity's state and the calls it logs to EngineLog. The hooks covered are audio outputs, input
 * devices, insets and cutouts, battery and network, locale, notifications, the cipher, sharing,
 * the offscreen web view, asset packs, OBB files and HTTP downloads. Each check takes an EngineLog
 * mark first and reads back only later entries, filtered by a regular expression in calls.
 * Asynchronous work is settled by await, which alternates idling the main looper with waiting on
 * TaskExecutor.sharedExecutor. tearDown restores the static playCoreEnabled flag and the asset
 * pack folder property, since both outlive a single test.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import com.belrebex.railroads_android.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The device and system jobs of issue 8, each tried through the started game. */
@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest
{
    /**
     * Kept so a test can pause, resume or deliver a new intent to the activity it started.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start()
    {
        // setup runs create, start and resume and makes the activity visible, so it is fully
        // started.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @After
    public void tearDown()
    {
        // The asset pack and OBB tests change these; both outlive one test, so they are put back
        // every time.
        FeralGameActivity.playCoreEnabled = true;
        System.clearProperty("playcore.assetpacks.dir");
    }

    /** Runs the main looper and the shared task thread until the condition holds (5 s at most). */
    static void await(BooleanSupplier condition) throws Exception
    {
        // Each round runs the main looper. If the shared executor exists, the round then waits up
        // to 5 s on an empty job submitted behind earlier work. A last idle after the loop runs
        // anything that work posted before the condition is asserted.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); ++i)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (TaskExecutor.sharedExecutor != null)
                TaskExecutor.sharedExecutor.submit(() -> { }).get(5, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** The engine calls logged since the mark whose text matches the pattern. */
    static List<String> calls(int mark, String pattern)
    {
        // The list from EngineLog.since is filtered in place with removeIf, keeping entries where
        // the pattern is found anywhere in the text. So Audio matches both the external-audio and
        // the audio-focus calls, and Input|Mouse matches either word.
        List<String> calls = EngineLog.since(mark);
        calls.removeIf(c -> !java.util.regex.Pattern.compile(pattern).matcher(c).find());
        return calls;
    }

    @Test
    public void audioDevicesFocusAndResumeCatchUp()
    {
        MainActivity activity = start();
        FeralAudioDeviceDetector detector = activity.getAudioDeviceDetector();
        AudioManager am = activity.getSystemService(AudioManager.class);
        int m = EngineLog.mark();
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        // The builder leaves the port without a role; 2 is AudioPort.ROLE_SINK.
        org.robolectric.util.ReflectionHelpers.setField(org.robolectric.util.ReflectionHelpers.getField(headset, "mPort"), "mRole", 2);
        // The added headset reaches the detector through its device callback once the looper runs,
        // and is logged as nativeExternalAudioChanges(1, 0, 0).
        shadowOf(am).addOutputDevice(headset, true);
        shadowOf(Looper.getMainLooper()).idle();

        // Changes while paused are missed by the callback and caught up on resume.
        controller.pause();
        shadowOf(am).removeOutputDevice(headset, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Still listed after the removal because the detector did not hear it while paused; resume
        // then reports (0, 0, 0).
        assertTrue(detector.outputDevices.contains(headset));
        controller.resume();

        // After the two device changes, a transient loss is reported as 0 and a new focus request
        // as 1.
        detector.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        detector.requestAudioFocus();
        assertEquals(Arrays.asList("FeralGameActivity.nativeExternalAudioChanges(1, 0, 0)", "FeralGameActivity.nativeExternalAudioChanges(0, 0, 0)",
            "FeralGameActivity.nativeAudiofocusChanges(0)", "FeralGameActivity.nativeAudiofocusChanges(1)"), calls(m, "Audio"));
    }

    /** A Bluetooth output present at start is the first snapshot, flagged as Bluetooth. */
    @Test
    public void bluetoothOutputAtStartIsTheFirstSnapshot()
    {
        AudioDeviceInfo a2dp = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
        org.robolectric.util.ReflectionHelpers.setField(org.robolectric.util.ReflectionHelpers.getField(a2dp, "mPort"), "mRole", 2);
        // Created but not yet started, so the device is present before start and resume; the
        // detector's first look is logged with nativeExternalAudioInitial rather than as a change.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        shadowOf(controller.get().getSystemService(AudioManager.class)).addOutputDevice(a2dp, false);
        int m = EngineLog.mark();
        assertTrue(controller.start().resume().get().getAudioDeviceDetector().outputDevices.contains(a2dp));
        assertEquals(Arrays.asList("FeralGameActivity.nativeExternalAudioInitial(1, 1, 0)"), calls(m, "ExternalAudio"));
    }

    /** A gamepad's vibrator takes the rumble while it is connected; a mouse comes and goes. */
    @Test
    public void gamepadTakesTheRumbleAndMouseComesAndGoes() throws Exception
    {
        MainActivity activity = start();
        InputManager im = activity.getSystemService(InputManager.class);
        // Vendor id 0x45e is logged in decimal, as 1118.
        InputDevice pad = InputDeviceBuilder.newBuilder().setId(8).setName("Pad").setVendorId(0x45e).setProductId(2).setHasVibrator(true)
            .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        InputDevice mouse = InputDeviceBuilder.newBuilder().setId(9).setName("Mouse").setVendorId(0x45e).setProductId(3)
            .setSources(InputDevice.SOURCE_MOUSE).build();
        shadowOf(im).addInputDevice(pad);
        shadowOf(im).addInputDevice(mouse);
        FeralInputDeviceDetector detector = activity.getInputDeviceDetector();
        int m = EngineLog.mark();
        // Tracking is turned on after both devices exist, so the pad, the mouse's connect call and
        // the mouse are all reported: the three entries awaited.
        detector.setTrackingEnable(true);
        await(() -> calls(m, "Input|Mouse").size() == 3);
        // While the pad is connected, the shared FeralVibration uses its vibrator, reached through
        // hapticController.activeDevice.
        assertTrue(FeralVibration.instance.vibrator == activity.hapticController.activeDevice.vibrator);

        detector.onInputDeviceRemoved(9);
        detector.onInputDeviceRemoved(8);
        // Each unplugged device is reported removed, the mouse after its own call.
        assertEquals(Arrays.asList("FeralInputDeviceDetector.nativeInputDeviceAdded(8, \"g\", \"Pad\", 1118, 2, 0, [])", "FeralGameActivity.nativeOnMouseConnected()",
            "FeralInputDeviceDetector.nativeInputDeviceAdded(9, \"m\", \"Mouse\", 1118, 3, 0, null)", "FeralGameActivity.nativeOnMouseDisconnected()",
            "FeralInputDeviceDetector.nativeInputDeviceRemoved(9)", "FeralInputDeviceDetector.nativeInputDeviceRemoved(8)"), calls(m, "Input|Mouse"));
        // With the pad gone, vibration falls back to the system Vibrator service.
        assertTrue(FeralVibration.instance.vibrator == activity.getSystemService(android.os.Vibrator.class));
    }

    @Test
    public void inputDevicesTrackedUntilTouchControlsForced() throws Exception
    {
        MainActivity activity = start();
        // KEYBOARD_TYPE_ALPHABETIC has the value 2, which appears as the sixth argument of the
        // added call.
        InputDevice keyboard = InputDeviceBuilder.newBuilder().setId(7).setName("Keyboard").setVendorId(0x45e).setProductId(1)
            .setSources(InputDevice.SOURCE_KEYBOARD).setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).build();
        shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(keyboard);
        FeralInputDeviceDetector detector = activity.getInputDeviceDetector();
        int m = EngineLog.mark();
        detector.setTrackingEnable(true);
        await(() -> calls(m, "Input").size() == 1);

        // Forcing touch controls turns tracking off once the looper runs, and reports the keyboard
        // disconnected and removed.
        activity.forceTouchControls(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(detector.trackingEnabled);
        assertEquals(Arrays.asList("FeralGameActivity.nativeOnKeyboardConnected()", "FeralInputDeviceDetector.nativeInputDeviceAdded(7, \"k\", \"Keyboard\", 1118, 1, 2, null)",
            "FeralGameActivity.nativeOnKeyboardDisconnected()", "FeralInputDeviceDetector.nativeInputDeviceRemoved(7)"), calls(m, "Input|Keyboard"));
    }

    @Test
    public void phoneWindowIsNoTabletAndCutoutModeFollowsPreference()
    {
        MainActivity activity = start();
        // The app has the whole display: no on-screen navigation bar takes space.
        assertTrue(activity.hasHardNavigationBar());
        // On the default phone display this is not a tablet, and getBounds().x matches the
        // window's current width.
        activity.findMachineType();
        assertFalse(activity.isMachineTablet());
        assertEquals(activity.getWindowManager().getCurrentWindowMetrics().getBounds().width(), activity.getBounds().x);

        // The cutout mode is applied through the main looper, so it is idled before each check.
        activity.setRenderUnderNotch(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        activity.setRenderUnderNotch(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    /** Insets with a cutout reach the engine's cutout call; focus hides the bars, swiped back in. */
    @Test
    public void cutoutInsetsReachTheEngineAndFocusHidesTheBars()
    {
        MainActivity activity = start();
        android.view.View decor = activity.getWindow().getDecorView();
        // A 40-pixel top safe inset, with a bounding rectangle from 100,0 to 180,40 on the top
        // side.
        android.view.DisplayCutout cutout = new android.view.DisplayCutout(android.graphics.Insets.of(0, 40, 0, 0), null, new android.graphics.Rect(100, 0, 180, 40), null, null);
        int m = EngineLog.mark();
        decor.dispatchApplyWindowInsets(new android.view.WindowInsets.Builder().setDisplayCutout(cutout).build());
        // Each rotation maps the rectangle with width W = 320 and height H = 470. A quarter turn
        // gives [top, W - right, bottom, W - left] = [0, 140, 40, 220], and a half turn gives [W -
        // right, H - bottom, W - left, H - top] = [140, 430, 220, 470]. Three quarters gives [H -
        // bottom, left, H - top, right] = [430, 100, 470, 180].
        shadowOf(Looper.getMainLooper()).idle();
        // The 320x470 portrait display's top notch, as seen in each of the four rotations.
        assertEquals(Arrays.asList("FeralDisplayCutoutWatcher.nativeSetCutouts(0, [100, 0, 180, 40], [0, 140, 40, 220], [140, 430, 220, 470], [430, 100, 470, 180])"),
            calls(m, "Cutouts"));
        // navigationBars() is the bit 2; before focus it is still among the requested visible
        // types, which are read by reflection.
        assertEquals(2, android.view.WindowInsets.Type.navigationBars() & (int) org.robolectric.util.ReflectionHelpers.callInstanceMethod(activity.getWindow().getInsetsController(), "getRequestedVisibleTypes"));

        // Gaining focus hides the navigation bar, clearing that bit, and lets a swipe bring the
        // bars back for a while.
        activity.onWindowFocusChanged(true);
        assertEquals(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, activity.getWindow().getInsetsController().getSystemBarsBehavior());
        assertEquals(0, android.view.WindowInsets.Type.navigationBars() & (int) org.robolectric.util.ReflectionHelpers.callInstanceMethod(activity.getWindow().getInsetsController(), "getRequestedVisibleTypes"));

        // The bar watcher's listener (the cutout watcher takes the decor view's one slot at start) reports shown bars as 1.
        new SystemUiVisibilityWatcher(activity);
        m = EngineLog.mark();
        // Insets that mark the given types visible reach the bar watcher's listener, which logs 1.
        decor.dispatchApplyWindowInsets(new android.view.WindowInsets.Builder().setVisible(519, true).build());
        assertEquals(Arrays.asList("FeralGameActivity.nativeSystemUiVisibilityChange(1)"), calls(m, "SystemUi"));
    }

    /** The data of the intent that starts the game, and of a later one, reach the engine. */
    @Test
    public void intentDataReachesTheEngine()
    {
        int m = EngineLog.mark();
        // The launch intent's data is forwarded during setup, and the later intent's data when it
        // is delivered, in that order, each as its URI text.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("game://start"))).setup();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("game://next")));
        assertEquals(Arrays.asList("FeralGameActivity.nativeSetIntentData(\"game://start\")", "FeralGameActivity.nativeSetIntentData(\"game://next\")"),
            calls(m, "IntentData"));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void tallWindowIsTablet()
    {
        // An 800 by 1280 dp window is classed as a tablet, unlike the default phone window.
        assertTrue(start().isMachineTablet());
    }

    @Test
    public void batteryNetworkAndIdentity()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Sent as sticky before start, so the receiver the activity registers gets this status at
        // once: a full battery counts as charging, at 45 of 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        MainActivity activity = start();
        FeralGameActivity.BatteryStatus status = activity.getBatteryStatus();
        assertTrue(status.mIsCharging);
        assertEquals(45, status.mLevel);
        assertEquals(100, status.mMax);
        // A later broadcast reaches the registered receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.getBatteryStatus().mIsCharging);
        // Turning power save on and announcing it sets mLowPowerMode.
        shadowOf(activity.getSystemService(android.os.PowerManager.class)).setIsPowerSaveMode(true);
        app.sendBroadcast(new Intent(android.os.PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getBatteryStatus().mLowPowerMode);
        shadowOf(activity.getSystemService(android.telephony.TelephonyManager.class)).setNetworkOperatorName("Carrier");
        assertEquals("Carrier", activity.getNetworkOperatorName());
        // Running-state warnings reach the engine; background levels don't.
        int m = EngineLog.mark();
        activity.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        activity.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // Moderate and critical each log one nativeLowMemory, and UI_HIDDEN logs none.
        assertEquals(Arrays.asList("FeralGameActivity.nativeLowMemory()", "FeralGameActivity.nativeLowMemory()"), calls(m, "LowMemory"));

        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The active network is cellular with internet access: getNetworkType returns 1, and the
        // not-metered capability is absent.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        assertEquals(1, activity.getNetworkType());
        assertTrue(activity.hasNetworkCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        assertFalse(activity.hasNetworkCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
        // getAndroidID matches the ANDROID_ID secure setting.
        assertEquals(activity.getAndroidID(), android.provider.Settings.Secure.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
        // The priority is named by the name of its Process constant and applied to the calling
        // thread.
        FeralGameActivity.setCurrentThreadPriority("THREAD_PRIORITY_URGENT_AUDIO");
        assertEquals(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO, android.os.Process.getThreadPriority(android.os.Process.myTid()));
    }

    @Test
    public void preferencesAndStoredLocale()
    {
        Context app = RuntimeEnvironment.getApplication();
        // A locale stored under _locale before start overrides the device language at start-up,
        // giving German here.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("_locale", "de_DE").commit();
        MainActivity activity = start();
        assertEquals("de", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());

        activity.addAndroidPreference("k", "first");
        // A second add for an existing key keeps the first value.
        activity.addAndroidPreference("k", "second");
        assertEquals("first", activity.getAndroidPreference("k"));
        // A null locale clears the stored choice.
        activity.setCurrentLocale(null);
        assertEquals("", activity.getAndroidPreference("_locale"));
    }

    /** With no stored choice, the device's language picks the listed locale of that language. */
    @Test
    @Config(qualifiers = "fr-rCA")
    public void deviceLanguageFallsBackToTheListedLocale()
    {
        assertEquals(java.util.Locale.FRANCE, start().getResources().getConfiguration().getLocales().get(0));
    }

    /** The game relaunches itself and the process exits. */
    @Test
    public void restartRelaunchesAndExits()
    {
        MainActivity activity = start();
        // ExitTrap runs restartApp and returns the status it exits with, 0; the activity finishes,
        // and the relaunch intent targets its own package.
        assertEquals(0, ExitTrap.exitStatusOf(activity::restartApp));
        assertTrue(activity.isFinishing());
        assertEquals(activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void notificationsNeedPermission()
    {
        MainActivity activity = start();
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // Start-up creates three notification channels.
        assertEquals(3, nm.getNotificationChannels().size());
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Without POST_NOTIFICATIONS nothing is posted; once the permission is granted, id 5 is
        // posted on the general channel.
        activity.sendNotification("Title", "Body", 5);
        assertEquals(0, shadowOf(nm).size());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.sendNotification("Title", "Body", 5);
        assertEquals(1, shadowOf(nm).size());
        assertEquals("general", shadowOf(nm).getNotification(5).getChannelId());
    }

    @Test
    public void cipherRoundTripThroughTheKeystore()
    {
        // Installed before the activity starts and its cipher is fetched.
        keystore.AndroidKeyStoreStandIn.install();
        FeralCipher cipher = start().getCipher();
        // The alias names the key, and a sealed text decrypts back under the same alias.
        String sealed = cipher.encryptBase64("save", "secret".getBytes());
        assertNotNull(sealed);
        assertEquals("secret", new String(cipher.decryptBase64("save", sealed)));
        // A damaged text or a missing input fails with null; the alias's key and its other values stay.
        assertNull(cipher.decryptBase64("save", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"));
        assertNull(cipher.encryptBase64("save", null));
        assertEquals("secret", new String(cipher.decryptBase64("save", sealed)));
        assertEquals("kAFQmDzST7DWlj99KOF/cg", cipher.hashMD5("abc".getBytes()));
    }

    @Test
    public void sharingGoesThroughTheFileProvider() throws Exception
    {
        MainActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        // Drains every request start-up already made, so later checks see only the ones made here.
        while (shadow.getNextStartedActivityForResult() != null)
            ; // the start-up requests
        int m = EngineLog.mark();
        File missing = new File(activity.getCacheDir(), "nothing.txt");
        // A path to a file that does not exist starts nothing.
        activity.doShareContentIntent("text/plain", missing.getPath(), null);
        assertNull(shadow.getNextStartedActivityForResult());

        // Bytes are shared as a stream URI under the FileProvider authority; the started intent
        // carries the share intent in EXTRA_INTENT and uses request code 1004.
        activity.doShareContentIntent("text/plain", null, "hello".getBytes());
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(1004, started.requestCode);
        Intent shared = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        android.net.Uri uri = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.belrebex.railroads_android.FileProvider", uri.getAuthority());
        // A second share waits for the result of the first.
        activity.doShareTextIntent("again");
        assertNull(shadow.getNextStartedActivityForResult());
        // Delivering the first result lets the next share start.
        shadow.receiveResult(started.intent, android.app.Activity.RESULT_OK, null);
        activity.doShareTextIntent("again");
        started = shadow.getNextStartedActivityForResult();
        assertEquals(1004, started.requestCode);
        shadow.receiveResult(started.intent, android.app.Activity.RESULT_OK, null);

        File attachment = File.createTempFile("log", ".txt");
        Files.write(attachment.toPath(), "log".getBytes());
        // A readable path is shared as a copy.
        activity.doShareContentIntent("text/plain", attachment.getPath(), null);
        assertEquals(1004, shadow.getNextStartedActivityForResult().requestCode);
        // The copy lands in CacheFileProvider's folder for index 1, under the file's own name.
        assertTrue(new File(CacheFileProvider.cacheDirFor(activity, 1), attachment.getName()).exists());
        // An email starts with request code 1003 and one attachment, copied into the index-0
        // folder under the given name log.txt.
        activity.doEmailIntent("a@b.c", "s", "b", new String[] { attachment.getPath() }, new String[] { "log.txt" });
        started = shadow.getNextStartedActivityForResult();
        assertEquals(1003, started.requestCode);
        assertEquals(1, started.intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertTrue(new File(CacheFileProvider.cacheDirFor(activity, 0), "log.txt").exists());
        // A second email is refused while the first awaits its result, and starts once that result
        // arrives.
        activity.doEmailIntent("a@b.c", "s", "b", null, null);
        assertNull(shadow.getNextStartedActivityForResult());
        shadow.receiveResult(started.intent, android.app.Activity.RESULT_OK, null);
        activity.doEmailIntent("a@b.c", "s", "b", null, null);
        assertEquals(1003, shadow.getNextStartedActivityForResult().requestCode);
        // Completion calls come only from delivered results. That means the two answered shares
        // and the first email, not the unanswered second email. The pattern matches both call
        // names as logged.
        assertEquals(Arrays.asList("FeralGameActivity.nativeShareContentComplate()", "FeralGameActivity.nativeShareContentComplate()",
            "FeralGameActivity.nativeSendEmailComplete()"), calls(m, "Complate|Complete"));
        // With activity checking on, starting an intent that no activity resolves fails, and
        // doViewIntent returns false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(activity.doViewIntent("nothing-handles-this:x"));
    }

    @Test
    public void offscreenWebViewLoadsAndResizes()
    {
        MainActivity activity = start();
        // Creation runs through the main looper, so the looper is idled before the view exists.
        activity.startOffscreenWebView();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.offscreenWebView);
        activity.loadOffscreenURL("file:///android_asset/page.html");
        activity.resizeOffscreenWebView(64, 32);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/page.html", shadowOf(activity.offscreenWebView).getLastLoadedUrl());
        // The width is read after the resize posted above has run.
        assertEquals(64, activity.offscreenWebView.width);
        activity.postOffscreenMessage("hello");
        activity.triggerOffscreenCapture(7);
        shadowOf(Looper.getMainLooper()).idle();
        int m = EngineLog.mark();
        // The platform's visual-state answer, as the web view gives it: the drawn page reaches the engine.
        new WebViewSnapshotCallback(activity.offscreenWebView, 7).onComplete(0);
        // The JavaScript interface registered under feral turns each bridge call into the matching
        // native call with the same arguments.
        FeralOffscreenWebView.WebViewInterface bridge = (FeralOffscreenWebView.WebViewInterface) shadowOf(activity.offscreenWebView).getJavascriptInterface("feral");
        bridge.registerProperty("p", "{}", "x");
        assertEquals("{}", bridge.getPropertyValue("{}", "p"));
        bridge.setPropertyValue("{}", "p", "y");
        bridge.resetPropertyList();
        assertEquals(Arrays.asList("FeralOffscreenWebView.onCaptureDraw(object, 7)", "FeralOffscreenWebView.nativeRegisterProperty(\"p\", \"{}\", \"x\")",
            "FeralOffscreenWebView.nativeGetPropertyValue(\"{}\", \"p\")", "FeralOffscreenWebView.nativeSetPropertyValue(\"{}\", \"p\", \"y\")",
            "FeralOffscreenWebView.nativeResetPropertyList()"), calls(m, "WebView"));
        // Destroying is posted as well; after idling, the field is null.
        activity.destroyOffscreenWebView();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.offscreenWebView);
    }

    @Test
    public void assetPackIsDownloadedFromTheFolderAndLoaded() throws Exception
    {
        // A data_core folder with a 100-byte manifest, placed in the temporary folder that
        // playcore.assetpacks.dir names, is what start-up fetches.
        File source = Files.createTempDirectory("packs").toFile();
        File pack = new File(source, "data_core");
        pack.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pack, "data_core.manifest")))
        {
            out.write(new byte[100]);
        }
        System.setProperty("playcore.assetpacks.dir", source.getPath());
        FeralGameActivity.playCoreEnabled = true;
        int m = EngineLog.mark();
        MainActivity activity = start();
        FeralAssetPacksHandler handler = activity.getAssetPacksHandler();
        // Start-up fetches and verifies the pack; the await waits for both and for the one
        // completion call.
        await(() -> activity.isDataFilesVerified() && calls(m, "Completed").size() == 1);
        // An installed pack loads at once from its location.
        handler.loadedNames.clear();
        // Clearing loadedNames lets loadBundle load data_core again, which adds a second
        // nativeLoadAssetPackData.
        assertTrue(handler.loadBundle("data_core"));
        await(() -> calls(m, "PackData").size() == 2);
        // The expected list is the names call, then the seven calls of packCalls for 100 bytes,
        // then a copy of its second-to-last entry, the load call, from the second load: nine
        // entries.
        List<String> expected = packCalls(activity, 100);
        expected.add(0, PACK_NAMES);
        expected.add(expected.get(expected.size() - 2));
        assertEquals(expected, calls(m, "AssetPacksHandler"));
    }

    @Test
    public void missingPackShowsFailureDialogAndWatchdogRenewsIt() throws Exception
    {
        System.setProperty("playcore.assetpacks.dir", Files.createTempDirectory("empty").toString());
        FeralGameActivity.playCoreEnabled = true;
        int m = EngineLog.mark();
        MainActivity activity = start();
        FeralAssetPacksHandler handler = activity.getAssetPacksHandler();
        // An empty pack folder makes data_core unavailable: the names call, one progress call
        // ending in -2, and the failure dialog.
        await(() -> handler.downloadFailedDialog != null && calls(m, "AssetPacksHandler").size() == 2);
        // The pack is unavailable (failed, error -2).
        assertEquals(Arrays.asList(PACK_NAMES, "FeralAssetPacksHandler.nativeLoadAssetProgress(\"data_core\", 5, 0, 0, 0, -2)"), calls(m, "AssetPacksHandler"));
        Object first = handler.downloadFailedDialog;
        assertFalse(activity.isDataFilesVerified());
        // No progress for 20 s: the watchdog replaces the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21));
        assertNotNull(handler.downloadFailedDialog);
        // A new dialog object replaces the first.
        assertTrue(first != handler.downloadFailedDialog);

        // The pack appears; Retry fetches it again, with its progress kept for the engine.
        File pack = new File(System.getProperty("playcore.assetpacks.dir"), "data_core");
        pack.mkdirs();
        Files.write(new File(pack, "data_core.manifest").toPath(), new byte[300]);
        int retry = EngineLog.mark();
        // finish(1, 1) answers the dialog. The calls after the retry mark match a 300-byte
        // download without a new names call, and downloadedSizes keeps 300 at data_core's index.
        handler.downloadFailedDialog.finish(1, 1);
        await(() -> activity.isDataFilesVerified() && calls(retry, "Completed").size() == 1);
        assertEquals(packCalls(activity, 300), calls(retry, "AssetPacksHandler"));
        assertEquals(300L, (long) handler.downloadedSizes.get(handler.resourceNames.indexOf("data_core")));
    }

    /**
     * The first call at start-up, listing the four packs by name.
     */
    static final String PACK_NAMES = "FeralAssetPacksHandler.nativeAvailableAssets([\"data_core\", \"data_support1\", \"data_support2\", \"data_support3\"])";

    /** The engine calls of a data_core download of the given size: each state (pending to completed), the load, the end. */
    static List<String> packCalls(MainActivity activity, long size)
    {
        // For size 100 the progress calls run (1, 0, 100, 0, 0), (2, 0, 100, 0, 0), (2, 100, 100,
        // 0, 0), (3, 100, 100, 0, 0) and (4, 100, 100, 1, 0). Then comes the load call naming the
        // manifest under filesDir/assetpacks/data_core, and then the completion call.
        List<String> calls = new java.util.ArrayList<String>();
        for (String state : new String[] { "1, 0", "2, 0", "2, " + size, "3, " + size, "4, " + size })
            calls.add("FeralAssetPacksHandler.nativeLoadAssetProgress(\"data_core\", " + state + ", " + size + (state.startsWith("4") ? ", 1, 0)" : ", 0, 0)"));
        calls.add("FeralAssetPacksHandler.nativeLoadAssetPackData(\"data_core\", 0, null, \"" + new File(activity.getFilesDir(), "assetpacks/data_core/data_core.manifest")
            + "\", 0, 0, 0, " + size + ")");
        calls.add("FeralAssetPacksHandler.nativeProgressAssetCompleted(\"data_core\")");
        return calls;
    }

    @Test
    public void obbFileInTheObbFolderVerifiesData() throws Exception
    {
        // Adds an external storage folder so getObbDir has somewhere to point.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("ext");
        Context app = RuntimeEnvironment.getApplication();
        Files.deleteIfExists(new File(app.getObbDir(), "game_core.obb").toPath());
        // Without game_core.obb the data stays unverified, and an empty file of that name is
        // enough to verify it.
        assertFalse(startWithObb().isDataFilesVerified());
        app.getObbDir().mkdirs();
        new FileOutputStream(new File(app.getObbDir(), "game_core.obb")).close();
        assertTrue(startWithObb().isDataFilesVerified());
    }

    /** An OBB file that cannot be read asks for the read permission; the answer checks again. */
    @Test
    public void unreadableObbAsksForReadPermission() throws Exception
    {
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("ext");
        Context app = RuntimeEnvironment.getApplication();
        app.getObbDir().mkdirs();
        Files.deleteIfExists(new File(app.getObbDir(), "game_core.obb").toPath());
        // A dangling link is listed but cannot be read, even by root.
        Files.createSymbolicLink(new File(app.getObbDir(), "game_core.obb").toPath(), new File(app.getObbDir(), "gone").toPath());
        MainActivity activity = startWithObb();
        shadowOf(Looper.getMainLooper()).idle();
        com.belrebex.framework.fragments.FeralCommonDialog dialog = null;
        // Picks the dialog whose listener is a DialogResultHandler; its title is the
        // data-permission header.
        for (Object d : com.belrebex.framework.fragments.CommonDialogBase.instances.values())
            if (((com.belrebex.framework.fragments.FeralCommonDialog) d).listener instanceof DialogResultHandler)
                dialog = (com.belrebex.framework.fragments.FeralCommonDialog) d;
        assertEquals(activity.getString(com.belrebex.railroads_android.R.string.GenericUI_RequestAndroidDataPermission_Header), dialog.title);
        // Answering it requests READ_EXTERNAL_STORAGE, and the data is still unverified.
        dialog.finish(1, 1);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(activity.isDataFilesVerified());
        Files.delete(new File(app.getObbDir(), "game_core.obb").toPath());
        new FileOutputStream(new File(app.getObbDir(), "game_core.obb")).close();
        // The link has been replaced by a readable empty file; even a denied answer (-1) checks
        // again, and the data now verifies.
        activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, new int[] { -1 });
        assertTrue(activity.isDataFilesVerified());
    }

    private MainActivity startWithObb()
    {
        // Built without the lifecycle so that playCoreEnabled can be turned off before setup runs
        // start-up.
        controller = Robolectric.buildActivity(MainActivity.class);
        FeralGameActivity.playCoreEnabled = false;
        controller.setup();
        return controller.get();
    }

    @Test
    public void downloadKeepsTheEtagAndSkipsUnchangedFiles() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back below for the URL.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
        java.util.concurrent.atomic.AtomicBoolean drop = new java.util.concurrent.atomic.AtomicBoolean();
        server.createContext("/f", exchange ->
        {
            if (drop.get())
            {
                // A new body whose connection drops partway: closing it short closes the connection.
                exchange.sendResponseHeaders(200, 100);
                exchange.getResponseBody().write("partial".getBytes());
                exchange.close();
                return;
            }
            // When the request carries the v1 tag the answer is 304 with no body; otherwise it is
            // 200 with the content, and the tag is sent either way.
            boolean same = "\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"));
            exchange.getResponseHeaders().add("ETag", "\"v1\"");
            byte[] body = "content".getBytes();
            exchange.sendResponseHeaders(same ? 304 : 200, same ? -1 : body.length);
            if (!same)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            MainActivity activity = start();
            File target = new File(activity.getFilesDir(), "f.bin");
            String url = "http://localhost:" + server.getAddress().getPort() + "/f";
            activity.downloadFile(url, target.getPath());
            await(target::exists);
            // The tag is kept beside the file as .f.bin.etag.
            await(() -> new File(activity.getFilesDir(), ".f.bin.etag").exists());
            assertEquals("content", new String(Files.readAllBytes(target.toPath())));
            Files.write(target.toPath(), "local".getBytes());
            // The second request sends v1, gets 304 and leaves the changed local file alone; the
            // empty job on the shared executor waits for the download queued there.
            activity.downloadFile(url, target.getPath());
            TaskExecutor.sharedExecutor.submit(() -> { }).get(5, TimeUnit.SECONDS);
            assertEquals("local", new String(Files.readAllBytes(target.toPath())));
            // A download cut off partway is fetched whole by the next request.
            drop.set(true);
            activity.downloadFile(url, target.getPath());
            TaskExecutor.sharedExecutor.submit(() -> { }).get(5, TimeUnit.SECONDS);
            drop.set(false);
            // The server answers 304 whenever v1 is sent, so getting content back shows that the
            // cut-off download left no v1 tag for this request.
            activity.downloadFile(url, target.getPath());
            TaskExecutor.sharedExecutor.submit(() -> { }).get(5, TimeUnit.SECONDS);
            assertEquals("content", new String(Files.readAllBytes(target.toPath())));
        }
        finally
        {
            // Stopped with no delay, even when an assertion has failed.
            server.stop(0);
        }
    }
}
