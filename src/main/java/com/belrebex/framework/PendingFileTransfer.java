/*
 * One file queued for upload, download or deletion; file is null for local-only uploads.
 */
package com.belrebex.framework;

import app.drive.DriveOperation;

public final class PendingFileTransfer {
	public String name;
	public SyncFileEntry entry;
	public String key;
	public DriveOperation file;
}
