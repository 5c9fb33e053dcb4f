/*
 * Serves either the input-device detector or the licence flow. For a device, it classifies a
 * pending id under the detector's shared lock as gamepad, mouse or keyboard, records it as
 * connected and passes it to the matching add method; ids classed other than 1, 2 or 3 are
 * dropped. For the licence flow, it builds a dialog whose buttons report back through
 * ActivityDialogClickListener ids.
 */
package com.belrebex.framework;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

import com.belrebex.railroads_android.R;

/**
 * mode 0 processes a pending input device. Any other value shows the licence dialog, with
 * value selecting the dialog kind.
 */
public final class DeviceDialogRunnable implements Runnable {

    public final int mode;
    public final int value;

    public final Object target;

    public DeviceDialogRunnable(Object target, int value, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                FeralInputDeviceDetector det = (FeralInputDeviceDetector) this.target;
                int deviceId = this.value;

                // The whole check, classify and remove sequence runs under one lock, so two
                // runnables for the same id cannot both add it.
                synchronized (FeralInputDeviceDetector.deviceLock) {
                    // contains and indexOf box the int id and compare by equals, which matches the
                    // Integer objects stored in the lists.
                    if (det.pendingDevices.contains(deviceId)) {
                        
                        // An id that is already connected is skipped, so a repeated event does not
                        // add the same device twice.
                        if (!det.connectedDevices.contains(deviceId)) {
                            int devType = det.classifyDevice(deviceId);

                            if (devType == 1) {
                                det.connectedDevices.add(Integer.valueOf(deviceId));
                                det.addGamepad(deviceId);
                            } else if (devType == 2) {
                                det.connectedDevices.add(Integer.valueOf(deviceId));
                                det.addMouse(deviceId);
                            } else if (devType == 3) {
                                det.connectedDevices.add(Integer.valueOf(deviceId));
                                det.addKeyboard(deviceId);
                            }
                        }
                    }
                    // The id leaves the pending list whatever the outcome, so each pending entry
                    // is handled once. Because pos is an int, remove uses the index overload.
                    int pos = det.pendingDevices.indexOf(deviceId);
                    if (pos >= 0) {
                        det.pendingDevices.remove(pos);
                    }
                }
                break;
            }
            default: {
                LicenseResultHandler sch = (LicenseResultHandler) this.target;
                int flags = this.value;

                // The context must be a FeralGameActivity; any other type throws
                // ClassCastException here.
                Context ctx = (FeralGameActivity) sch.context;
                
                AlertDialog.Builder bdr = new AlertDialog.Builder(new ContextThemeWrapper(ctx, R.style.feralDialogTheme));
                Resources res = ctx.getResources();

                // With flags 0 the dialog offers retry (listener id 2) or quit (3). With flags 1
                // it offers the Play Store (0) or quit (1). Any other value sets no title, message
                // or those buttons, and leaves the dialog cancelable.
                if (flags == 0) {
                    bdr.setMessage(res.getString(R.string.Activation_GoogleLicenceRetry))
                       .setTitle(res.getString(R.string.Activation_GoogleLicenceValidationProblem))
                       .setCancelable(false)
                       .setPositiveButton(res.getString(R.string.GenericUI_Retry), new ActivityDialogClickListener(sch, 2))
                       .setNegativeButton(res.getString(R.string.GenericUI_QuitGameGeneric), new ActivityDialogClickListener(sch, 3));

                } else if (flags == 1) {
                    bdr.setMessage(res.getString(R.string.Activation_GooglePurchaseMessage))
                       .setTitle(res.getString(R.string.Activation_GoogleLicenceInvalid))
                       .setCancelable(false)
                       .setPositiveButton(res.getString(R.string.Activation_GooglePlayStore), new ActivityDialogClickListener(sch, 0))
                       .setNegativeButton(res.getString(R.string.GenericUI_QuitGameGeneric), new ActivityDialogClickListener(sch, 1));
                }

                ErrorDialogClickListener emailListener = new ErrorDialogClickListener();
                String emailBtnTxt = res.getString(R.string.StockSpecificationAlerts_EmailSupport);
                // The neutral email button is added after either branch, so every dialog shown
                // here has it.
                bdr.setNeutralButton(emailBtnTxt, emailListener);

                bdr.show();

                break;
            }
        }
    }
}
