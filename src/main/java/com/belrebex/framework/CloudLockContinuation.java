/*
 * Runs a two-stage task chain that looks for "feral.lock" under the drive's root folder and
 * downloads it to a local temp file. Kind 0 runs after an earlier task: on success it lists the
 * root's children and chains a kind-1 instance onto that search. Kind 1 downloads the first match
 * and chains a CloudDriveLockTask. Both stages carry the same lock object and builder down the
 * chain. Whenever a stage cannot continue it calls notify on the lock and returns null, so a
 * thread blocked on that lock is released.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import app.drive.DownloadFileCall;
import app.drive.DriveEntry;
import app.drive.DriveOperation;

import cloud.LockFileWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class CloudLockContinuation implements Continuation {
    public final int kind;
    public final FeralCloudDrive cloudDrive;
    public final Object lock;
    public final StringBuilder builder;

    /**
     * Argument order alone picks the stage: (drive, lock, builder) builds kind 0.
     */
    public CloudLockContinuation(FeralCloudDrive drive, Object obj, StringBuilder builder) {
        this.kind = 0;
        this.cloudDrive = drive;
        this.lock = obj;
        this.builder = builder;
    }

    /**
     * (drive, builder, lock) builds kind 1, the stage that runs after the lock-file search.
     */
    public CloudLockContinuation(FeralCloudDrive drive, StringBuilder builder, Object obj) {
        this.kind = 1;
        this.cloudDrive = drive;
        this.builder = builder;
        this.lock = obj;
    }

    @Override
    public final Object then(Task task) {
        StringBuilder builder;
        Object lock;

        switch (this.kind) {
            case 0: {
                FeralCloudDrive cloudDrive = this.cloudDrive;
                lock = this.lock;
                builder = this.builder;

                // The search runs only when the previous task succeeded and a root folder is
                // known.
                if (task.isSuccessful()) {
                    DriveEntry saveFolder = cloudDrive.root;
                    if (saveFolder != null) {
                        Task searchTask = saveFolder.listChildren("feral.lock", "feral.lock", false);
                        // The kind-1 continuation receives the search result list as its task.
                        return searchTask.continueWithTask(new CloudLockContinuation(cloudDrive, builder, lock));
                    }
                }

                // Failure or no root ends the chain here, so the waiter must be woken now or it
                // would never be.
                synchronized (lock) {
                    lock.notify();
                }

                return null;
            }

            default: {
                FeralCloudDrive cloudDrive = this.cloudDrive;
                builder = this.builder;
                lock = this.lock;

                boolean conditionMet = task.isSuccessful();
                // getResult is only read after success, since a failed task has no usable result.
                ArrayList results = conditionMet ? (ArrayList) task.getResult() : null;
                boolean isResultNull = results == null;

                Task nextTask;
                // An empty list means no lock file exists; that case also wakes the waiter and
                // ends the chain.
                if (conditionMet && !isResultNull && results.size() > 0) {
                    File dir = cloudDrive.activity.getExternalFilesDir(null);
                    StringBuilder nameBuilder = new StringBuilder();
                    nameBuilder.append(cloudDrive.filePrefix);
                    // The temp name is the drive's filePrefix followed by "feral.lock.tmp" in the
                    // app's external files directory.
                    nameBuilder.append("feral.lock.tmp");

                    String tempName = nameBuilder.toString();
                    File temp = new File(dir, tempName);
                    try {
                        // If creating the file throws, the activity is finished, yet the download
                        // below still goes ahead.
                        temp.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        cloudDrive.activity.finish();
                    }

                    // Only the first match is downloaded, even when the search returns several
                    // entries.
                    DriveOperation lockFile = (DriveOperation) results.get(0);
                    LockFileWriter writer = new LockFileWriter(cloudDrive, temp, 1);
                    DownloadFileCall downloadFileCall = new DownloadFileCall(lockFile, writer);
                    Task downloadTask = lockFile.service.submit(downloadFileCall);
                    // The download is submitted on the entry's own service, and the next stage
                    // gets the temp file, builder and lock.
                    nextTask = downloadTask.continueWithTask(new CloudDriveLockTask(cloudDrive, temp, builder, lock, 0));
                } else {
                    nextTask = null;

                    synchronized (lock) {
                        lock.notify();
                    }
                }

                return nextTask;
            }
        }
    }
}
