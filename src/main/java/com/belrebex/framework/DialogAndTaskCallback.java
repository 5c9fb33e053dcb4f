/*
 * Serves one target in two roles: a dialog listener for a FeralAssetPacksHandler, and a Task
 * continuation used while finding a drive save folder. As a continuation, mode 1 stores a
 * successful task's result on a SyncFileEntry, while any other mode checks that the target
 * DriveFolder is a folder and passes it on. A failure in either throws IOException, which fails
 * the continued task.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.DialogListener;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.io.IOException;

import app.drive.DriveEntry;
import app.drive.DriveFolder;

public final class DialogAndTaskCallback implements DialogListener, Continuation {
	public final int mode;
	public final Object target;

	public DialogAndTaskCallback(Object target, int mode) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public final boolean onDialogComplete(FeralCommonDialog dialog, int which, int result, Object[] args) {
		// The mode is not consulted here, so the target must be a FeralAssetPacksHandler.
		FeralAssetPacksHandler handler = (FeralAssetPacksHandler) this.target;
		// Result 1 (Cancel) finishes the pack with a null result. Every button returns false.
		if (result == 1) {
			handler.onPackFinished(null);
		}

		return false;
	}

	@Override
	public final Object then(Task task) throws IOException {
		Object result;
		switch (this.mode) {
			default:
				result = (DriveFolder) this.target;
				if (!((DriveFolder) result).isFolder()) {
					throw new IOException("findOrCreateSaveFolder() failed");
				}

				break;

			case 1:
				SyncFileEntry entry = (SyncFileEntry) this.target;
				if (!task.isSuccessful()) {
					throw new IOException("findOrCreateSaveFolder() failed");
				}

				entry.metadata = (DriveEntry) task.getResult();
				// Returning null leaves the entry's metadata as the only output.
				result = null;
		}

		return result;
	}
}
