/*
 * Reconciles one synced folder once its cloud listing completes. Each cloud item goes into the
 * drive's upload, download or delete queue by comparing the local file's modification time with
 * the item's lastSync. In deleteStale or retryable mode, local files absent from the listing are
 * then uploaded or deleted. seenKeys gathers full paths across every call that shares the set, and
 * a failed task or a non-Success entry state sets drive.hadFailure.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.drive.DriveEntry;
import app.drive.DriveFolder;
import app.drive.DriveOperation;
import app.drive.ResultCode;

public final class SaveFileSyncListener implements OnCompleteListener {
	public final FeralCloudDrive drive;
	public final SyncFileEntry entry;
	public final HashSet seenKeys;
	public final boolean deleteStale;

	public SaveFileSyncListener(FeralCloudDrive drive, SyncFileEntry entry, HashSet seenKeys, boolean deleteStale) {
		this.drive = drive;
		this.entry = entry;
		this.seenKeys = seenKeys;
		this.deleteStale = deleteStale;
	}

	@Override
	public final void onComplete(Task task) {
		FeralCloudDrive drive = this.drive;
		List uploads = drive.pendingUploads;
		SyncFileEntry entry = this.entry;
		DriveEntry metadata = entry.metadata;
		String folder = entry.folder;
		File localFolder = entry.file;
		boolean hashed = entry.hashed;
		ResultCode state = (ResultCode) metadata.state.get();
		if (state != ResultCode.Success || !task.isSuccessful()) {
			drive.hadFailure.set(true);
			// A Missing folder is emptied of its cached files and folders, so entry.metadata must
			// be a DriveFolder here.
			if (state == ResultCode.Missing) {
				DriveFolder folderEntry = (DriveFolder) entry.metadata;
				folderEntry.files.clear();
				folderEntry.folders.clear();
			}
		}

		ArrayList result = (ArrayList) task.getResult();
		if (task.isSuccessful() && result != null && state == ResultCode.Success) {
			ArrayList cloudNames = new ArrayList<>();
			HashSet seen = this.seenKeys;
			boolean stale = this.deleteStale;

			for (Object resultObject : result) {
				DriveOperation item = (DriveOperation) resultObject;
				String itemName = item.name;
				if (itemName.equals("feral.lock")) {
					continue;
				}

				// In hashed mode keys are full paths and an item already in seenKeys is skipped;
				// every taken item's full path is added, hashed or not.
				String key = hashed ? item.getFullPath() : itemName;
				if (hashed && seen.contains(item.getFullPath())) {
					continue;
				}

				cloudNames.add(key);
				seen.add(item.getFullPath());
				PendingFileTransfer transfer = new PendingFileTransfer();
				transfer.name = itemName;
				transfer.entry = entry;
				transfer.key = itemName;
				transfer.file = item;
				File filesDir = drive.activity.getExternalFilesDir(null);
				String localName = drive.localPath(transfer);
				File file = new File(filesDir, localName);
				long lastModified = file.lastModified();
				String lastSyncText = item.lastSync;
				// A null lastSync counts as 0; text that is not a number throws
				// NumberFormatException.
				long lastSync = lastSyncText == null ? 0L : Long.parseLong(lastSyncText);
				// With deleteStale and not retryable, a local file newer than lastSync is uploaded
				// and a missing one queues the cloud copy for deletion. Otherwise a missing local
				// file is downloaded. Retryable also downloads when lastSync is 0 or differs from
				// the local time, else only when lastSync is later: lastSync 2000 against local
				// 1500 downloads, against 2500 it does not.
				if (stale && !drive.retryable) {
					if (file.exists() && lastModified > lastSync) {
						uploads.add(transfer);
					} else if (!file.exists()) {
						drive.pendingDeletes.add(transfer);
					}
				} else if (!file.exists() || (drive.retryable ? lastSync == 0L || lastSync != lastModified : lastSync > lastModified)) {
					drive.pendingDownloads.add(transfer);
				}
			}

			// Local files missing from the cloud listing are only handled in these modes
			if (!drive.retryable && !stale) {
				return;
			}

			if (localFolder == null || !localFolder.isDirectory()) {
				return;
			}

			File[] localFiles = localFolder.listFiles();
			if (localFiles != null) {
				for (File file : localFiles) {
					if (file.getName().equals("feral.lock")) {
						continue;
					}

					// Hashed entries match by folder-prefixed name in seenKeys, e.g. "saves/a.dat"
					// for folder "saves"; others match by plain name in cloudNames.
					boolean exists = cloudNames.contains(file.getName());
					if (hashed) {
						String name = file.getName();
						if (!folder.isEmpty()) {
							name = folder + "/" + name;
						}

						exists = seen.contains(name);
					}

					// An unmatched regular file whose name lacks ".tmp" is queued as an upload
					// when deleteStale is set, and deleted locally otherwise.
					if (file.exists() && !file.isDirectory() && !exists && !file.getName().contains(".tmp")) {
						if (stale) {
							String name = file.getName();
							PendingFileTransfer transfer = new PendingFileTransfer();
							transfer.name = name;
							transfer.entry = entry;
							transfer.key = name;
							transfer.file = null;
							uploads.add(transfer);
						} else {
							if (!file.delete()) {
								file.getName();
							}
						}
					}
				}
			}
		}
	}
}
