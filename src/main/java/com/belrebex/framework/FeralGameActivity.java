/*
 * Runs the game's Android activity on top of an SDL activity and links platform events and
 * services to native code through static native methods. The lifecycle callbacks set up the
 * locale, vibration, input and audio device detection, Play services, billing and asset packs.
 * They also track started and resumed state, which decides whether work requested from native code
 * runs now or waits in deferredTasks until onResume drains it. Startup is a queue of runnables in
 * startupTasks that startNextStartupTask takes one at a time, held back by sign-in resolution and
 * ending in nativeStartupComplete. The cloud-drive calls block the calling thread until a Drive
 * continuation notifies a per-call lock.
 */
package com.belrebex.framework;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.FragmentManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.annotation.Keep;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.window.layout.WindowMetricsCalculator;

import com.belrebex.framework.fragments.BaseDialogFragment;
import com.belrebex.framework.fragments.ChoiceDialog;
import com.belrebex.framework.fragments.DialogFactory;
import com.belrebex.framework.fragments.DialogListener;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.framework.fragments.FeralOverlay;
import com.belrebex.framework.fragments.FragmentViewsTask;
import com.belrebex.framework.fragments.InputDialogHost;
import com.belrebex.framework.fragments.MouseCaptureFragment;
import com.belrebex.framework.fragments.OverlayListener;
import com.belrebex.framework.fragments.SettingsTabsFragment;
import com.belrebex.framework.fragments.SplashFragment;
import com.belrebex.framework.fragments.TextInputDialog;
import com.belrebex.framework.fragments.TextInputListener;
import com.belrebex.framework.sdl.FeralSDLActivity;
import com.belrebex.railroads_android.MainActivity;
import com.belrebex.railroads_android.R;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.annotation.KeepName;
import com.google.api.services.drive.model.About;

import appsupport.BigTextStyle;
import appsupport.NotificationBuilder;

import app.drive.DriveFolder;
import app.drive.DriveSession;
import app.drive.DriveTaskRunner;

import app.tasks.CloudContinuation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apkvision.railroads.Bridge;

/**
 * Abstract: a subclass supplies getGameName. ComponentCallbacks2 brings onTrimMemory,
 * DialogListener brings onDialogComplete, and the text-input and overlay interfaces let the
 * fragments call back into this activity.
 */
