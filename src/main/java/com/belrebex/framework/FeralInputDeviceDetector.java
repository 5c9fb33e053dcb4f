/*
 * Tracks connected input devices, sorts each one into gamepad, mouse or keyboard, and reports each
 * addition and removal to native code with a kind tag of "g", "m" or "k". Added ids are queued in
 * pendingDevices, and a DeviceDialogRunnable is scheduled 250 ms later on a single-thread
 * executor. Changes and removals are handled at once. All list changes in the listener paths
 * happen under the static deviceLock. Gamepads also update the vibration map of controllerTracker,
 * keyboard and mouse changes notify their activities, and no listener event is handled when
 * nativeInitialise returned false.
 */
package com.belrebex.framework;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;

import androidx.annotation.Keep;

import com.google.android.gms.common.annotation.KeepName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@KeepName
class FeralInputDeviceDetector implements InputManager.InputDeviceListener {
    /**
     * Static, so every detector instance shares one lock; rescanDevices takes it again while
     * onInputDeviceChanged already holds it, which Java monitors allow.
     */
    public static final Object deviceLock = new Object();

    public final InputManager inputManager;

    /**
     * Ids confirmed by rescanDevices; onInputDeviceRemoved ignores any id missing from this list.
     */
    public final ArrayList<Integer> connectedDevices;
    public final ArrayList<Integer> mouseDevices;
    public final ArrayList<Integer> keyboardDevices;
    public final ArrayList<Integer> gamepadDevices;
    public final boolean nativeReady;
    public final FeralGameActivity activity;
    public final TaskExecutor scheduler;
    public FeralGameActivity keyboardActivity;
    public FeralGameActivity mouseActivity;
    public VibrationHandler controllerTracker;
    public boolean trackingDisabled = false;
    /**
     * Ids passed to onInputDeviceAdded and queued for the delayed task; onInputDeviceChanged skips
     * them and onInputDeviceRemoved just drops them.
     */
    public final ArrayList<Integer> pendingDevices;
    public boolean ready;
    public boolean trackingEnabled;

    public FeralInputDeviceDetector(FeralGameActivity activity) {
        super();
        this.activity = activity;
        inputManager = (InputManager) (activity.getSystemService(Context.INPUT_SERVICE));
        connectedDevices = new ArrayList<>();
        mouseDevices = new ArrayList<>();
        keyboardDevices = new ArrayList<>();
        gamepadDevices = new ArrayList<>();
        scheduler = new TaskExecutor(Executors.newSingleThreadScheduledExecutor());
        pendingDevices = new ArrayList<>();
        ready = false;
        trackingEnabled = false;
        // Called last, after all the lists exist; its result gates every listener method and
        // setTrackingEnable.
        nativeReady = nativeInitialise();
    }

    private static native boolean nativeInitialise();

    private static native void nativeInputDeviceAdded(int id, String desc, String name, int vendor, int product, int keyboardType, InputDevice.MotionRange[] axes);

    private static native void nativeInputDeviceRemoved(int id);

    public final void addGamepad(int id) {
        InputDevice device = inputManager.getInputDevice(id);
        Integer idObj = id;
        // Duplicate ids, and ids the system no longer knows, are ignored, so repeated change
        // events do not report the same gamepad twice.
        if (!gamepadDevices.contains(idObj) && device != null) {
            gamepadDevices.add(idObj);
            if (controllerTracker != null) {
                HashMap devices = controllerTracker.devices;
                VibratorHolder vibrationDevice = new VibratorHolder(id);
                // Only devices with a vibrator join the tracker map, and the tracker picks its
                // active device when the first one arrives (map size 1). A gamepad without a
                // vibrator, while the map is still empty, clears the vibrator and the active
                // device instead.
                if (vibrationDevice.hasVibrator) {
                    devices.put(id, vibrationDevice);
                    if (devices.size() == 1)
                        controllerTracker.updateActiveDevice();
                } else if (devices.size() == 0) {
                    controllerTracker.vibration.setVibrator(null);
                    controllerTracker.activeDevice = null;
                }
            }
            // Native code is told about the gamepad whether or not a tracker is set, with its
            // motion ranges passed as the axis array.
            nativeInputDeviceAdded(id, "g", device.getName(), device.getVendorId(), device.getProductId(), device.getKeyboardType(), device.getMotionRanges().toArray(new InputDevice.MotionRange[0]));
        }
    }

    public final void addKeyboard(int id) {
        InputDevice device = inputManager.getInputDevice(id);
        Integer idObj = id;
        if (!keyboardDevices.contains(idObj) && device != null) {
            keyboardDevices.add(idObj);
            if (keyboardActivity != null)
                keyboardActivity.keyboardConnected();
            nativeInputDeviceAdded(id, "k", device.getName(), device.getVendorId(), device.getProductId(), device.getKeyboardType(), null);
        }

    }

