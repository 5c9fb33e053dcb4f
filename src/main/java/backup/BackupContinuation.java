/*
 * Runs after a set of backup operations. It ignores the incoming task's result and starts the
 * follow-up wait on the controller's storageHelper.
 */
package backup;

import com.belrebex.framework.ContinueAfterInit;
import com.belrebex.framework.MigrationController;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

/**
 * After the backup operations: waits for the follow-up tasks in the list, then finishes the
 * backup through ContinueAfterInit.
 */
public final class BackupContinuation implements Continuation
{
    public final MigrationController target;
    public final ArrayList tasks;

    public BackupContinuation(MigrationController target, ArrayList tasks, int kind)
    {
        this.target = target;
        this.tasks = tasks;
    }

    @Override
    public final Object then(Task task)
    {
        // Only the completion of the incoming task matters here. The next step starts once all
        // listed tasks finish, and ContinueAfterInit receives this object.
        return target.storageHelper.whenAll(tasks).continueWith(new ContinueAfterInit(this));
    }
}
