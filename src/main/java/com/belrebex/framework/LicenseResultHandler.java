/*
 * Receives license check results for a FeralGameActivity and also sends billing log events through
 * a Transport, treating its context object as whichever of the two the method needs. The boolean
 * flag is used both ways: logEvent skips sending while it is set, and allow sets it so
 * startNextStartupTask runs at most once per handler. Denials become a DeviceDialogRunnable posted
 * to the UI thread.
 */
package com.belrebex.framework;

import com.google.android.datatransport.Event;
import com.google.android.datatransport.Transport;
import com.google.android.gms.internal.play_billing.zzb;
import com.google.android.gms.internal.play_billing.zzhe;
import com.google.android.vending.licensing.LicenseCheckerCallback;

public final class LicenseResultHandler implements LicenseCheckerCallback {
	public boolean initFailed;
	public Object context;

	public LicenseResultHandler(boolean initFailed, String context) {
		this.initFailed = initFailed;
		this.context = context;
	}

	public void logEvent(zzhe logEvent) {
		if (this.initFailed) {
			zzb.zzk("BillingLogger", "Skipping logging since initialization failed.");
			return;
		}

		try {
			Transport transport = (Transport) this.context;
			transport.send(Event.ofData(logEvent));
		} catch (Throwable t) {
			zzb.zzk("BillingLogger", "logging failed.");
		}
	}

	@Override
	public void allow(int reason) {
		Object obj = FeralGameActivity.dialogLock;
		// Checking and setting the flag under dialogLock keeps two concurrent allow calls from
		// both starting the next task.
		synchronized (obj) {
			if (!((FeralGameActivity) this.context).isFinishing()) {
				if (!this.initFailed) {
					this.initFailed = true;
					((FeralGameActivity) this.context).startNextStartupTask();
				}

			}
		}
	}

	@Override
	public void applicationError(int errorCode) {
		if (!((FeralGameActivity) this.context).isFinishing()) {
			// Error code 3 is passed on as reason 8119 and any other code as 2584, and dontAllow
			// chooses the dialog variant from that.
			if (errorCode == 3) {
				dontAllow(8119);
			} else {
				dontAllow(2584);
			}

		}
	}

	@Override
	public void dontAllow(int reason) {
		FeralGameActivity activity = (FeralGameActivity) this.context;
		if (!activity.isFinishing()) {
			if (reason == 2584) {
				activity.runOnUiThread(new DeviceDialogRunnable(this, 0, 1));
			} else {
				activity.runOnUiThread(new DeviceDialogRunnable(this, 1, 1));
			}

		}
	}

	public LicenseResultHandler() {
	}
}
