/*
 * Continues Drive lock tasks in two modes and wakes a thread that waits on the shared lock object.
 * Mode 0 reads the first line of a downloaded temp file into a StringBuilder, deletes the file and
 * notifies. Any other mode, given an empty listing, writes the hostname to a local lock file and
 * uploads it as feral.lock, then chains a callback that receives the same lock object. The four
 * Object fields hold different types for each use, and onPurchaseResult reads them as billing
 * values.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.api.client.http.FileContent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import billing.BillingResult;
import app.drive.DriveEntry;
import app.drive.CreateFileCall;
import app.drive.DriveOperation;

public final class CloudDriveLockTask implements Continuation {
    public final int mode;
    public final Object target;
    public final Object path;
    public final Object builder;
    public final Object lock;

    public CloudDriveLockTask(Object target, Object path, Object builder, Object lock, int mode) {
        this.mode = mode;
        this.target = target;
        this.path = path;
        this.builder = builder;
        this.lock = lock;
    }

    @Override
    public Object then(Task task) {
        switch (this.mode) {
        case 0:

        FeralCloudDrive driveInstance = (FeralCloudDrive) this.target;
        File tempFile = (File) this.path;
        StringBuilder idBuilder = (StringBuilder) this.builder;
        Object syncLock = this.lock;

        if (task.isSuccessful()) {
            String content = null;
            try (BufferedReader reader = new BufferedReader(new FileReader(tempFile))) {
                content = reader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
                driveInstance.activity.finish();
            }
            if (content != null) {
                idBuilder.append(content);
            }
        }
        // The temp file is deleted on success and on failure, and the notify below still runs
        // after a read error, so the waiting thread is released in that case too.
        tempFile.delete();
        // notify must be called while holding the monitor, or it throws
        // IllegalMonitorStateException. It wakes one waiter.
        synchronized (syncLock) {
            syncLock.notify();
        }
        return null;

        default:

        FeralCloudDrive driveInst = (FeralCloudDrive) this.target;
        String hostname = (String) this.path;
        DriveEntry lockDir = (DriveEntry) this.builder;
        Object syncObj = this.lock;

        ArrayList resultList = (ArrayList) task.getResult();
        Task returnStatus = null;
        // Only a successful task with an empty list goes on to create the lock. Any other outcome
        // wakes the waiter and returns null without writing anything.
        if (!task.isSuccessful() || resultList == null || resultList.size() > 0) {
            synchronized (syncObj) {
                syncObj.notify();
            }
            return returnStatus;
        }
        File lockFile = new File(driveInst.activity.getExternalFilesDir(null), driveInst.filePrefix + "feral.lock.tmp");
        try {
            lockFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            driveInst.activity.finish();
        }
        // FileWriter truncates the file, so it holds only the hostname even if createNewFile found
        // an older copy.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(lockFile))) {
            writer.write(hostname);
        } catch (IOException e) {
            e.printStackTrace();
            driveInst.activity.finish();
        }
        DriveOperation uploadEntry = new DriveOperation(driveInst.session, lockDir, "feral.lock", "feral.lock", "feral.lock", Long.toString(lockFile.lastModified()));
        com.google.api.services.drive.model.File uploadedFile = uploadEntry.buildFile(true);
        FileContent fileContent = new FileContent(null, lockFile);
        returnStatus = uploadEntry.service.submit(new CreateFileCall(uploadEntry, uploadedFile, fileContent)).continueWithTask(new FeralCallbackAdapter(3, lockFile, syncObj));
        return returnStatus;

        }
    }

    /**
     * Reads target, path, builder and lock as the acknowledge task, purchase token, product id and
     * purchase. It then queues the follow-up work on the billing services' task runner instead of
     * running it inline.
     */
    public void onPurchaseResult(BillingResult billingResult) {
        AcknowledgePurchaseTask outer = ((AcknowledgePurchaseTask) this.target);
        String purchaseToken = (String) this.path;
        String productIdentifier = (String) this.builder;
        FeralBillingClientAPI.Purchase purchaseRef = (FeralBillingClientAPI.Purchase) this.lock;

        FeralGoogleBillingServices billingSvc = outer.billingServices;
        billingSvc.mTaskRunner.submit(new DeferredWorkTask(billingSvc, billingResult, purchaseToken, productIdentifier, purchaseRef, 0));
    }
}
