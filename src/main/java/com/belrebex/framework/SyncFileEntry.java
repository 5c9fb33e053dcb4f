/*
 * One synced folder: file is name resolved under localDir, metadata stays null until a
 * continuation fills it, and hashed keys items by full path.
 */
package com.belrebex.framework;

import java.io.File;

import app.drive.DriveEntry;

public final class SyncFileEntry {
	public final String name;
	public final String folder;
	public final File file;
	public DriveEntry metadata;
	public final boolean hashed;

	public SyncFileEntry(String name, String folder, File localDir, boolean hashed) {
		this.name = name;
		this.folder = folder;
		this.file = new File(localDir, name);
		this.metadata = null;
		this.hashed = hashed;
	}
}
