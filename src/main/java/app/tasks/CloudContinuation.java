/*
 * Gathers several unrelated task continuations into one class. The constructor stores an owner, a
 * job number and two arguments, and then switches on that number, casting the arguments to the
 * types that job expects. A branch returns either a new task to chain on, a plain value, or null.
 * If kind and argument types don't match, the first cast fails with ClassCastException.
 */
package app.tasks;


import app.drive.DeleteFileCall;
import app.drive.DriveEntry;
import app.drive.DriveFolder;
import app.drive.DriveOperation;
import app.drive.DriveTaskRunner;
import app.drive.FolderCreateCache;
import app.drive.MoveFileCall;

import com.belrebex.framework.CloudDriveLockTask;
import com.belrebex.framework.CloudFailureCallable;
import com.belrebex.framework.FeralCloudDrive;
import com.belrebex.framework.PendingFileTransfer;
import com.belrebex.framework.TransferCompleteCallback;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import com.belrebex.framework.ConsumePurchaseTask;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * kind picks the job; owner, first and second are cast by kind.
 * 1: after listing a file to delete (FeralCloudDrive, PendingFileTransfer, AtomicBoolean success).
 * 2: after the Drive setup, create the cloud lock (FeralCloudDrive, lock monitor, lock text).
 * 3: the consume-purchase result (ConsumePurchaseTask, sku), through a().
 * 4: after a repeated child folder lookup, adopt the folder found or create it (DriveFolder, key,
 *    FolderCreateCache).
 * 5: after listing a duplicate folder, move its children into the survivor (DriveTaskRunner,
 *    duplicate folders, survivor).
 */
public final class CloudContinuation implements Continuation, a2.b_2
{
    public final Object owner;
    public final int kind;
    public final Object first;
    public final Object second;

    public CloudContinuation(final Object owner, final int kind, final Object first, final Object second)
    {
        this.owner = owner;
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object then(final Task task) throws Exception
    {
        // Kinds 1, 2 and 4 have their own case. Every other kind, 5 included, runs the default
        // branch.
        switch (kind)
        {
            case 1:
            {
                final FeralCloudDrive drive = (FeralCloudDrive) owner;
                final PendingFileTransfer transfer = (PendingFileTransfer) first;
                final AtomicBoolean wasSuccessful = (AtomicBoolean) second;
                // A failed task and a null result are treated alike: both end in the failure task
                // below.
                final ArrayList list = task.isSuccessful() ? (ArrayList) task.getResult() : null;
                if (list == null)
                {
                    // The failure is a new task submitted to the session rather than an exception,
                    // so the chain goes on with that task's outcome.
                    return drive.session.submit(new CloudFailureCallable(2));
                }
                if (list.isEmpty())
                {
                    // Nothing left to delete.
                    wasSuccessful.set(true);
                    // The flag is set before the task is submitted, so anyone who reads it after
                    // this task completes sees true.
                    return drive.session.submit(new CloudFailureCallable(1));
                }
                // Only the first listed file is deleted. It is stored on the transfer so the
                // completion callback can reach it.
                final DriveOperation file = (DriveOperation) list.get(0);
                transfer.file = file;
                // The delete task itself is returned, with TransferCompleteCallback attached to
                // get the drive, the transfer and the success flag when it finishes.
                return file.service.submit(new DeleteFileCall(file))
                        .addOnCompleteListener(new TransferCompleteCallback(drive, transfer, wasSuccessful, 3));
            }
            case 2:
            {
                final FeralCloudDrive drive = (FeralCloudDrive) owner;
                final DriveEntry root = drive.root;
                // Without a successful setup and a root folder, no lock is attempted.
                if (task.isSuccessful() && root != null)
                {
                    // Looks for an existing lock file directly under the root, not recursively.
                    // CloudDriveLockTask then gets the lock text (second), the root and the
                    // monitor (first).
                    return root.listChildren("feral.lock", "feral.lock", false)
                            .continueWithTask(new CloudDriveLockTask(drive, second, root, first, 1));
                }
                // The waiter on the monitor is woken so it does not wait forever when no lock can
                // be made. Java requires holding the monitor to call notify, and notify wakes a
                // single waiter.
                synchronized (first)
                {
                    first.notify();
                }
                return null;
            }
            case 4:
            {
                final DriveFolder folder = (DriveFolder) owner;
                if (!task.isSuccessful())
                {
                    // Rethrowing fails this continuation with the lookup's own exception instead
                    // of creating a folder.
                    throw task.getException();
                }
                final ArrayList found = (ArrayList) task.getResult();
                if (found != null && !found.isEmpty())
                {
                    // Only the first match is used. Before being returned as the result, it is
                    // passed to the owner's setParent.
                    final DriveEntry match = (DriveEntry) found.get(0);
                    folder.setParent(match);
                    return match;
                }
                // When nothing matched, FolderCreateCache runs directly on this thread, and its
                // return value becomes the result.
                return ((FolderCreateCache) second).call();
            }
            default:
            {
                final DriveTaskRunner runner = (DriveTaskRunner) owner;
                final DriveEntry survivor = (DriveEntry) second;
                // As in kind 1, a failed task and a null list both go to the failure task.
                final ArrayList children = task.isSuccessful() ? (ArrayList) task.getResult() : null;
                if (children == null)
                {
                    return runner.submit(new CloudFailureCallable(5));
                }
                final ArrayList moves = new ArrayList();
                for (final Object child : children)
                {
                    final DriveOperation file = (DriveOperation) child;
                    // The old parent is captured before the field changes because MoveFileCall
                    // needs it alongside the file, which already points at the survivor.
                    final DriveEntry oldParent = file.parent;
                    // The local parent is switched before the move is submitted, so the local tree
                    // shows the survivor while the move is still running.
                    file.parent = survivor;
                    moves.add(runner.submit(new MoveFileCall(file, oldParent)));
                }
                // The returned task completes once every submitted move task has completed.
                return runner.whenAll(moves);
            }
        }
    }

    /**
     * Kind 3: the consume result for the purchase token. Native code hears of it for the SKU.
     */
    public final void a(final v1.e_2 result, final String token)
    {
        // owner must be the ConsumePurchaseTask on this path. The result and token go unchanged to
        // its services' onConsumeResponse, which also ends the consume request in the queue.
        final ConsumePurchaseTask consume = (ConsumePurchaseTask) owner;
        consume.services.onConsumeResponse(consume, result, token);
    }
}
