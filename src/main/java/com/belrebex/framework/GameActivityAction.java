/*
 * Runnable that carries out one FeralGameActivity task, picked by an integer opcode. The tasks
 * include creating or dropping the offscreen web view, showing and removing the mouse capture
 * overlay, dialogs, the notch setting, advancing save backups, license checking and refreshing
 * purchases. Several cases end by calling startNextStartupTask, so those opcodes act as steps in a
 * startup chain where each step hands control to the next. The cases share state through fields on
 * the activity, such as offscreenWebView, mouseOverlay, driveServiceConnection and progressDialog,
 * which they create, read and clear.
 */
package com.belrebex.framework;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.framework.fragments.FeralMouseCaptureView;
import com.belrebex.framework.fragments.MouseCaptureFragment;
import com.belrebex.framework.fragments.NotchCalibrationFragment;
import com.belrebex.framework.fragments.QueuedDialogFragment;
import com.belrebex.framework.fragments.SplashFragment;
import com.belrebex.railroads_android.R;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.NullDeviceLimiter;

import java.util.Iterator;
import java.util.LinkedList;

/** Runs one of several activity tasks, selected by opcode. */
public final class GameActivityAction implements Runnable {
    /**
     * Selects the branch in run: values 0 through 22 have their own cases, and any other value
     * runs the purchase-refresh default.
     */
    public final int opcode;
    public final FeralGameActivity activity;