public abstract class FeralGameActivity extends 
    FeralSDLActivity        implements ComponentCallbacks2,
                                       DialogListener,
                                       TextInputListener,
                                       OverlayListener
{
    /**
     * Static switch read in onCreate: when true and no handler exists yet, asset packs listed in
     * feral_asset_packs are loaded; otherwise the OBB file check runs instead.
     */
    public static boolean playCoreEnabled;
    
    public static final byte[] encodedData = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    
    /**
     * Shared monitor that keeps nativeDialogComplete calls and dialogFocusCount updates from
     * interleaving across threads.
     */
    public static final Object dialogLock = new Object();
    
    public MouseCaptureFragment mouseOverlay;
    public FeralCloudDrive cloudDrive;
    public Intent batteryStatusIntent;
    public Intent powerSaveIntent;
    public Intent emailIntent;
    public Intent shareIntent;
    public GameActivityIntentReceiver batteryReceiver;
    public PowerSaveReceiver powerSaveReceiver;
    public Bitmap cursorBitmap;
    public Rect cursorRect;
    public boolean activityStarted;                 // Activity lifecycle: false = stopped, true = started
    public boolean signInRetried;
    public boolean startupCompletePending;
    public boolean startupComplete;
    public boolean awaitingSignIn;
    /**
     * Volatile because finishDriveBackup may read and clear it off the UI thread; when set,
     * finishing a backup also hides the progress dialog and advances the startup queue.
     */
    public volatile boolean driveBackupPending;
    public boolean signInResolved;
    /**
     * Zero means no clear is pending; requestClearUserDataFolder sets it only before startup
     * completes, a nonzero value adds the clear step to the startup queue, and
     * completeUserDataClear resets it to zero.
     */
    public int clearUserDataRequestId;
    public boolean drivePromptRequested;
    public boolean deviceLockEnabled;
    public boolean powerSaveMode;
    public boolean activityResumed;
    /**
     * Count of visible dialogs; native code is told only when it goes from 0 to 1 or from 1 to 0.
     */
    public int dialogFocusCount;
    /**
     * True when the real and usable display sizes match, as computed once in onCreate.
     */
    public boolean hardNavigationBar;
    /**
     * Set by findMachineType when the current window is taller than 480 dp.
     */
    public boolean machineTablet;
    /**
     * FIFO of work posted by runOnUiThreadOrQueue while not resumed; each entry keeps its ordered
     * flag so onResume can replay it the same way.
     */
    public ArrayDeque<DeferredRunnable> deferredTasks;
    public LocaleList textInputLocales;
    public FeralCipher cipher;
    public MigrationController migrationController;
    public SplashFragment loadingScreen;
    public FeralGooglePlayServices googlePlay;
    public FeralGoogleBillingServices billing;
    public FeralAssetPacksHandler assetPacks;
    public DialogFactory textInputFragment;
    public FeralCommonDialog progressDialog;
    public LicenseResultHandler overlayHelper;
    public FeralOverlay overlay;
    public FeralOffscreenWebView offscreenWebView;
    public FeralAudioDeviceDetector audioDeviceDetector;
    public FeralInputDeviceDetector inputDeviceDetector;
    public FeralVibration vibration;
    public VibrationHandler hapticController;
    public FeralLicenseChecker driveServiceConnection;
    /**
     * Filled by onStartupDialog; startNextStartupTask removes from the head, so tasks run in
     * insertion order, one per advance.
     */
    public final LinkedList<Runnable> startupTasks = new LinkedList<>();
    /**
     * Request codes not matched by the switch in onActivityResult are looked up here; a code
     * present as a key is not forwarded to the superclass.
     */
    public final HashMap<Integer, Object> activityResultHandlers = new HashMap<>();
    public List<String> assetPackList = new ArrayList<>();
    /**
     * Written only on API 30 and above, by setCursorClamp, before action 18 is scheduled.
     */
    public boolean cursorClamp = false;
    /**
     * At 1.0 createCursor returns bitmaps unchanged; any other value scales them on API 30 and
     * above.
     */
    public float cursorScale = 1.0f;
    
    public final void notifyOverlayUpdated(boolean overlayEnabled)
    {
        nativeOverlayUpdated(overlayEnabled);
    }
    
    @Keep
    public static boolean isPlayCoreEnabled()
    {
        return playCoreEnabled;
    }
    
    //_______________________________________________________________________________________________
    public abstract String getGameName();
    
    /**
     * Hook called once by getFeralOverlay right after a new overlay is built and its listener set;
     * the default does nothing.
     */
    public void onOverlayCreated() {}
    
    //_______________________________________________________________________________________________
    public final String getLocalizedString(int resourceID)
    {
        String localizedString = getResources().getString(resourceID);
        return replaceStrings(localizedString);
    }
    
    /**
     * Every preference in this class lives in the default shared preferences of the base context,
     * for example UseGoogleSignIn, UseDriveSaveSync, _locale and RenderUnderNotch.
     */
    public final SharedPreferences getPrefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    }
    
    /**
     * Bridge.localOnly overrides the preference; otherwise an unset preference counts as enabled.
     * onCreate writes false when the manifest has no Play games app id.
     */
    public final boolean isGoogleSignInEnabled()
    {   
        if(Bridge.localOnly())
            return false;
        return getPrefs().getBoolean("UseGoogleSignIn", true);
    }

    /**
     * Runs before onCreate and picks the locale from the _locale preference (written by
     * setCurrentLocale). When it is unset or empty, the device locale is matched against
     * feral_PreferenceLanguage_values: an exact language_country entry wins, then any entry with
     * the same language, then en_EN. The chosen configuration context is what the superclass
     * attaches, so all resources resolve in that locale.
     */
    @Override
    public final void attachBaseContext(Context base)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(base);
        
        String localePref = prefs.getString("_locale", null);
        Configuration config = base.getResources().getConfiguration();
        Locale locale = config.getLocales().get(0);
        
        //fallback locale detection
        if(localePref == null || localePref.isEmpty())
        {
            String lang = locale.getLanguage();
            String fullName = locale.getLanguage() + "_" + locale.getCountry();
            String deviceFallback = null;
            
            // Traditional-script Chinese maps to zh_TW whatever the country, so a zh_HK device
            // written in Hant script matches the zh_TW entry.
            if(lang.equals("zh") && locale.getScript().equals("Hant"))
                fullName = "zh_TW"; // Traditional Chinese
            
            for(String s : base.getResources().getStringArray(R.array.feral_PreferenceLanguage_values))
            {
                if(s.equals(fullName))
                {
                    localePref = s;
                    break;
                }
                // An exact match stops the loop at once. Otherwise each entry whose language part
                // matches overwrites deviceFallback, so the last such entry in the array is the
                // one used: a pt_BR device with only pt_PT listed falls back to pt_PT.
                String[] cmp = s.split("_");
                if(cmp[0].equals(lang))
                    deviceFallback = s;
            }
            
            if(localePref == null || localePref.isEmpty())
            {
                if(deviceFallback != null && !deviceFallback.isEmpty())
                    localePref = deviceFallback;
                else
                    localePref = "en_EN";
            }
        }
        
        // Compares the device language with the whole preference string. For pref "de" on a German
        // device the branch is skipped, but for "fr_FR" a new context is built with Locale("fr",
        // "FR", "").
        if(!locale.getLanguage().equals(localePref))
        {
            String[] split = localePref.split("_");
            // Up to three underscore-separated parts become language, country and variant; missing
            // parts are empty.
            locale = new Locale(split[0], (split.length >1 ) ? split[1]:"", (split.length >2 ) ? split[2]:"");
            config.setLocale(locale);
            base = base.createConfigurationContext(config);
        }
              
        super.attachBaseContext(base);
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        // Allocated before the superclass onCreate, so the queue exists before anything in the
        // activity can post into it.
        deferredTasks = new ArrayDeque<DeferredRunnable>();
        super.onCreate(savedInstanceState);
        
        // Both watchers are built for their effect on this activity; no reference to them is kept
        // here.
        new SystemUiVisibilityWatcher(this);
        new FeralDisplayCutoutWatcher(this);
        
        audioDeviceDetector = new FeralAudioDeviceDetector(this, this);
        // The vibration helper gets game-usage sonification attributes and is published as the
        // static instance. The static instance is then cleared when isSupported reports false,
        // while the vibration field keeps the object, so the enable toggling in onPause and
        // onResume still has a target.
        FeralVibration vib = new FeralVibration();
        FeralVibration.instance = vib;
        vib.vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vib.enabled = true;
        vib.audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_GAME).build();
        vib.vibrator.hasVibrator();
        vib.vibrator.hasAmplitudeControl();
        if(!FeralVibration.isSupported())
            FeralVibration.instance = null;
        
        vibration = vib;
        hapticController = new VibrationHandler(this, vibration);
        
        // The input detector reports keyboard and mouse changes to this activity and controller
        // changes to the haptic controller.
        inputDeviceDetector = new FeralInputDeviceDetector(this);
        inputDeviceDetector.keyboardActivity = this;
        inputDeviceDetector.mouseActivity = this;
        inputDeviceDetector.controllerTracker = hapticController;
        
        // activityStarted is set here, ahead of onStart, so handleStartupState treats a fresh
        // activity as started.
        activityStarted = true;
        signInRetried = false;
        startupCompletePending = false;
        awaitingSignIn = false;
        driveBackupPending = false;
        drivePromptRequested = false;
        signInResolved = false;
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        String playServicesAppId = null;
        boolean hasBillingPermission = false;
        // Billing is only considered when the manifest carries a non-empty games APP_ID. Any
        // exception here, for example a missing metaData bundle, is printed and leaves no app id
        // and no billing permission.
        try
        {
            // Check for GooglePlayServices availability.
            playServicesAppId = (String) getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.get("com.google.android.gms.games.APP_ID");
            if(playServicesAppId != null && !playServicesAppId.isEmpty())
            {
                for (String perm : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
                {
                    if (perm.equals("com.android.vending.BILLING"))
                    {
                        hasBillingPermission = true;
                        break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        // Dropped when it has nothing pending, which makes asyncDriveBackup a no-op and leaves
        // onCheckGoogleDrivePermissions relying on the MainActivity check.
        migrationController = new MigrationController(this, this);
        if (migrationController.pendingMap.isEmpty())
            migrationController = null;
        
        googlePlay = new FeralGooglePlayServices(this, hasBillingPermission);
        googlePlay.activity = this;
        
        // Without an app id sign-in is switched off in preferences, so isGoogleSignInEnabled stays
        // false until that preference is rewritten.
        if(playServicesAppId == null || playServicesAppId.isEmpty())
            getPrefs().edit().putBoolean("UseGoogleSignIn", false).apply();
        
        // The billing service and the Play services object are linked both ways only when the
        // BILLING permission was found.
        if(hasBillingPermission)
        {
            billing = new FeralGoogleBillingServices(this, googlePlay);
            googlePlay.billingServices = billing;
        }
        
        // The core data pack is loaded first; if it fails, a DelayedAction is posted to the UI
        // thread, and only when it succeeds are the listed support packs loaded.
        if(playCoreEnabled && assetPacks == null)
        {
            String[] pack_array = getResources().getStringArray(R.array.feral_asset_packs);
            assetPackList = Arrays.asList(pack_array);
            assetPacks = new FeralAssetPacksHandler(this, assetPackList);
            if(!assetPacks.loadBundle("data_core"))
                runOnUiThread(new DelayedAction(this, 2, 0));
            else
            {
                if (assetPackList.contains("data_support1"))
                    assetPacks.loadBundle("data_support1");
                if (assetPackList.contains("data_support2"))
                    assetPacks.loadBundle("data_support2");
                if (assetPackList.contains("data_support3"))
                    assetPacks.loadBundle("data_support3");
            }
        }
        
        // Without asset packs the game data comes from OBB files, which googlePlay checks instead.
        if(assetPacks == null)
            googlePlay.checkObbFiles();
        
        //Creating notification channels
        Resources resources = getResources();
        String name = resources.getString(R.string.GenericUI_MenuTitleGeneral);
        String description = name;
        createNotificationChannel(NotificationManager.IMPORTANCE_HIGH, name, description, "general");
        
        name = resources.getString(R.string.Startup_Download);
        description = name;
        createNotificationChannel(NotificationManager.IMPORTANCE_DEFAULT, name, description, "downloads");
        
        name = resources.getString(R.string.Startup_News);
        description = name;
        createNotificationChannel(NotificationManager.IMPORTANCE_HIGH, name, description, "push");
        
        //No difference between the real and the usable display size means the navigation bar is not on screen
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics realMetrics = new DisplayMetrics();
        display.getRealMetrics(realMetrics);
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        hardNavigationBar = realMetrics.widthPixels == metrics.widthPixels && realMetrics.heightPixels == metrics.heightPixels;
        
        findMachineType();

        // The launch intent's data string goes to native code here; onNewIntent forwards later
        // ones the same way.
        Intent intent = getIntent();
        if(intent != null)
            nativeSetIntentData(intent.getDataString());

        // On API 33 and above the notification permission is requested with id 3, whose result
        // falls through to the superclass in onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT >= 33)
            requestPermission(3, Manifest.permission.POST_NOTIFICATIONS, "RequestedPush");
    }
    
    @Override
    public final void onDestroy()
    {
        FeralLicenseChecker checker = driveServiceConnection;
        if(checker != null)
        {
            synchronized(checker)
            {
                try
                {
                    // unbindService throws IllegalArgumentException when the connection is not
                    // bound; that case is ignored.
                    checker.context.unbindService(checker);
                }
                catch(IllegalArgumentException ex)
                {
                    // The service was not bound
                }
                checker.handler.getLooper().quit();
            }
        }
        
        if(googlePlay != null)
            googlePlay.disconnect();
        
        if(batteryReceiver != null)
        {
            getApplicationContext().unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
        
        if(powerSaveReceiver != null)
        {
            getApplicationContext().unregisterReceiver(powerSaveReceiver);
            powerSaveReceiver = null;
        }
        
        super.onDestroy();
    }
    
    @Override
    public final void onNewIntent(Intent intent)
    {
        nativeSetIntentData(intent.getDataString());
        super.onNewIntent(intent);
    }
    
    @Override
    public final void onStart()
    {
        super.onStart();

        activityStarted = true;
        activityResumed = true;

        if(startupCompletePending)
        {
            startupCompletePending = false;
            handleStartupState();
        }
    }
    
    @Override
    public final void onStop()
    {
        if(overlay != null)
            overlay.onStop();
        
        activityStarted = false;

        super.onStop();
    }
    
    @Override
    public final void onPause()
    {
        FeralAudioDeviceDetector detector = audioDeviceDetector;
        ((AudioManager) detector.gameContext.getSystemService(Context.AUDIO_SERVICE)).unregisterAudioDeviceCallback(detector);
        
        FeralInputDeviceDetector inputDetector = inputDeviceDetector;
        inputDetector.ready = false;
        if(inputDetector.trackingEnabled)
            inputDetector.activity.runOnUiThread(new InputDeviceRunnable(inputDetector, 0));
        
        vibration.enabled = false;
        FeralVibration.stopVibrate();
        activityResumed = false;
        super.onPause();
    }
    
    @Override
    public final void onResume()
    {
        super.onResume();
        
        FeralAudioDeviceDetector detector = audioDeviceDetector;
        AudioManager audioManager = (AudioManager) detector.gameContext.getSystemService(Context.AUDIO_SERVICE);
        synchronized(FeralAudioDeviceDetector.deviceLock)
        {
            ArrayList<AudioDeviceInfo> outputs = new ArrayList<>(Arrays.asList(audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)));
            ArrayList<AudioDeviceInfo> inputs = new ArrayList<>(Arrays.asList(audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)));
            
            // Forget the addresses of the Bluetooth devices known before the pause
            for(AudioDeviceInfo info : Stream.of(detector.outputDevices, detector.inputDevices).flatMap(List::stream).collect(Collectors.toList()))
            {
                if(isBluetoothAudioDevice(info) && detector.connectedAddresses.contains(info.getAddress()))
                    detector.connectedAddresses.remove(info.getAddress());
            }
            
            // Remember the addresses of the Bluetooth devices connected now
            for(AudioDeviceInfo info : Stream.of(outputs, inputs).flatMap(List::stream).collect(Collectors.toList()))
            {
                if(isBluetoothAudioDevice(info) && !detector.connectedAddresses.contains(info.getAddress()))
                    detector.connectedAddresses.add(info.getAddress());
            }
            
            // A two-way containment check, so the lists must hold the same devices. Old [speaker]
            // and new [speaker, A2DP headset] fails the first test; since the old lists were not
            // empty, the third branch stores the new lists and calls notifyAudioState.
            if(Stream.of(outputs, inputs).flatMap(List::stream).allMatch(info -> detector.outputDevices.contains(info) || detector.inputDevices.contains(info))
                && Stream.of(detector.outputDevices, detector.inputDevices).flatMap(List::stream).allMatch(info -> outputs.contains(info) || inputs.contains(info)))
            {
                detector.outputDevices = outputs;
                detector.inputDevices = inputs;
            }
            else if(detector.outputDevices.isEmpty() && detector.inputDevices.isEmpty())
            {
                detector.outputDevices = outputs;
                detector.inputDevices = inputs;
                FeralGameActivity activity = detector.gameActivity;
                if(activity != null)
                {
                    boolean[] outputState = detector.getOutputState();
                    boolean externalInput = detector.hasInputDevice();
                    nativeExternalAudioInitial(outputState[0], outputState[1], externalInput);
                }
            }
            else
            {
                detector.outputDevices = outputs;
                detector.inputDevices = inputs;
                detector.notifyAudioState();
            }
        }
        // Focus is requested and the callback registered only after the lists are current,
        // mirroring the unregister done in onPause.
        detector.requestAudioFocus();
        audioManager.registerAudioDeviceCallback(detector, null);
        
        FeralInputDeviceDetector inputDetector = inputDeviceDetector;
        inputDetector.ready = true;
        if(inputDetector.trackingEnabled)
            inputDetector.activity.runOnUiThread(new InputDeviceRunnable(inputDetector, 0));
        
        vibration.enabled = true;
        activityResumed = true;
        // Captured before the queued tasks run, so a change they make to signInResolved does not
        // affect the retry decision below.
        boolean wasSignInResolved = signInResolved;
        
        // Drains in FIFO order: ordered entries are posted to the UI thread, the others run inline
        // here on the UI thread.
        while(true)
        {
            DeferredRunnable deferred = deferredTasks.poll();
            if(deferred == null)
                break;
            
            if(deferred.onUiThread)
                runOnUiThread(deferred.runnable);
            else
                deferred.runnable.run();
        }
        
        if(billing != null && startupComplete && !billing.isBusy())
            billing.refreshInAppPurchases();
        
        // Sign-in is retried at most every other resume. Resume 1 with all conditions met signs in
        // and sets signInRetried; resume 2 takes the else branch and clears it; resume 3 signs in
        // again.
        if(wasSignInResolved && googlePlay != null && !signInRetried && isGoogleSignInEnabled() && startupComplete)
        {
            signInRetried = true;
            googlePlay.signInHelper.signIn(false);
        }
        else
            signInRetried = false;
        
        if(overlay != null && !overlay.isOverlayOpened())
            overlay.animateOpen(false);
    }
    
    /**
     * Counts BLE headsets and speakers, A2DP and SCO as Bluetooth; other device types are never
     * tracked by address in onResume.
     */
    private static boolean isBluetoothAudioDevice(AudioDeviceInfo info)
    {
        int type = info.getType();
        return type == AudioDeviceInfo.TYPE_BLE_HEADSET
            || type == AudioDeviceInfo.TYPE_BLE_SPEAKER
            || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
            || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
    }
    
    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        // Starts a non-async drive backup before state is saved; it does nothing unless migrations
        // are pending and startup is complete.
        asyncDriveBackup(false);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public final void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Unordered: runs inline if resumed, otherwise waits in the queue.
        runOnUiThreadOrQueue(false, new GameActivityAction(this, 12));
    }
    
    @Override
    public final void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Gaining focus reapplies immersive mode, which the system may drop while focus is
        // elsewhere, and asks for pointer capture; losing focus releases the capture.
        if(hasFocus)
        {
            applyImmersiveMode(getWindow());
            runOnUiThread(new GameActivityAction(this, 6));
            getWindow().getDecorView().requestPointerCapture();
        }
        else
            getWindow().getDecorView().releasePointerCapture(); 
                
    }
    
    /**
     * Static, so callers can apply it to any window. API 31 and above use the insets controller
     * with swipe-to-show transient bars; API 30 and below use the older visibility flags. A null
     * window or decor view does nothing.
     */
    public static void applyImmersiveMode(Window window) 
    {
        if (window == null || window.getDecorView() == null)
            return;

        WindowInsetsControllerCompat windowInsetsController = null;

        final View view = window.getDecorView();
        
        if (Build.VERSION.SDK_INT > 30) 
        {
            windowInsetsController = new WindowInsetsControllerCompat(window, view);
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
            windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } 
        else
        {
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE
                        |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        |View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        |View.SYSTEM_UI_FLAG_FULLSCREEN
                        |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            //noinspection deprecation
            view.setSystemUiVisibility(flags);
        }
    }
    
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
            {
                // It doesn't matter if permission is granted or denied, at the 
                // moment.
                googlePlay.checkObbFiles();
            }
            break;

            case 2:
            {
                if(grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    googlePlay.checkObbFiles();
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Returns true only when the permission is already granted; otherwise it returns false at once
     * and the answer arrives later. When the knownIDSetting preference is false (its default) the
     * system dialog is requested and the answer comes to onRequestPermissionsResult. When it is
     * true and no rationale may be shown, the app settings screen is opened instead and the return
     * lands in onActivityResult under requestID.
     */
    public final boolean requestPermission(int requestID, String permission, String knownIDSetting)
    {
        if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            boolean canShowDialog = true;
            SharedPreferences prefs = getPrefs();
            boolean hasRequested = prefs.getBoolean(knownIDSetting, false);

            if(hasRequested)
                canShowDialog = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);

            // canShowDialog is false when the user has previously been asked and declined.
            if(!canShowDialog)
            {
                Intent intent = new Intent();
                final String scheme = "package";
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts(scheme, getPackageName(), null));
                startActivityForResult(intent, requestID);
                return false;
            }

            ActivityCompat.requestPermissions(this, new String[] { permission }, requestID);

            return false;
        }

        return true;
    }

    /**
     * Both preferences default to true, so sync is on unless turned off or sign-in is unavailable.
     */
    public final boolean isDriveSyncEnabled()
    {
        return getPrefs().getBoolean("UseDriveSaveSync", true) && isGoogleSignInEnabled();
    }
    
    /**
     * Reports completion with code 2 only while started. If the activity is stopped, the report is
     * held as pending, startNextStartupTask stops advancing, and onStart finishes the report.
     */
    public final void handleStartupState()
    {
        if(activityStarted)
        {
            startupComplete = true;
            startupCompletePending = false;
            nativeStartupComplete(2, deviceLockEnabled, overlay != null && overlay.getActiveSection() != null, isDriveSyncEnabled());
        }
        else
        {
            startupComplete = false;
            startupCompletePending = true;
        }
    }
    
    /**
     * Only runs once startup has completed and when there are pending migrations, since
     * migrationController is null otherwise. The work is handed to the Drive task runner's executor.
     */
    @Keep
    public void asyncDriveBackup(boolean async)
    {
        if(migrationController != null && startupComplete)
        {
            Runnable backup = new GameActivityAction(this, async);
            DriveTaskRunner runner = migrationController.storageHelper;
            new TaskExecutor(runner.executor).submit(backup);
        }
    }
    
    /**
     * The flag is read and cleared before acting, so only the first call after a backup was marked
     * pending hides the dialog, advances startup and starts an async backup.
     */
    public final void finishDriveBackup()
    {
        boolean doNextStartupTask = driveBackupPending;
        driveBackupPending = false;
        if(doNextStartupTask)
        {
            hideProgressDialog();
            startNextStartupTask();
            asyncDriveBackup(true);
        }
    }
    
    public static void startupState(long value, Object context)
    {
        nativeStartupState(value, context);
    }
    
    /**
     * Any exception from the runnable is swallowed and reported as startup completion code -1 with
     * device lock off.
     */
    public static void runSafely(FeralGameActivity self, Runnable runnable)
    {
        try
        {
            runnable.run();
        }
        catch(Exception ex)
        {
            boolean hasOverlay = (self.overlay != null && self.overlay.getActiveSection() != null);
            nativeStartupComplete(-1, false, hasOverlay, self.isDriveSyncEnabled());
        }
    }
    
    @Keep
    public void onStartupDialog(boolean playGamesServicesLogin, boolean playGamesServicesCloudSave, boolean deviceLock, boolean useDriveSaveSync, boolean useGoogleSignIn)
    {
        drivePromptRequested = playGamesServicesLogin;
        deviceLockEnabled = deviceLock;
        // Evaluated against the old preference before the write below, so if sign-in was already
        // off a true argument cannot switch either setting back on here.
        useDriveSaveSync = isGoogleSignInEnabled() & useDriveSaveSync;
        useGoogleSignIn  = isGoogleSignInEnabled() & useGoogleSignIn;

        getPrefs()
            .edit()
            .putBoolean("UseDriveSaveSync", useDriveSaveSync)
            .putBoolean("UseGoogleSignIn", useGoogleSignIn)
            .apply();
        
        startupTasks.add(new GameActivityAction(this, 19));
        startupTasks.add(new GameActivityAction(this, 20));
        if (clearUserDataRequestId != 0)
        {
            startupTasks.add(new GameActivityAction(this, 21));
        }
        
        boolean hasOnlinePlayServices = (googlePlay != null);
        if(hasOnlinePlayServices)
        {
            startupTasks.add(new GameActivityAction(this, 22));
            startupTasks.add(new GameActivityAction(this, 23));
        }
                       
        startupTasks.add(new DeferredActionRunnable(1, this, hasOnlinePlayServices));
        
        startupTasks.add(new GameActivityAction(this, 3));
        startupTasks.add(new GameActivityAction(this, 4));

        getFeralOverlay();
        
        startNextStartupTask();
    }

    public final void onGooglePlayConnected(String playerName, boolean playServicesOnline)
    {
        GameActivityAction action;
        if(billing != null)
            billing.setPlayServicesOffline(!playServicesOnline);
        
        if(playServicesOnline)
        {
            nativeGooglePlayConnected(playerName);
            
            if (isDriveSyncEnabled() && this instanceof MainActivity
                && (googlePlay.isDrivePermissionRequired() || drivePromptRequested))
            {
                if (!drivePromptRequested)
                    googlePlay.requestDrivePermission();
                else
                {
                    drivePromptRequested = false;
                    action = new GameActivityAction(this, 9);
                    runOnUiThreadOrQueue(true, action);
                }
            }
            else if (startupComplete && !awaitingSignIn)
            {
                action = new GameActivityAction(this, 10);
                runOnUiThreadOrQueue(false, action);
            }
            else
                signInResolved = true;
            
            if (awaitingSignIn && signInResolved)
                continueStartup(true);
        }
        else
        {
            action = new GameActivityAction(this, 11);
            runOnUiThreadOrQueue(true, action);
        }
    }
    
    /**
     * Sets whether the cursor is clamped; only used from API 30.
     */
    @Keep
    public void setCursorClamp(boolean state)
    {
        if (Build.VERSION.SDK_INT >= 30)
        {
            cursorClamp = state;
            runOnUiThreadOrQueue(true, new GameActivityAction(this, 18));
        }
    }
    
    /**
     * Replays the stored cursor before telling native code; setCursorIcon always stores the rect
     * together with the bitmap, so a non-null bitmap means the rect is set.
     */
    public final void mouseConnected()
    {
        if (cursorBitmap != null)
        {
            setCursorIcon(cursorBitmap, cursorRect.left, cursorRect.top, cursorRect.right, cursorRect.bottom);
        }
        nativeOnMouseConnected();
    }
    
    public final void mouseDisconnected()
    {
        runOnUiThread(new GameActivityAction(this, 2));
        nativeOnMouseDisconnected();
    }
    
    /**
     * Scaling applies only on API 30 and above when the scale differs from 1 by more than
     * Float.MIN_NORMAL. Sizes are truncated: a 32 by 32 bitmap at 1.5 becomes 48 by 48, and 15
     * pixels at 1.5 become 22.
     */
    @Keep
    public Bitmap createCursor(Bitmap bitmap, float width, float height)
    {
        if(Build.VERSION.SDK_INT >= 30 && Math.abs(cursorScale - 1.0f) > Float.MIN_NORMAL)
        {
            return Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()*cursorScale), (int)(bitmap.getHeight()*cursorScale), true);
        }
        return bitmap;
    }
    
    /**
     * Changes the mouse cursor icon; only used from API 30.
     */
    @Keep
    public void setCursorIcon(Bitmap bitmap, int left, int top, int right, int bottom)
    {
        if (Build.VERSION.SDK_INT >= 30)
        {
            cursorBitmap = bitmap;
            // Kept so mouseConnected can reapply the same icon and hotspot later.
            cursorRect = new Rect(left, top, right, bottom);
            runOnUiThreadOrQueue(true, new GameActivityAction(this, 1));
        }
    }
    
    /**
     * Sets the scale applied to cursor icons by createCursor.
     */
    @Keep
    public void setCursorIconScale(float scale)
    {
        cursorScale = scale;
    }
    
    /**
     * Updates the cursor position; only used from API 30.
     */
    @Keep
    public void updateCursorIconLocation(float x, float y)
    {
        if (Build.VERSION.SDK_INT >= 30)
        {
            runOnUiThreadOrQueue(true, new MouseCaptureUpdater(this, x, y));
        }
    }
    
    @Override
    public final boolean onDialogComplete(FeralCommonDialog dialogFragment, int buttonResult, int componentIndex, Object[] arguments)
    {
        
        boolean result;
        
        synchronized(dialogLock)
        {
            // Held under dialogLock so this native call cannot interleave with the open-dialog
            // counting in addDialogFocus.
            result = nativeDialogComplete(dialogFragment.dialogId, buttonResult, componentIndex, arguments);
        }
        
        return result;
    }

    public final void keyboardConnected()
    {
        nativeOnKeyboardConnected();
    }

    public final void keyboardDisconnected()
    {
        nativeOnKeyboardDisconnected();
    }
    
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case 1:
            {
                googlePlay.checkObbFiles();
            }
            break;
            
            case 2:
            {
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    googlePlay.checkObbFiles();
            }
            break;
            
            case 1001:
            {
                GoogleSignInHelper signInHelper = googlePlay.signInHelper;
                Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                FeralGooglePlayServices services = signInHelper.services;
                // The outcome is decided by the last signed-in account: with one the helper
                // completes sign-in, without one Play is reported offline.
                GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(services.gameActivity);
                if (lastSignedInAccount != null)
                    signInHelper.onSignedIn(lastSignedInAccount);
                else
                {
                    FeralGameActivity activity = services.activity;
                    if (activity != null)
                        activity.onGooglePlayConnected(null, false);
                }
                
                signInHelper.signInInProgress = false;
            }
            break;

            case 1002:
            {
                // Returning from the Drive permission screen counts as resolved either way; only a
                // non-OK result turns sync off, both in preferences and in native code.
                signInResolved = true;
                // We've come back from the Google Drive permission screen with a failure.
                if (resultCode != RESULT_OK)
                {
                    getPrefs().edit().putBoolean("UseDriveSaveSync", false).apply();
                    nativeSetGoogleDriveEnabled(false);
                }
                if (awaitingSignIn)
                   continueStartup(true);
            }
            break;
             
            case 1003:
            {
                emailIntent = null;
                nativeSendEmailComplete();
            }
            break;
            
            case 1004:
            {
                nativeShareContentComplate();
                shareIntent = null;
            }
            break;
            
            default:
            {   
                if(activityResultHandlers.containsKey(requestCode))
                {
                    Object intentResult = activityResultHandlers.get(requestCode);
                    if(intentResult != null)
                    {
                        throw new ClassCastException();
                    }
                    break;
                }

                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    
    @Keep
    public boolean onRequestPlaystoreReview()
    {
        final String HAS_REVIEWED = "HasReviewed";
        
        SharedPreferences readPrefs = getPrefs();
        boolean hasReviewed = readPrefs.getBoolean(HAS_REVIEWED, false);
        if(hasReviewed)
        {
            return false;
        }
        
        Runnable showPlaystoreReview = new GameActivityAction(this, 7);
        runOnUiThreadOrQueue(true, showPlaystoreReview);
       
        return true;
    }

    @Keep
    public void onRequestNotchCalibration()
    {
        runOnUiThread(new GameActivityAction(this, 5));
    }
    @Keep
    public boolean isMachineTablet()
    {
        return machineTablet;
    }

    @Keep
    public void findMachineType()
    {
        Rect bounds = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(this).getBounds();
        float heightDps = bounds.height() / getResources().getDisplayMetrics().density;
        machineTablet = heightDps > 480.0f;
    }
    @Keep
    public BatteryStatus getBatteryStatus()
    {
        if(batteryStatusIntent == null)
        {
            if(batteryReceiver == null)
            {
                batteryReceiver = new GameActivityIntentReceiver(this);
            }
            
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            
            if(Build.VERSION.SDK_INT >= 34)
                batteryStatusIntent = ContextCompat.registerReceiver(getApplicationContext(), batteryReceiver, ifilter, Context.RECEIVER_NOT_EXPORTED);
            else
                batteryStatusIntent = getApplicationContext().registerReceiver(batteryReceiver, ifilter);
        }
        
        if(powerSaveIntent == null)
        {
            if(powerSaveReceiver == null)
            {
                powerSaveReceiver = new PowerSaveReceiver(this);
            }
            
            IntentFilter ifilter = new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            
            if(Build.VERSION.SDK_INT >= 34)
                powerSaveIntent = ContextCompat.registerReceiver(getApplicationContext(), powerSaveReceiver, ifilter, Context.RECEIVER_NOT_EXPORTED);
            else
                powerSaveIntent = getApplicationContext().registerReceiver(powerSaveReceiver, ifilter);
            
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            powerSaveMode = pm != null && pm.isPowerSaveMode();
        }
        
        // Missing extras come back as -1, so level and max may both be -1. A full battery counts
        // as charging, just like one that is actively charging.
        int status = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int level = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int max = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
        boolean lowPowerMode = powerSaveMode;

        return new BatteryStatus(charging, level, max, lowPowerMode);
    }
    
    @Keep
    public FeralAssetPacksHandler getAssetPacksHandler()
    {
        return assetPacks;
    }
    
    @Keep
    public boolean isDataFilesVerified()
    {
        if (assetPacks != null)
            return assetPacks.isLoaded("data_core");
        else if (googlePlay != null)
            return googlePlay.obbAvailable;
        
        return false;
    }
    
    /**
     * Not final, so a subclass can supply a product list; the base returns null.
     */
    @Keep
    public String[] getInAppProductsList()
    {
        return null;
    }

    @Keep
    public boolean hasHardNavigationBar()
    {
        return hardNavigationBar;
    }

    @Keep
    public Point getBounds()
    {
        Point retVal = new Point();
        
        if(Build.VERSION.SDK_INT >= 33)
        {
            WindowMetrics metrics = getWindowManager().getCurrentWindowMetrics();
            Rect rect = metrics.getBounds();
            retVal.x = rect.width();
            retVal.y = rect.height();
        }
        else
        {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getRealMetrics(outMetrics);

            retVal.x = outMetrics.widthPixels;
            retVal.y = outMetrics.heightPixels;
        }   
        return retVal;
    }
    
    /**
     * Created lazily on first request and then reused.
     */
    @Keep
    public FeralCipher getCipher()
    {
        if(cipher == null)
        {
            cipher = new FeralCipher();
        }
        return cipher;
    }

    @Keep
    public int getNetworkType()
    {
        int retVal = 0;

        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if(conMgr != null)
        {
            Network currNetwork = conMgr.getActiveNetwork();
            NetworkCapabilities networkCapabilities = null;

            if(currNetwork != null)
                networkCapabilities = conMgr.getNetworkCapabilities(currNetwork);

            if(networkCapabilities != null)
            {
                if( networkCapabilities.hasTransport( NetworkCapabilities.TRANSPORT_WIFI ) ||
                    networkCapabilities.hasTransport( NetworkCapabilities.TRANSPORT_BLUETOOTH ) ||
                    networkCapabilities.hasTransport( NetworkCapabilities.TRANSPORT_ETHERNET ) ||
                    networkCapabilities.hasTransport( NetworkCapabilities.TRANSPORT_WIFI_AWARE ) )
                {
                    retVal = 2;
                }
                else if( networkCapabilities.hasTransport( NetworkCapabilities.TRANSPORT_CELLULAR ) ||
                         networkCapabilities.hasTransport( NetworkCapabilities.TRANSPORT_VPN ) )
                {
                    retVal = 1;
                }
            }
        }
        return retVal;
    }
    @Keep
    public String getNetworkOperatorName()
    {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(telMgr != null)
        {
            return telMgr.getNetworkOperatorName();
        }
        return "";
    }
    @Keep
    public boolean hasNetworkCapability(int capability)
    {
        boolean retVal = false;

        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if(conMgr != null)
        {
            Network currNetwork = conMgr.getActiveNetwork();
            NetworkCapabilities networkCapabilities = null;

            if(currNetwork != null)
                networkCapabilities = conMgr.getNetworkCapabilities(currNetwork);

            if(networkCapabilities != null)
                retVal = networkCapabilities.hasCapability(capability);
        }
        return retVal;
    }
    @Keep
    public String getDeliveryStoreAppID(int slot)
    {
        return null;
    }

    @Keep
    public void onCheckGoogleDrivePermissions()
    {
        if(migrationController != null || this instanceof MainActivity)
        {
            if(isDriveSyncEnabled() && googlePlay != null && googlePlay.isConnected())
                if(googlePlay.isDrivePermissionRequired())
                    googlePlay.requestDrivePermission();
        }
    }

    @Keep
    public boolean isGoogleDriveAvailable()
    {
        if(cloudDrive != null)
            return cloudDrive.isSignedIn();
        return false;
    }
    @Keep
    public long getDriveRemainingSpace()
    {
        FeralCloudDrive drive = cloudDrive;
        long remaining = -2L;
        if(drive != null && drive.isSignedIn())
        {
            DriveSession session = drive.session;
            try
            {
                About about = session.drive.about().get().setFields("storageQuota(limit,usage)").execute();
                Long limit = about.getStorageQuota().getLimit();
                Long usage = about.getStorageQuota().getUsage();
                if(limit != null)
                {
                    Long used = usage == null ? Long.valueOf(0L) : usage;
                    remaining = limit - used;
                }
                else
                    remaining = -1L;
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
            }
        }
        return remaining;
    }
    @Keep
    public void createCloudLock(String cloudFile)
    {
        FeralCloudDrive drive = cloudDrive;
        if(drive != null && drive.isSignedIn())
        {
            drive.ensureInitialized();
            Object lock = new Object();
            synchronized(lock)
            {
                // Queued while lock is held, so the task's notify cannot come before the wait.
                drive.session.ignoreTask(drive.fetchRootFolder().continueWithTask(new CloudContinuation(drive, 2, lock, cloudFile)));
                try
                {
                    lock.wait();
                }
                catch(InterruptedException ex)
                {
                    ex.printStackTrace();
                    drive.activity.finish();
                }
            }
        }
    }
    @Keep
    public String getCloudLockDeviceHash()
    {
        FeralCloudDrive drive = cloudDrive;
        if(drive != null)
        {
            if(!drive.isSignedIn())
                return "";
            
            drive.ensureInitialized();
            Object lock = new Object();
            StringBuilder builder = new StringBuilder();
            synchronized(lock)
            {
                // Queued while lock is held, so the task's notify cannot come before the wait.
                drive.session.ignoreTask(drive.fetchRootFolder().continueWithTask(new CloudLockContinuation(drive, lock, builder)));
                try
                {
                    lock.wait();
                }
                catch(InterruptedException ex)
                {
                    ex.printStackTrace();
                    drive.activity.finish();
                }
            }
            return builder.toString();
        }
        return "";
    }
    @Keep
    public void deleteCloudLock()
    {
        FeralCloudDrive drive = cloudDrive;
        if(drive != null && drive.isSignedIn())
        {
            drive.ensureInitialized();
            Object lock = new Object();
            synchronized(lock)
            {
                // Queued while lock is held, so the task's notify cannot come before the wait.
                drive.session.ignoreTask(drive.fetchRootFolder().continueWithTask(new FeralCallbackAdapter(1, drive, lock)));
                try
                {
                    lock.wait();
                }
                catch(InterruptedException ex)
                {
                    ex.printStackTrace();
                    drive.activity.finish();
                }
            }
        }
    }
    @Keep
    public void initialiseFeralCloudDrive()
    {
        if(this instanceof MainActivity)
            cloudDrive = new FeralCloudDrive(this);
    }
    @Keep
    public void addSaveGameFolder(String fileName, boolean deviceLock)
    {
        if(cloudDrive != null)
        {
            String cloudFileName = fileName;
            // A folder name of "." is stored under an empty name.
            if (cloudFileName.equals("."))
                cloudFileName = "";
            cloudDrive.addEntry(cloudFileName, deviceLock);
        }
    }
    @Keep
    public void setDriveLocalRootFolder(String folder)
    {
        if (cloudDrive != null)
        {
            if (!cloudDrive.initialized)
                cloudDrive.basePath = folder;
        }
    }
    @Keep
    public void setDriveCloudRootFolder(String folder)
    {
        if (cloudDrive != null)
        {
            if (!cloudDrive.initialized)
                cloudDrive.rootName = folder;
        }
    }
    @Keep
    public void cancelDriveSync()
    {
        FeralCloudDrive drive = cloudDrive;
        // Queued behind the running sync's start, which clears the failure flag, so it fails the
        // sync before its uploads.
        if(drive != null && drive.syncing.get())
            drive.session.executor.submit(() -> drive.hadFailure.set(true));
    }
    @Keep
    public boolean triggerDriveSync(boolean cancel, boolean forceSync)
    {
        boolean success = false;
        
        if(cloudDrive != null)
        {
            if(forceSync)
            {
                for(SyncFileEntry curr : cloudDrive.entries.values())
                {
                    DriveFolder driveFolder = (DriveFolder) curr.metadata;
                    if(driveFolder != null)
                    {
                        driveFolder.files.clear();
                        driveFolder.folders.clear();
                    }
                }
            }
            FeralCloudDrive drive = cloudDrive;
            // So this prevents a second sync triggering during a currently running sync.
            boolean started = drive.syncing.compareAndSet(false, true);
            boolean claimed = started;
            
            if(!drive.isSignedIn())
                started = false;
            
            // A cancel request only succeeds once a first sync has succeeded.
            if(!cancel || !drive.retryable)
                success = started;
            
            if (success)
            {
                DriveTaskRunner runner = drive.session;
                Runnable sync = new DeferredActionRunnable(0, drive, cancel);
                new TaskExecutor(runner.executor).submit(sync);
            }
            // A claimed flag is given back when no sync starts.
            else if (claimed)
                drive.syncing.set(false);
        }
        
        return success;
    }
    @Keep
    public int requestClearUserDataFolder()
    {
        if(clearUserDataRequestId == 0 && !startupComplete)
        {
            clearUserDataRequestId = Utilities.nextCounter();
        }
        
        return clearUserDataRequestId;
    }
    
    public final boolean completeCustomDialog(int resultID, String component)
    {
        return nativeDialogCompleteCustom(resultID, component);
    }
    
    public static void completeUserDataClear(FeralGameActivity self, int result, int requestCounter)
    {
        if(result == 1)
        {
            File feralDest = new File(self.getFilesDir(), "feral_backup");
            if(feralDest.exists())
            {
                Utilities.Files.deleteRecursively(feralDest);
            }
            feralDest = new File(self.getFilesDir(), "feral_drive");
            if(feralDest.exists())
            {
                Utilities.Files.deleteRecursively(feralDest);
            }
            feralDest = self.getExternalFilesDir("feral_app_support");
            if(feralDest.exists())
            {
                Utilities.Files.deleteRecursively(feralDest);
            }
        }
        int currentClearRequest = self.clearUserDataRequestId;
        
        self.clearUserDataRequestId = 0;
        
        nativeDialogCompleteCustom(currentClearRequest, String.valueOf(requestCounter));
        
        if(!self.startupComplete)
        {
            self.startNextStartupTask();
        }
    }
    
    @Keep
    public int showCustomDialog(String dialogName, boolean dialogShown, boolean modalSetting)
    {
        int retVal = 0;
        int id = getResources().getIdentifier(dialogName, "layout", getPackageName());
        if(id != 0)
        {
            int requestID = Utilities.nextCounter();
            CustomDialogShowRunnable dialog = new CustomDialogShowRunnable(this, id, requestID, dialogShown, modalSetting, dialogName);
            runOnUiThread(dialog);
            retVal = requestID;
        }
        return retVal;
    }
    
    @Keep
    public int showProgressDialog(float progress, String title, String text, String acceptVerb, String rejectVerb, int rejectResult)
    {
        int requestID = 0;
        if(progressDialog != null)
            requestID = progressDialog.dialogId;
        else
            requestID = Utilities.nextCounter();
        
        DialogUpdateTask dialog = new DialogUpdateTask(this, requestID, progress, title, text, acceptVerb, rejectVerb, rejectResult);
        runOnUiThreadOrQueue(true, dialog);
        
        return requestID;
    }
    
    @Keep
    public void hideProgressDialog()
    {
        Runnable dialog = new GameActivityAction(this, 15);
        runOnUiThreadOrQueue(true, dialog);
    }
    
    @Keep
    public int showAlertDialog(String title, String msg, String subtitle,
                               String[] buttons, int[] cancelIndices,
                               FeralCommonDialog.Component[] components, float delay)
    {
        int requestID = Utilities.nextCounter();
        DialogShowRunnable runnable = new DialogShowRunnable(this, requestID, title, msg, subtitle, buttons, cancelIndices, components, delay);
        runOnUiThreadOrQueue(true, runnable);
        return requestID;
    }
    
    /**
     * While resumed, ordered work goes through runOnUiThread, which runs it immediately on the UI
     * thread or posts it from other threads, and unordered work runs inline on the caller's
     * thread. Otherwise both kinds are queued and replayed by onResume in the same way.
     */
    public final void runOnUiThreadOrQueue(boolean ordered, Runnable runnable)
    {
        if(activityResumed)
        {
            if(ordered)
                runOnUiThread(runnable);
            else
                runnable.run();
        }
        else
        {
            deferredTasks.offer(new DeferredRunnable(ordered, runnable));
        }
    }
    
    @Keep
    public void setAlertComponentVisibility(int alertID, int componentID, int visibilityID, boolean isEditable)
    {
        Runnable setComponent = new ComponentVisibilityRunnable(alertID, componentID, visibilityID, isEditable);
        runOnUiThreadOrQueue(true, setComponent);
    }
    
    @Keep
    public void setAlertDialogButton(int alertID, int buttonID, boolean enabled)
    {
        Runnable setButton = new OverlayUpdateRunnable(this, alertID, buttonID, enabled);
        // Unordered, so while resumed the button change runs on the calling thread instead of
        // being posted.
        runOnUiThreadOrQueue(false, setButton);
    }
    
    @Keep
    public void setAlertMessage(int alertID, String componentName, String message, String extra)
    {
        Runnable updateMessage = new DialogTextUpdater(alertID, componentName, message, extra);
        runOnUiThreadOrQueue(true, updateMessage);
    }
    
    @Keep
    public void hideAlertDialog(int alertID, int componentID)
    {
        Runnable hideComponent = new ActivityUiAction(this, alertID, componentID, 0);
        runOnUiThreadOrQueue(true, hideComponent);
    }
    
    @Keep
    public void setAlertProgress(int alertID, String title, String message, float progress, int rejectResult)
    {
        Runnable updateDialog = new DialogRunnable(alertID, title, message, progress, rejectResult);
        runOnUiThreadOrQueue(true, updateDialog);
    }
    
    @Keep
    public void hideLoadingScreen()
    {
        loadingScreen.dismiss();
        loadingScreen = null;
    }
    
    @Keep
    public void showTextInputDialog(boolean modalFocus, int submitStringID, int cancelStringID, boolean submitIntentButton, 
            String hint, String kb, int length)
    {
        if (textInputFragment != null)
            hideTextInputDialog();        
        
        String hintStringResult = hint;
        if (hintStringResult == null || hintStringResult.isEmpty())
            hintStringResult = getString(R.string.text_input_label);
        
        textInputFragment = new DialogFactory(modalFocus, submitStringID, cancelStringID, submitIntentButton, hintStringResult, kb, length, textInputLocales);
        BaseDialogFragment host = textInputFragment.dialog;
        if (host instanceof ChoiceDialog)
        {
            ((ChoiceDialog) host).listener = this;
        }
        else
            ((TextInputDialog)host).activity = this;
        
        if(!modalFocus)
            nativeOverlayUpdated(true);
        
        FragmentManager fragmentManager = getFragmentManager();
        ((InputDialogHost)textInputFragment.dialog).show(fragmentManager, "text_input");
    }
    
    @Keep
    public void hideTextInputDialog() 
    {
        if(textInputFragment != null)
            ((InputDialogHost)textInputFragment.dialog).dismiss();
        
        textInputFragment = null;
    }
    
    public final String textInputUpdate(CharSequence s, CharSequence newText, int count, int before, int submitCountID)
    {
        // Converts the edit's sequences to strings; native code returns the text to use.
        return nativeTextInputUpdate(s.toString(), newText.toString(), count, before, submitCountID);
    }
    
    /**
     * Does nothing once the dialog is gone, so only the first completion is reported.
     */
    public final void completeTextInput(boolean accept)
    {
        if(textInputFragment != null)
        {
            nativeTextInputComplete(accept, ((InputDialogHost)textInputFragment.dialog).getText());
            textInputFragment = null;
        }
    }
    
    /**
     * Also lowers the overlay flag raised when a non-modal dialog was shown.
     */
    public final void completeTextInputOverlay(boolean accept)
    {
        if(textInputFragment != null)
        {
            nativeTextInputComplete(accept, ((InputDialogHost)textInputFragment.dialog).getText());
            textInputFragment = null;
            
            nativeOverlayUpdated(false);
        }
    }
    
    @Keep
    public void resizeOffscreenWebView(int width, int height)
    {
        // The web view calls are posted straight to the UI thread and are not held in the queue
        // while paused.
        runOnUiThread(new ActivityUiAction(this, width, height, 1));
    }
    
    @Keep
    public void destroyOffscreenWebView()
    {
        runOnUiThread(new GameActivityAction(this, 13));
    }
    
    @Keep
    public void loadOffscreenURL(String url)
    {
        runOnUiThread(new WebViewActionRunnable(this, url, 0));
    }
    
    @Keep
    public void postOffscreenMessage(String message)
    {
        runOnUiThread(new WebViewActionRunnable(this, message, 1));
    }
    
    @Keep
    public void startOffscreenWebView()
    {
        runOnUiThread(new GameActivityAction(this, 0));
    }
    
    @Keep
    public void triggerOffscreenCapture(int captureId)
    {
        runOnUiThread(new DelayedAction(this, captureId, 1));
    }
    
    @Keep
    public void downloadFile(String key, String url)
    {
        new TaskExecutor(null).submit(new ResourceDownloader(0, key, url));
    }
    
    @Keep
    public void forceTouchControls(boolean enabled)
    {
        if(inputDeviceDetector != null)
        {
            inputDeviceDetector.trackingDisabled = enabled;
            inputDeviceDetector.setTrackingEnable(!enabled);
        }
    }
    
    @Keep
    public void doEmailIntent(String to, String subject, String body, String[] attachmentPaths, String[] attachmentNames)
    {
        if(emailIntent == null)
        {
            Intent selectorIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE);
            send.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
            send.setSelector(selectorIntent); 
            if(body != null && !body.isEmpty())
                send.putExtra(Intent.EXTRA_TEXT, body);

            Intent finalIntent = send;
            ArrayList<Uri> uris = new ArrayList<Uri>();
            if(attachmentPaths != null)
            {
                File cache = CacheFileProvider.cacheDirFor(this, 0);
                int index = 0;
                // attachmentNames is read at the same index as attachmentPaths. A missing file, a
                // directory or a failed copy is skipped, but the index still advances, so for
                // [a.log, missing.txt, b.png] the two existing files keep their own names.
                for(String attachFile : attachmentPaths)
                {
                    File source = new File(attachFile);
                    File dest = null;
                    if(source.exists() && !source.isDirectory())
                    {
                        dest = new File(cache, attachmentNames[index]);
                        if(!Utilities.Files.copyFile(source, dest))
                        {
                            dest = null;
                        }
                    }
                    if(dest != null)
                    {
                        Uri uriForPath = CacheFileProvider.uriFor(this, dest);
                        if(uriForPath != null)
                        {
                            uris.add(uriForPath);
                        }
                        else
                            finalIntent = null;
                    }
                    ++index;
                }
            }
            if(finalIntent != null)
            {
                if(uris.size() > 0)
                {
                    finalIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    finalIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                try
                {
                    startActivityForResult(finalIntent, 1003);
                }
                catch(ActivityNotFoundException ex)
                {
                    Intent chooser = Intent.createChooser(finalIntent, "");
                    startActivityForResult(chooser, 1003);
                }
                emailIntent = finalIntent;
            }
        }
    }
    
    @Keep
    public void doShareContentIntent(String type, String path, byte[] data)
    {
        if(shareIntent == null)
        {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType(type);

            File cache = CacheFileProvider.cacheDirFor(this, 1);
            File dest = null;
            if(path != null)
            {
                File source = new File(path);
                dest = new File(cache, source.getName());
                if(!source.canRead() || !Utilities.Files.copyFile(source, dest))
                {
                    dest = null;
                }
            }
            else if(data != null)
            {
                try
                {
                    dest = Utilities.Files.createSharingFile(cache);
                    try (FileOutputStream fos = new FileOutputStream(dest)) 
                    {
                        fos.write(data);
                    }
                    catch(IOException ex)
                    {
                        ex.printStackTrace();
                        dest = null;
                    }
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }
            }
            if(dest != null)
            {
                Uri uriForPath = CacheFileProvider.uriFor(this, dest);
                if(uriForPath != null)
                {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uriForPath);
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(sendIntent, null);
                    startActivityForResult(chooser, 1004);
                    shareIntent = sendIntent;
                }
            }
        }
    }
    
    @Keep
    public void doShareTextIntent(String text)
    {
        if(shareIntent == null)
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType("text/plain");
            
            Intent chooser = Intent.createChooser(intent, null);
            startActivityForResult(chooser, 1004);
            shareIntent = intent;
        }
    }
    
    @Keep
    public boolean doViewIntent(String link)
    {
        boolean success = false;
        try
        {
            Intent getLink = new Intent(Intent.ACTION_VIEW);
            getLink.setData(Uri.parse(link));
            startActivity(getLink);
            success = true;
        }
        catch(ActivityNotFoundException ex)
        {
            // No application can view the link
        }
        return success;
    }
    
    public void doPerformNotchCalibration(View view)
    {
        nativePerformNotchCalibration(null);
    }
    
    public final void startNextStartupTask()
    {
        if(!startupComplete && !startupCompletePending)
        {
            if(startupTasks.size() > 0)
            {
                Runnable queued = startupTasks.remove();
                runOnUiThread(new ActionRunnable(0, this, queued));
            }
            else
            {
                boolean hasOverlay = (overlay != null && overlay.getActiveSection() != null);
                nativeStartupComplete(-1, false, hasOverlay, isDriveSyncEnabled());
            }
        }
    }
    
    public final void continueStartup(boolean isContinue)
    {
        awaitingSignIn = true;
        if (signInResolved || !isGoogleSignInEnabled())
        {
            awaitingSignIn = false;
            if(isContinue)
                startNextStartupTask();
        }
    }
    
    public static void notifySystemUiVisibility(int vis)
    {
        nativeSystemUiVisibilityChange(vis);
    }
    
    public final void audioFocusChanged(boolean focused)
    {
        nativeAudiofocusChanges(focused);
    }
    
    public final void externalAudioChanged(boolean music, boolean movie, boolean passthru)
    {
        nativeExternalAudioChanges(music, movie, passthru);
    }

    public static String replaceStrings(String token)
    {
        return nativeStringReplace(token);
    }
    
    public final void setNotchSizeOverride(int size)
    {
        nativeSetNotchSizeOverride(size);
    }
    
    @Keep
    public void setRenderUnderNotch(boolean renderUnderNotch)
    {
        getPrefs().edit().putBoolean("RenderUnderNotch", renderUnderNotch).apply();
        runOnUiThreadOrQueue(false, new GameActivityAction(this, 14));
    }
    
    /**
     * Low memory warning levels from TRIM_MEMORY_RUNNING_MODERATE up to
     * TRIM_MEMORY_RUNNING_CRITICAL are passed on to the native code.
     */
    @Override
    public final void onTrimMemory(int level)
    {
        // RUNNING_LOW falls inside this range; UI_HIDDEN and the background levels are above it
        // and are ignored.
        if(level >= TRIM_MEMORY_RUNNING_MODERATE && level <= TRIM_MEMORY_RUNNING_CRITICAL)
        {
            nativeLowMemory();
        }
    }
    
    @Keep
    public void setCurrentLocale(final String preference)
    {
        String localePreference = preference == null?"":preference;
        getPrefs().edit().putString("_locale", localePreference).apply();
    }
    
    @Keep
    public void restartApp()
    {
        PackageManager pm = getPackageManager();
        if(pm == null) return;
        
        Intent restart = pm.getLaunchIntentForPackage(getPackageName());
        if(restart == null) return;

        if(Build.VERSION.SDK_INT >= 29)
        {
            finishAffinity();
            startActivity(restart);
        }
        else
        {
            try
            {
                restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Get a pending intent to restart the app.
                PendingIntent pendingIntent = PendingIntent.getActivity
                    (this, 4759203, restart,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );
                // Get the controlling alarm from the OS and set it to trigger the pending intent in 100 milliseconds.
                AlarmManager ams = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if(ams != null)
                    ams.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
            }
            catch (IllegalArgumentException ex)
            {
                ex.printStackTrace();
            }
        }
        System.exit(0);
    }

    @Keep
    public void sendNotification(String title, String body, int messageID)
    {
        if(Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            return;
        
        try
        {
            // Create an intent which triggers this activity
            Intent intent = new Intent(this, this.getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

            // Make PendingIntent for notification
            PendingIntent pending = PendingIntent.getActivity
                    (
                        this,
                        0, // requestCode for cancelling
                        intent,
                        PendingIntent.FLAG_IMMUTABLE
                    );

            
            // Make notification show big text.
            BigTextStyle notiBigStyle = new BigTextStyle();
            notiBigStyle.bigText = NotificationBuilder.limitCharSequenceLength(body);

            NotificationBuilder b = new NotificationBuilder(this, "general");
            b.notification.icon = R.mipmap.notification_icon;
            Resources res = this.getResources();
            Bitmap picture = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);
            IconCompat icon = null;
            if (picture != null)
            {
                icon = IconCompat.createWithBitmap(picture);
            }
            
            b.largeIcon = icon;
            b.contentTitle = NotificationBuilder.limitCharSequenceLength(title);
                
            b.contentText = NotificationBuilder.limitCharSequenceLength(body);
            b.contentIntent = pending;
            b.priority = 0;
            b.setStyle(notiBigStyle);

            
            b.setAutoCancel(true);
            
            NotificationManagerCompat notification = NotificationManagerCompat.from(this);
            
            notification.notify(messageID, b.build());
        }
        catch(IllegalArgumentException ex)
        {
            ex.printStackTrace();
        }
    }
    
    @Keep
    public void addAndroidPreference(String key, String value)
    {
        String result = getPrefs().getString(key, null);
        if(result == null)
        {
            if(!value.isEmpty())
            {
                getPrefs().edit().putString(key,value).apply();
            }
        }
    }
    
    @Keep
    public void setTextInputLocales(String[] tags)
    {
        textInputLocales = null;
        if(tags != null)
        {   
            textInputLocales = LocaleList.forLanguageTags(TextUtils.join(",", tags));       
        }
    }
    
    @Keep
    public void onCheckGoogleSignIn()
    {
        if(isGoogleSignInEnabled() && googlePlay != null)
        {
            signInResolved = false;
            googlePlay.signInHelper.signIn(false);
        }
        else if(googlePlay != null)
        {
            googlePlay.disconnect();
        }
    }
    @Keep
    public String getAndroidPreference(String key)
    {
        return getPrefs().getString(key, null);
    }
    
    @Keep
    public void onCheckKeyboardVisibility()
    {
        Rect rect = new Rect();
        Window decorWindow = this.getWindow();
        View decorView = decorWindow.getDecorView();
        
        decorView.getWindowVisibleDisplayFrame(rect);
        
        nativeEventKeyboardCheckVisibility(rect.left, rect.top, rect.right, rect.bottom);
    }
    
    @Keep
    public FeralGooglePlayServices getGooglePlay()
    {
        return googlePlay;
    }
    
    @Keep
    public FeralGoogleBillingServices getBilling()
    {
        return billing;
    }
    
    @Keep
    public FeralAudioDeviceDetector getAudioDeviceDetector()
    {
        return audioDeviceDetector;
    }
    
    @Keep
    public FeralInputDeviceDetector getInputDeviceDetector()
    {
        return inputDeviceDetector;
    }
    
    @SuppressLint("HardwareIds")
    @Keep
    public String getAndroidID()
    {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Keep
    public void addDialogFocus(boolean visible)
    {
        boolean dialogsOpen;
        
        synchronized(dialogLock)
        {
            if(visible)
                dialogsOpen = (++dialogFocusCount == 1);
            else
                dialogsOpen = (--dialogFocusCount == 0);

            if (dialogsOpen)
                nativeSetDialogsOpen(visible);
        }
    }
    
    @Keep
    public FeralOverlay getFeralOverlay()
    {
        if(overlay == null)
        {
            overlay = new FeralOverlay();
            overlay.listener = this;

            onOverlayCreated();
        }
        else if(!overlay.dismissed && activityStarted)
        {
            overlay.activity = this;
            if(overlay.sections.size() > 0) {
                overlay.activity.runOnUiThread(new FragmentViewsTask(overlay, 7));
            }
        }
        return overlay;
    }
    
    public final SettingsTabsFragment getOptionsMenu()
    {
        FeralOverlay overlay = this.overlay;
        SettingsTabsFragment fragment = (overlay != null) ? (SettingsTabsFragment)overlay.sections.get(1) : null;
        if (fragment == null)
        {
            fragment = new SettingsTabsFragment();
            
            if(overlay != null && !overlay.sections.containsKey(1))
            {
                fragment.titleId = R.string.GenericUI_MenuTitleOptions;
                fragment.overlay = overlay;
                overlay.sections.put(1, fragment);
            }
        }
        return fragment;
    }

    @Keep
    public static void setCurrentThreadPriority(String priority)
    {
        int priorityLevel = Process.THREAD_PRIORITY_BACKGROUND;
        switch(priority)
        {
            case "THREAD_PRIORITY_AUDIO": case "THREAD_PRIORITY_DEFAULT":
            {
                priorityLevel = Process.THREAD_PRIORITY_DEFAULT;
            } break;
            case "THREAD_PRIORITY_VIDEO":
            {
                priorityLevel = Process.THREAD_PRIORITY_VIDEO;
            } break;
            case "THREAD_PRIORITY_URGENT_AUDIO":
            {
                priorityLevel = Process.THREAD_PRIORITY_URGENT_AUDIO;
            } break;
            case "THREAD_PRIORITY_FOREGROUND":
            {
                priorityLevel = Process.THREAD_PRIORITY_FOREGROUND;
            } break;
            case "THREAD_PRIORITY_URGENT_DISPLAY":
            {
                priorityLevel = Process.THREAD_PRIORITY_URGENT_DISPLAY;
            } break;
            case "THREAD_PRIORITY_BACKGROUND":
            {
                priorityLevel = Process.THREAD_PRIORITY_BACKGROUND;
            } break;
            case "THREAD_PRIORITY_DISPLAY":
            {
                priorityLevel = Process.THREAD_PRIORITY_DISPLAY;
            } break;
            case "THREAD_PRIORITY_LESS_FAVORABLE":
            {
                priorityLevel = Process.THREAD_PRIORITY_LESS_FAVORABLE;
            } break;
            case "THREAD_PRIORITY_MORE_FAVORABLE":
            {
                priorityLevel = Process.THREAD_PRIORITY_MORE_FAVORABLE;
            } break;
            case "THREAD_PRIORITY_LOWEST":
            {
                priorityLevel = Process.THREAD_PRIORITY_LOWEST;
            } break;
            default: { return; }
        }
        try
        {
            Process.setThreadPriority(priorityLevel);
        }
        catch(Exception ex)
        {
        }
    }
    
    /**
     * Empty hooks for subclasses that use the network login; the client id defaults to null.
     */
    @Keep
    public void onFeralNetLoginResult(int result, String response) {}
    
    @Keep
    public void onFeralNetStatus(boolean fok) {}
    
    @Keep
    public String getFeralNetServerClientID()
    {
        return null;
    }

    /**
     * Registering an id that already exists updates its name and description, so calling this on
     * every onCreate is allowed.
     */
    public final void createNotificationChannel(int importance, String name, String descriptionText, String serviceName)
    {
        NotificationChannel channel = new NotificationChannel(serviceName, name, importance);
        channel.setDescription(descriptionText);

        // Register the channel with the system.
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if(notificationManager != null)
            notificationManager.createNotificationChannel(channel);
    }
    
    private static native void nativeAudiofocusChanges(boolean p0);

    private static native boolean nativeDialogComplete(int p0, int p1, int p2, Object[] p3);

    private static native boolean nativeDialogCompleteCustom(int p0, String p1);

    private static native void nativeEventKeyboardCheckVisibility(int p0, int p1, int p2, int p3);

    public static native void nativeEventKeyboardClosed();

    private static native void nativeExternalAudioChanges(boolean p0, boolean p1, boolean p2);

    private static native void nativeExternalAudioInitial(boolean p0, boolean p1, boolean p2);

    public static native boolean nativeGetBuildType();

    private static native void nativeGooglePlayConnected(String p0);

    public static native void nativeLowMemory();

    private static native void nativeOnKeyboardConnected();

    private static native void nativeOnKeyboardDisconnected();

    private static native void nativeOnMouseConnected();

    private static native void nativeOnMouseDisconnected();

    public static native void nativeOnTouchEvent(MotionEvent p0);

    private static native void nativeOverlayUpdated(boolean p0);

    public static native void nativePerformNotchCalibration(Object p0);

    private static native void nativeSendEmailComplete();

    public static native void nativeSetDialogsOpen(boolean p0);

    private static native void nativeSetGoogleDriveEnabled(boolean p0);

    public static native void nativeSetIntentData(String p0);

    private static native int nativeSetNotchSizeOverride(int p0);

    private static native void nativeShareContentComplate();

    /**
     * The first argument is 2 from handleStartupState and -1 when the queue runs out or runSafely
     * catches an exception.
     */
    private static native void nativeStartupComplete(int p0, boolean p1, boolean p2, boolean p3);

    private static native void nativeStartupState(long p0, Object p1);

    private static native String nativeStringReplace(String p0);

    private static native void nativeSystemUiVisibilityChange(int p0);

    private static native void nativeTextInputComplete(boolean p0, String p1);

    private static native String nativeTextInputUpdate(String p0, String p1, int p2, int p3, int p4);
    
    /**
     * Field names are kept through shrinking so they can be found by name; mLevel and mMax are -1
     * when the battery intent lacked those extras.
     */
    @Keep
    public static class BatteryStatus
    {
        @KeepName
        boolean mIsCharging;
        @KeepName
        int mLevel;
        @KeepName
        int mMax;
        @KeepName
        boolean mLowPowerMode;

        public BatteryStatus(boolean mIsCharging, int mLevel, int mMax, boolean mLowPowerMode)
        {
            this.mIsCharging = mIsCharging;
            this.mLevel = mLevel;
            this.mMax = mMax;
            this.mLowPowerMode = mLowPowerMode;
        }
    }
}
