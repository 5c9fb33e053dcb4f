/*
 * Coordinates a migration into drive storage and decides when the activity's drive backup step can
 * end. The constructor prepares a local feral_backup folder and a DriveSession. advance checks
 * drive access once and calls startMigration, which looks up a storage folder named after the
 * package and chains continuations. finishAll closes out outstanding work. finished is volatile,
 * so a read in a task callback such as ContinueAfterInit sees the latest write from another
 * thread.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.DialogListener;
import com.belrebex.framework.fragments.FeralCommonDialog;

import app.drive.DriveFolder;
import app.drive.DriveEntry;
import app.drive.DriveSession;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class MigrationController implements DialogListener
{
    public static final Object LOCK;
    public final FeralGameActivity activity;
    public final FeralGameActivity gameActivity;
    public final ArrayList         pendingTasks;
    public final ArrayList         pendingLists;
    public final ArrayList         completedLists;
    public final HashMap           pendingMap;
    public final String            packageName;
    public DriveFolder             storage;
    public final DriveSession      storageHelper;
    public boolean                 pending;
    public boolean                 permissionsChecked;
    public volatile boolean        finished;
    
    static {
        LOCK = new Object();
    }
    
    public MigrationController(final FeralGameActivity activity, final FeralGameActivity gameActivity) {
        this.activity = activity;
        this.gameActivity = gameActivity;
        this.pendingTasks = new ArrayList(2);
        this.pendingLists = new ArrayList(2);
        this.completedLists = new ArrayList(2);
        this.pendingMap = new HashMap(2);
        this.packageName = activity.getPackageName();
        this.storage = null;
        this.storageHelper = new DriveSession(activity, false);
        this.pending = false;
        // Creates the backup folder under the app's private files directory. mkdirs returns false
        // without error if the folder already exists, and that result is ignored.
        new File(activity.getFilesDir(), "feral_backup").mkdirs();
    }
    
    @Override
    public final boolean onDialogComplete(final FeralCommonDialog feralCommonDialog, final int id, final int choice, final Object[] args) {
        // Each dialog choice becomes a MigrationAnswer in mode 1 and is submitted to the drive
        // session's executor, so this callback returns without waiting for the drive work.
        final MigrationAnswer command = new MigrationAnswer(this, choice, 1);
        new TaskExecutor(this.storageHelper.executor).submit(command);
        return false;
    }
    
    public final boolean startMigration() {
        final DriveSession storageHelper = this.storageHelper;
        // Returns false without any drive work when drive setup fails, and advance then ends the
        // backup step.
        if (!storageHelper.initDrive()) {
            return false;
        }
        if (this.storage == null) {
            // The folder is looked up by package name with a null parent. FolderContinuation
            // receives the result, and TaskListener mode 0 runs after it.
            final DriveEntry folder = new DriveFolder(storageHelper, null, this.packageName);
            folder.findFolder().continueWith(new backup.FolderContinuation(this, folder)).addOnCompleteListener(new TaskListener(this, 0));
        }
        else {
            final ArrayList list = new ArrayList();
            final Iterator iterator = this.pendingMap.values().iterator();
            while (iterator.hasNext()) {
                iterator.next().getClass();
                throw new ClassCastException();
            }
            if (list.size() > 0) {
                storageHelper.whenAll(list).addOnCompleteListener(new TaskListener(this, 1));
            }
            else {
                final ArrayList list2 = new ArrayList();
                final ArrayList list3 = new ArrayList();
                final Iterator iterator2 = this.pendingLists.iterator();
                while (iterator2.hasNext()) {
                    iterator2.next().getClass();
                    throw new ClassCastException();
                }
                final Iterator iterator3 = this.pendingMap.values().iterator();
                while (iterator3.hasNext()) {
                    iterator3.next().getClass();
                    throw new ClassCastException();
                }
                storageHelper.whenAll(list2).continueWith(new backup.BackupContinuation(this, list3, 1));
            }
        }
        return true;
    }
    
    public final void advance(final int reason) {
        boolean started = false;
        this.pending = false;
        if (reason == 1) {
            this.finishAll(this.permissionsChecked);
        }
        // Drive access is checked only once per controller. For example, advance(1) with the flag
        // unset and drive setup succeeding calls finishAll(false), sets the flag and starts
        // migration. A later advance goes straight to finishDriveBackup, as does a first call
        // whose startMigration returns false.
        if (!this.permissionsChecked && this.storageHelper.initDrive()) {
            this.permissionsChecked = true;
            started = this.startMigration();
        }
        if (!started) {
            this.gameActivity.finishDriveBackup();
        }
    }
    
    public final void finishAll(final boolean proceed) {
        // Once the controller is marked finished, repeat calls do nothing.
        if (!this.finished) {
            this.pending = false;
            if (this.pendingLists.size() > 0) {
                if (!proceed) {
                    this.pendingLists.get(0).getClass();
                    throw new ClassCastException();
                }
                if (this.pendingLists.get(0) == null) {
                    this.activity.getFilesDir();
                    throw null;
                }
                throw new ClassCastException();
            }
            // With proceed true, the save-profile prompt is queued for the UI thread. With false,
            // the controller advances with reason 2, which does not call finishAll again.
            if (this.pending) {
                if (proceed) {
                    this.activity.runOnUiThreadOrQueue(true, new SaveProfileDialogTask(this));
                    return;
                }
                this.advance(2);
            }
        }
    }
}
