/*
 * Continues a cloud drive sync once a Task completes, whatever its outcome and without reading its
 * result. Mode 0 calls startSync and any other mode calls checkEntriesAndSync, each passing on the
 * server flag.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class CloudDriveCompletionListener implements OnCompleteListener {
	public final boolean server;
	public final FeralCloudDrive drive;
	public final int mode;

	public CloudDriveCompletionListener(FeralCloudDrive drive, boolean server, int mode) {
		this.mode = mode;
		this.drive = drive;
		this.server = server;
	}

	@Override
	public final void onComplete(Task task) {
		switch (this.mode) {
			default:
				FeralCloudDrive.checkEntriesAndSync(this.drive, this.server);
				break;

			case 0:
				FeralCloudDrive.startSync(this.drive, this.server);
				break;
		}
	}
}
