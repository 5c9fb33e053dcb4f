package com.belrebex.framework;

import android.hardware.input.InputManager;

import com.google.android.gms.tasks.OnCanceledListener;

import java.util.ArrayList;

/**
 * mode 0 toggles device tracking, 1 forwards a cancel, and any other value marks an empty task
 * aggregate as succeeded.
 */
public final class InputDeviceRunnable implements Runnable {

    public final int mode;
    public final Object target;

    public InputDeviceRunnable(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
        case 0:
            FeralInputDeviceDetector det = (FeralInputDeviceDetector) this.target;
            ArrayList activeDevices = det.connectedDevices;
            InputManager inputMgr = det.inputManager;

            if (det.trackingEnabled && det.ready) {
                inputMgr.registerInputDeviceListener(det, null);
                det.rescanDevices();
            } else {
                // Walks backwards from the last index, so entries removed during the loop do not
                // shift the ones still to visit.
                int idx = activeDevices.size();
                while (--idx >= 0) {
                    det.onInputDeviceRemoved(((Integer) activeDevices.get(idx)).intValue());
                }
                inputMgr.unregisterInputDeviceListener(det);
            }
            break;
        case 1:
            OnCanceledListener cancelListener = (OnCanceledListener) this.target;
            cancelListener.onCanceled();
            break;
        default:
            TaskAggregate aggregate = (TaskAggregate) this.target;
            // An empty join succeeds: the flags are set before listeners run, so every listener sees it.
            aggregate.completed = false;
            aggregate.successful = true;
            aggregate.notifyCompletion();
            break;
        }
    }
}
