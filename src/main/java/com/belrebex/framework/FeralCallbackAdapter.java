/*
 * One adapter with kind, target and argument serves both as a dialog listener and as a task
 * continuation, each branch casting target and argument to the types it needs. As a dialog
 * listener, kind 0 handles a prompt about an asset-pack download and any other kind forwards a
 * pending-purchases close to billing. As a continuation, kind 1 searches for the lock file, kind 2
 * stores a folder as the drive root, kind 3 deletes a file and wakes a waiter, and any other kind
 * drains the drive's pending queue and waits for every resulting task. The two interfaces read
 * kind independently, so a kind-0 instance used as a continuation takes the default branch.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.framework.fragments.DialogListener;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;

import app.drive.DriveEntry;
import app.drive.DriveFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public final class FeralCallbackAdapter implements DialogListener, Continuation {
    public final int kind;
    public final Object target;
    public final Object argument;

    public FeralCallbackAdapter(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public boolean onDialogComplete(FeralCommonDialog dialog, int id, int button, Object[] dialogArgs) {
        switch (kind) {
            case 0:
                FeralAssetPacksHandler packsHandler = (FeralAssetPacksHandler) target;
                String packName = (String) argument;
                synchronized (packsHandler.lock) {
                    // Button 1 retries the download; any other button ends the process with exit
                    // status 3.
                    if (button == 1) {
                        // The retry happens only while the pack is still in loadingNames.
                        if (packsHandler.loadingNames.contains(packName)) {
                            packsHandler.cellularConfirmed = false;
                            AssetPackManager manager = AssetPackManagerFactory.getInstance(packsHandler.activity);
                            List<String> namesList = Collections.singletonList(packName);
                            // The pack is cancelled before it is fetched again, so the fetch
                            // starts a new request rather than joining the old one.
                            manager.cancel(namesList);
                            manager.fetch(namesList);
                            packsHandler.waitForProgress();
                            // Removing the callback first leaves just one timeout pending,
                            // restarted at 20000 ms from now.
                            packsHandler.handler.removeCallbacks(packsHandler.timeoutRunnable);
                            packsHandler.handler.postDelayed(packsHandler.timeoutRunnable, 20000L);
                        }
                    } else {
                        System.exit(3);
                    }
                }
                return false;

            default:
                // The target here is a PurchaseState whose mStateItem2 holds the billing object.
                FeralGoogleBillingServices billing = (FeralGoogleBillingServices) ((PurchaseState) target).mStateItem2;
                billing.onPendingPurchasesClose((String) argument);
                return false;
        }
    }

    @Override
    public Object then(Task task) {
        int type = this.kind;
        Object taskObj = this.target;
        Object contextObj = this.argument;

        switch (type) {
            case 1:
                // The lock file is searched only after success with a known save folder; otherwise
                // the waiter is woken and the chain ends with null.
                FeralCloudDrive drive = (FeralCloudDrive) taskObj;
                Object lock = contextObj;
                if (task.isSuccessful()) {
                    DriveEntry entry = drive.root;
                    if (entry != null) {
                        Task listTask = entry.listChildren("feral.lock", "feral.lock", false);
                        // A NotifyContinuation of kind 1 takes over once the listing finishes,
                        // holding the same lock.
                        return listTask.continueWithTask(new NotifyContinuation(lock, 1));
                    }
                }
                synchronized (lock) {
                    lock.notify();
                }
                return null;

            case 2:
                FeralCloudDrive driveInstance = (FeralCloudDrive) taskObj;
                // The folder comes from the constructor argument, not from the task's result, and
                // the task's success is not checked.
                DriveFolder deduplicatedFolder = (DriveFolder) contextObj;
                // root changes only when the result really is a folder.
                if (deduplicatedFolder.isFolder()) {
                    driveInstance.root = deduplicatedFolder;
                }
                return null;

            case 3:
                // This runs whether the previous task succeeded or failed.
                File file = (File) taskObj;
                Object latch = contextObj;
                file.delete(); // May fail, but whatever.
                synchronized (latch) {
                    latch.notify();
                }
                return null;

            default:
                FeralCloudDrive cloudDrive = (FeralCloudDrive) taskObj;
                ArrayList<Task> tasks = (ArrayList<Task>) contextObj;

                // Pending transfers are drained under their own lock, so each one starts once. A
                // transfer that cannot start sets hadFailure instead of adding a task.
                synchronized (cloudDrive.pendingDeletes) {
                    // Each entry is handed to deleteRemote, and the loop stops when the iterator
                    // is exhausted.
                    ListIterator<PendingFileTransfer> iterator = cloudDrive.pendingDeletes.listIterator();
                    while (iterator.hasNext()) {
                        Task resultTask = cloudDrive.deleteRemote(iterator.next());
                        if (resultTask != null) {
                            tasks.add(resultTask);
                        } else {
                            cloudDrive.hadFailure.set(true);
                        }
                        // An entry is removed even when its task could not be started, so it is
                        // never retried from this queue.
                        iterator.remove();
                    }
                }

                // whenAll covers the tasks already in the passed list plus those added above; the
                // listener (kind 2) runs once all of them finish, and this continuation itself
                // yields null.
                Task allTask = cloudDrive.session.whenAll(tasks);
                allTask.addOnCompleteListener(new SignInCompleteListener(cloudDrive, 2));
                return null;
        }
    }
}