    public GameActivityAction(FeralGameActivity activity, int opcode) {
        this.opcode = opcode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        FeralGameActivity feralGameActivity = this.activity;
        switch (this.opcode) {
            case 0:
                // The web view is created only once; later calls with opcode 0 keep the existing
                // one until opcode 13 sets the field back to null.
                if (feralGameActivity.offscreenWebView == null) {
                    Context appContext = feralGameActivity.getApplicationContext();
                    FeralOffscreenWebView webView = new FeralOffscreenWebView(appContext);
                    WebSettings settings = webView.getSettings();
                    // These settings let pages read local files and run JavaScript, while network
                    // loads are blocked and caching is turned off.
                    settings.setAllowContentAccess(false);
                    settings.setAllowFileAccess(true);
                    settings.setAllowFileAccessFromFileURLs(true);
                    settings.setJavaScriptEnabled(true);
                    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                    settings.setBlockNetworkLoads(true);
                    settings.setSupportZoom(false);
                    settings.setBuiltInZoomControls(false);
                    settings.setDatabaseEnabled(false);
                    settings.setSupportZoom(false);
                    settings.setLoadWithOverviewMode(false);
                    settings.setUseWideViewPort(false);
                    settings.setSafeBrowsingEnabled(false);
                    webView.setInitialScale(100);
                    // The view starts at 100 by 100 pixels; ActivityUiAction with a non-zero mode
                    // later resizes it using the same params-then-layout steps.
                    ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
                    if (layoutParams != null) {
                        layoutParams.width = 100;
                        layoutParams.height = 100;
                    } else {
                        layoutParams = new ViewGroup.LayoutParams(100, 100);
                    }
                    webView.setLayoutParams(layoutParams);
                    webView.width = 100;
                    webView.height = 100;
                    webView.layout(0, 0, webView.width, webView.height);
                    // One WebViewInterface object serves both as the page client and as the
                    // JavaScript bridge that pages see under the name "feral".
                    FeralOffscreenWebView.WebViewInterface webViewInterface = new FeralOffscreenWebView.WebViewInterface();
                    webView.setWebViewClient(webViewInterface);
                    webView.addJavascriptInterface(webViewInterface, "feral");
                    webView.setBackgroundColor(Color.TRANSPARENT);
                    feralGameActivity.offscreenWebView = webView;
                }
                return;
            case 1:
                // Case 1 needs a detector reporting a connected mouse and either a cursor bitmap
                // or an existing overlay; without these it does nothing.
                if (feralGameActivity.inputDeviceDetector != null && feralGameActivity.inputDeviceDetector.isMouseConnected()) {
                    if (feralGameActivity.cursorBitmap != null || feralGameActivity.mouseOverlay != null) {
                        // The overlay fragment is created and shown once, then reused, so later
                        // calls only update its cursor and clamp.
                        if (feralGameActivity.mouseOverlay == null) {
                            MouseCaptureFragment mouseCaptureFragment = new MouseCaptureFragment();
                            mouseCaptureFragment.overlayStyle = R.style.feralCaptureOverlay;
                            mouseCaptureFragment.show(feralGameActivity.getFragmentManager(), "MouseOverlay");
                            feralGameActivity.mouseOverlay = mouseCaptureFragment;
                        }
                        feralGameActivity.mouseOverlay.setCursor(feralGameActivity.cursorBitmap, feralGameActivity.cursorRect);
                        FeralMouseCaptureView captureView = feralGameActivity.mouseOverlay.captureView;
                        // When captureView is null the clamp is skipped here; opcode 18 applies
                        // cursorClamp again on its own.
                        if (captureView != null) {
                            captureView.setCursorClamp(feralGameActivity.cursorClamp);
                        }
                    }
                }
                return;
            case 2:
                if (feralGameActivity.mouseOverlay != null) {
                    // The overlay is removed only when there is no detector or the mouse is no
                    // longer connected; clearing the field lets opcode 1 build a new one later.
                    if (feralGameActivity.inputDeviceDetector == null || !feralGameActivity.inputDeviceDetector.isMouseConnected()) {
                        feralGameActivity.mouseOverlay.dismiss();
                        feralGameActivity.mouseOverlay = null;
                    }
                }
                return;
            case 3:
                feralGameActivity.startNextStartupTask();
                return;
            case 4:
                feralGameActivity.handleStartupState();
                return;
            case 5: {
                // The fragment is given the activity directly and shown full-screen and immersive.
                NotchCalibrationFragment calibrationFragment = new NotchCalibrationFragment();
                calibrationFragment.activity = feralGameActivity;
                calibrationFragment.isFullscreen = true;
                calibrationFragment.isImmersive = true;
                calibrationFragment.show(feralGameActivity.getFragmentManager(), "NotchCallibration");
                return;
            }
            case 6: {
                WindowManager.LayoutParams attributes = feralGameActivity.getWindow().getAttributes();
                // The short-edges cutout mode lets the window draw under the notch. The
                // preference defaults to true, and the attributes only take effect once written
                // back.
                attributes.layoutInDisplayCutoutMode = feralGameActivity.getPrefs().getBoolean("RenderUnderNotch", true)
                        ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                        : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                feralGameActivity.getWindow().setAttributes(attributes);
                return;
            }
            case 7:
                // Review prompt: #{game_name} in the template is replaced by getGameName(), and
                // the answer is handled by DialogResultHandler with 4.
                FeralCommonDialog.showConfirmDialog(feralGameActivity, new DialogResultHandler(feralGameActivity, 4), null,
                        feralGameActivity.getResources().getString(R.string.GenericUI_LeaveReview).replace("#{game_name}", feralGameActivity.getGameName()),
                        feralGameActivity.getResources().getString(R.string.GenericUI_Yes),
                        feralGameActivity.getResources().getString(R.string.GenericUI_Cancel));
                return;
            case 8: {
                MigrationController controller = feralGameActivity.migrationController;
                // The backup work runs under the shared lock; advance ends it with
                // finishDriveBackup when nothing is left to do.
                synchronized (MigrationController.LOCK) {
                    controller.advance(0);
                }
                return;
            }
            case 9:
                // Drive permission request whose Yes or No answer goes to DialogResultHandler with
                // 0.
                FeralCommonDialog.showConfirmDialog(feralGameActivity, new DialogResultHandler(feralGameActivity, 0),
                        feralGameActivity.getLocalizedString(R.string.GenericUI_CreateOrSyncSaveProfile_Title),
                        feralGameActivity.getLocalizedString(R.string.GenericUI_GoogleDrivePermissionRequest_Body),
                        feralGameActivity.getLocalizedString(R.string.GenericUI_Yes),
                        feralGameActivity.getLocalizedString(R.string.GenericUI_No));
                return;
            case 10:
                // Only records that sign-in has been resolved; this case starts no startup step.
                feralGameActivity.signInResolved = true;
                return;
            case 11:
                // Single-button notice: only Continue is supplied, the second button is null, and
                // the answer goes to DialogResultHandler with 3.
                FeralCommonDialog.showConfirmDialog(feralGameActivity, new DialogResultHandler(feralGameActivity, 3), null,
                        feralGameActivity.getResources().getString(R.string.GenericUI_GooglePlayAccountSignInFailure_Body),
                        feralGameActivity.getResources().getString(R.string.GenericUI_Continue), null);
                return;
            case 12: {
                SplashFragment splashFragment = new SplashFragment();
                splashFragment.splashTheme = R.style.feralSplashTheme;
                splashFragment.isFullscreen = true;
                splashFragment.show(feralGameActivity.getFragmentManager(), "Loading");
                // The splash is kept as loadingScreen, which gives later code a handle to it.
                feralGameActivity.loadingScreen = splashFragment;
                QueuedDialogFragment.canShowDialogs = true;
                FragmentManager fragmentManager = feralGameActivity.getFragmentManager();
                // Show every dialog that was queued before dialogs could be shown.
                while (true) {
                    // pop takes from the head, so queued dialogs appear in the order they were
                    // added, and each is removed from the queue as it is shown.
                    LinkedList pendingDialogs = QueuedDialogFragment.pendingDialogs;
                    if (pendingDialogs.isEmpty()) {
                        return;
                    }
                    ((QueuedDialogFragment) pendingDialogs.pop()).show(fragmentManager, null);
                }
            }
            case 13:
                // Only drops the activity's reference; the view object is not torn down here.
                feralGameActivity.offscreenWebView = null;
                return;
            case 14:
                // Posts opcode 6 through runOnUiThread, so the window attributes are written on
                // the UI thread.
                feralGameActivity.runOnUiThread(new GameActivityAction(feralGameActivity, 6));
                return;
            case 15:
                // Does nothing when no progress dialog exists; otherwise it dismisses the dialog
                // and clears the field.
                if (feralGameActivity.progressDialog != null) {
                    feralGameActivity.progressDialog.dismiss();
                    feralGameActivity.progressDialog = null;
                }
                return;
            case 16:
                // Requires progressDialog to be set; when it is null, this line throws
                // NullPointerException.
                feralGameActivity.progressDialog.listener = new DialogResultHandler(feralGameActivity, 5);
                return;
            case 17: {
                MigrationController controller = feralGameActivity.migrationController;
                // The startup backup: advance runs the pending work and, when nothing is left,
                // finishDriveBackup moves startup on.
                synchronized (MigrationController.LOCK) {
                    controller.advance(0);
                }
                return;
            }
            case 18:
                // Applies cursorClamp to an overlay that already exists, without the mouse checks
                // that opcode 1 makes.
                if (feralGameActivity.mouseOverlay != null) {
                    FeralMouseCaptureView captureView = feralGameActivity.mouseOverlay.captureView;
                    if (captureView != null) {
                        captureView.setCursorClamp(feralGameActivity.cursorClamp);
                    }
                }
                return;
            case 19:
                feralGameActivity.startNextStartupTask();
                return;
            case 20:
                // The license check runs only when nativeGetBuildType returns true.
                if (FeralGameActivity.nativeGetBuildType()) {
                    // The checker, its ServerPolicy and the LicenseResultHandler are created once,
                    // then kept on the activity as driveServiceConnection and overlayHelper for
                    // later calls.
                    if (feralGameActivity.driveServiceConnection == null) {
                        Object licenseCheckerRandom;
                        licenseCheckerRandom = FeralLicenseChecker.random;
                        byte[] bytes = FeralGameActivity.encodedData;
                        String packageName = feralGameActivity.getPackageName();
                        ServerPolicy serverPolicy = new ServerPolicy(feralGameActivity, new AESObfuscator(bytes, packageName, "android_id"));
                        feralGameActivity.driveServiceConnection = new FeralLicenseChecker(feralGameActivity, serverPolicy, "YOUR_LICENSE_PUBLIC_KEY");
                        LicenseResultHandler resultHandler = new LicenseResultHandler();
                        resultHandler.context = feralGameActivity;
                        resultHandler.initFailed = false;
                        feralGameActivity.overlayHelper = resultHandler;
                    }
                    FeralLicenseChecker licenseChecker = feralGameActivity.driveServiceConnection;
                    LicenseResultHandler callback = feralGameActivity.overlayHelper;
                    synchronized (licenseChecker) {
                        // A new response handler is built for each check, using a fresh value from
                        // the shared FeralLicenseChecker.random together with the checker's
                        // package name and version code.
                        LicenseResponseHandler validator = new LicenseResponseHandler(licenseChecker.policy, new NullDeviceLimiter(),
                                callback, FeralLicenseChecker.random.nextInt(), licenseChecker.packageName, licenseChecker.versionCode);
                        ServerPolicy policy = licenseChecker.policy;
                        long currentTimeMillis = System.currentTimeMillis();
                        int lastResponse = policy.lastResponse;
                        // A cached response that is still valid is reported straight away.
                        if ((lastResponse == 2584 || lastResponse == 21047) && (currentTimeMillis <= policy.validUntil || policy.retryCount < policy.maxRetries)) {
                            callback.allow(2584);
                        }
                        // The new check is queued and run even when a cached result was just
                        // reported, so the callback can receive both results.
                        licenseChecker.pendingChecks.offer(validator);
                        licenseChecker.runChecks();
                    }
                }
                // Startup moves on here only when no checker exists, which happens when the
                // build-type check was false and no checker was made earlier.
                if (feralGameActivity.driveServiceConnection == null) {
                    feralGameActivity.startNextStartupTask();
                    return;
                }
                return;
            case 21:
                // A non-zero clearUserDataRequestId sends startup through a dialog step instead of moving
                // it on directly.
                if (feralGameActivity.clearUserDataRequestId != 0) {
                    feralGameActivity.runOnUiThreadOrQueue(true, new ActionRunnable(1, feralGameActivity, new DialogResultHandler(feralGameActivity, 1)));
                    return;
                } else {
                    feralGameActivity.startNextStartupTask();
                    return;
                }
            case 22:
                // Sign-in is started here at most once, guarded by signInRetried.
                if (!feralGameActivity.signInRetried && feralGameActivity.isGoogleSignInEnabled()) {
                    feralGameActivity.googlePlay.signInHelper.signIn(false);
                    feralGameActivity.signInRetried = true;
                }
                // continueStartup(false) runs whether or not sign-in was started;
                // startNextStartupTask follows only if awaitingSignIn is false afterwards.
                feralGameActivity.continueStartup(false);
                if (!feralGameActivity.awaitingSignIn) {
                    feralGameActivity.startNextStartupTask();
                }
                return;
            default:
                // The default case refreshes purchases only when billing exists, then always moves
                // startup on.
                if (feralGameActivity.billing != null) {
                    feralGameActivity.billing.refreshInAppPurchases();
                }
                feralGameActivity.startNextStartupTask();
        }
    }

    /**
     * This constructor always selects opcode 8, so run advances the migration controller under
     * MigrationController.LOCK.
     */
    public GameActivityAction(FeralGameActivity activity, boolean flag) {
        this.opcode = 8;
        this.activity = activity;
    }
}