    public final void addMouse(int id) {
        InputDevice device = inputManager.getInputDevice(id);
        Integer idObj = id;
        if (!mouseDevices.contains(idObj) && device != null) {
            mouseDevices.add(idObj);
            // Notifies only on the change from no mice to one; a second mouse joins the list
            // silently.
            if (mouseActivity != null && mouseDevices.size() == 1)
                mouseActivity.mouseConnected();
            // The keyboard-type slot carries 0 when all the SOURCE_MOUSE bits are set and 1
            // otherwise, for example for a device that reports only SOURCE_MOUSE_RELATIVE.
            nativeInputDeviceAdded(id, "m", device.getName(), device.getVendorId(), device.getProductId(), ((device.getSources() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) ? 0 : 1, null);
        }
    }

    // Classify a device: 1 gamepad, 2 mouse, 3 keyboard, 0 ignored.
    public final int classifyDevice(int id) {
        InputDevice device = inputManager.getInputDevice(id);
        int result = 0;

        // A null device, a device with vendor id 0, and the five devices matched here by exact
        // name are never classified and give 0.
        if (device != null && device.getVendorId() != 0 && !device.getName().equals("uinput-fpc") && !device.getName().equals("qbt_key_input") && !device.getName().equals("hid-over-i2c 04F3:31A8 P11 Pro Gen2 TouchPad Touchpad") && !device.getName().equals("uinput-goodixfp") && !device.getName().equals("Microsoft Microsoft® SideWinder™ X3 Mouse Consumer Control")) {
            int sources = device.getSources();

            // The mouse test runs first: any pointer source counts unless gamepad, touchscreen or
            // stylus bits are also set, so a touch panel that also reports a mouse source is not a
            // mouse.
            if (((sources & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE || (sources & InputDevice.SOURCE_MOUSE_RELATIVE) == InputDevice.SOURCE_MOUSE_RELATIVE) && (sources & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD && (sources & InputDevice.SOURCE_TOUCHSCREEN) != InputDevice.SOURCE_TOUCHSCREEN && (sources & InputDevice.SOURCE_STYLUS) != InputDevice.SOURCE_STYLUS)
                result = 2;
            else {
                int keyboardType = device.getKeyboardType();

                // The keyboard test needs only some bit in common with SOURCE_KEYBOARD, and then
                // requires keyboard type 2, 3 or 4 with no gamepad or touchscreen bits; type 0 or
                // 1 leaves the device unclassified here.
                if ((sources & InputDevice.SOURCE_KEYBOARD) != 0 && (sources & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD && (sources & InputDevice.SOURCE_TOUCHSCREEN) != InputDevice.SOURCE_TOUCHSCREEN && (keyboardType == 4 || keyboardType == 3 || keyboardType == 2))
                    result = 3;
                else {
                    // A gamepad needs all the gamepad bits plus the joystick class; such a device
                    // with keyboard type 1 gives 1, but with type 3 it gives 0.
                    if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD && (sources & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 && !(keyboardType == 4 || keyboardType == 3))
                        result = 1;
                }
            }
            if (result != 0) {
                device.getName();
                Integer.toHexString(sources);
                device.getVendorId();
                device.getProductId();
            }
        }
        return result;
    }

    public final void removeGamepad(int id) {
        Integer idObj = id;
        // Ids not in the list are ignored, so removal can be called for any id, as
        // onInputDeviceChanged does.
        int pos = gamepadDevices.indexOf(idObj);
        if (pos >= 0) {
            gamepadDevices.remove(pos);
            if (controllerTracker != null) {
                Object removed = controllerTracker.devices.remove(idObj);
                VibratorHolder active = controllerTracker.activeDevice;
                // The tracker picks again when the removed holder was the active one, or when none
                // was active.
                if (removed == active || active == null) {
                    controllerTracker.activeDevice = null;
                    controllerTracker.updateActiveDevice();
                }
            }
            // Each kind's removal is reported to native code, as its addition was.
            nativeInputDeviceRemoved(id);
        }
    }

    public final void removeMouse(int id) {
        Integer idObj = id;
        int pos = mouseDevices.indexOf(idObj);
        if (pos >= 0) {
            mouseDevices.remove(pos);
            // Tells the activity only when the last mouse goes.
            if (mouseActivity != null && mouseDevices.isEmpty())
                mouseActivity.mouseDisconnected();
            nativeInputDeviceRemoved(id);
        }
    }

    public final void rescanDevices() {
        synchronized (deviceLock) {
            int[] ids = inputManager.getInputDeviceIds();
            // Copy of the previous ids; matched entries are overwritten with -1 so only vanished
            // ids stay non-negative, which relies on device ids never being negative. For example,
            // old [5, 7] and current [5, 9] keeps 5, queues 9 through onInputDeviceAdded and
            // reports 7 removed.
            ArrayList<Integer> oldDevices = new ArrayList<>(connectedDevices);
            connectedDevices.clear();
            for (int id : ids) {
                InputDevice device;
                device = inputManager.getInputDevice(id);
                // Devices with vendor id 0 are skipped, as in classifyDevice; an id whose device
                // comes back null still goes through.
                if (device != null && (device.getVendorId() == 0)) {
                    continue;
                }
                int pos = oldDevices.indexOf(id);
                // New ids are not put in connectedDevices here; they go through the delayed add
                // path.
                if (pos < 0)
                    onInputDeviceAdded(id);
                else {
                    oldDevices.set(pos, -1);
                    connectedDevices.add(id);
                }
            }

            for (int i : oldDevices) {
                // Vanished ids are only reported to native code, and the per-kind lists and
                // activity notices are left as they are on this path.
                if (i >= 0)
                    nativeInputDeviceRemoved(i);
            }
        }
    }

    @Keep
    public boolean isKeyboardConnected() {
        return !keyboardDevices.isEmpty();
    }

    @Keep
    public boolean isMouseConnected() {
        return !mouseDevices.isEmpty();
    }

    @Override
    public final void onInputDeviceAdded(int id) {
        Integer idObj;

        if (!nativeReady)
            return;
        synchronized (deviceLock) {
            idObj = id;
            // Delay handling newly added devices.
            pendingDevices.add(idObj);
            // Without an executor, the id stays queued and no task runs.
            ScheduledExecutorService executor = (ScheduledExecutorService) scheduler.executor;
            if (executor != null)
                executor.schedule(new DeviceDialogRunnable(this, id, 0), 250, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public final void onInputDeviceChanged(int id) {
        if (!nativeReady)
            return;

        int kind;

        synchronized (deviceLock) {
            Integer idObj = id;
            // Ids still queued are left to the scheduled task.
            if (pendingDevices.contains(idObj))
                return;
            rescanDevices();
            // Rescans first so that connectedDevices is current, then classifies this one device.
            kind = classifyDevice(id);

            // Each kind is either added or removed, so a device whose kind changes moves between
            // lists; for example, kind 2 removes any gamepad entry, adds the mouse and drops any
            // keyboard entry.
            if (kind == 1)
                addGamepad(id);
            else
                removeGamepad(id);

            if (kind == 2)
                addMouse(id);
            else
                removeMouse(id);

            if (kind == 3)
                addKeyboard(id);
            else {
                // Keyboard removal is done inline, and it notifies the activity for each keyboard
                // removed, not only the last.
                int pos = keyboardDevices.indexOf(idObj);
                if (pos >= 0) {
                    keyboardDevices.remove(pos);
                    if (keyboardActivity != null)
                        keyboardActivity.keyboardDisconnected();
                    nativeInputDeviceRemoved(id);
                }
            }
        }
    }

    @Override
    public final void onInputDeviceRemoved(int deviceId) {
        if (!nativeReady)
            return;
        Integer deviceIdObj;
        synchronized (deviceLock) {
            deviceIdObj = deviceId;
            int pos = pendingDevices.indexOf(deviceIdObj);

            // A queued id is just taken off the queue, and nothing is reported to native code or
            // the activities on this path.
            if (pos >= 0)
                pendingDevices.remove(pos);
            else {
                // Only ids in connectedDevices are removed from the per-kind lists; all other ids
                // are ignored.
                pos = connectedDevices.indexOf(deviceIdObj);
                if (pos >= 0) {
                    connectedDevices.remove(pos);
                    removeMouse(deviceId);
                    pos = keyboardDevices.indexOf(deviceIdObj);
                    if (pos >= 0) {
                        {
                            keyboardDevices.remove(pos);
                            if (keyboardActivity != null)
                                keyboardActivity.keyboardDisconnected();
                            nativeInputDeviceRemoved(deviceId);
                        }
                    }
                    removeGamepad(deviceId);
                }
            }
        }
    }

    @Keep
    public void setTrackingEnable(boolean enable) {
        // True only when enabling was asked for, native setup succeeded and trackingDisabled is
        // false; the UI-thread task is posted even when disabling.
        trackingEnabled = enable && nativeReady && !trackingDisabled;
        if (nativeReady)
            activity.runOnUiThread(new InputDeviceRunnable(this, 0));
    }
}
