/*
 * Handles a button press on a dialog raised for a LicenseResultHandler. It treats the handler's
 * context as a FeralGameActivity, and the mode fixed at construction picks the action; which
 * button was pressed is ignored.
 */
package com.belrebex.framework;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class ActivityDialogClickListener implements DialogInterface.OnClickListener {
	public final int mode;
	public final LicenseResultHandler owner;

	public ActivityDialogClickListener(LicenseResultHandler owner, int mode) {
		this.mode = mode;
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int button) {
		switch (this.mode) {
			case 0:
				FeralGameActivity activity = (FeralGameActivity) this.owner.context;
				activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + activity.getPackageName())));
				activity.finish();
				break;

			case 1:
				((FeralGameActivity) this.owner.context).finish();
				break;

			case 2:
				((FeralGameActivity) this.owner.context).restartApp();
				break;

			default:
				((FeralGameActivity) this.owner.context).finish();
				break;
		}
	}
}
