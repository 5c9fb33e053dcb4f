/*
 * Base for the Drive session, creating one single-thread executor in its constructor that submit
 * and whenAll hand to TaskExecutor. submit wraps a Callable in an ExecutorTask, and whenAll builds
 * a TaskAggregate over a collection of tasks. mergeResults chains a listing for each folder after
 * the first in a result list and finishes with ClearFoldersContinuation.
 */
package app.drive;

import app.tasks.CloudContinuation;

import com.belrebex.framework.CloudFailureCallable;
import com.belrebex.framework.ExecutorTask;
import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.TaskAggregate;
import com.belrebex.framework.TaskExecutor;
import com.belrebex.framework.TaskImpl;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class DriveTaskRunner {
    public final FeralGameActivity activity;
    public final ExecutorService executor;

    public DriveTaskRunner(FeralGameActivity activity) {
        this.activity = activity;
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Each call wraps the executor in a new TaskExecutor and returns the ExecutorTask so callers
     * can chain continuations on it.
     */
    public final ExecutorTask submit(Callable task) {
        TaskExecutor executor = new TaskExecutor(this.executor);
        ExecutorTask task2 = new ExecutorTask(executor.executor, task, 0);
        executor.executor.submit(task2);
        return task2;
    }

    /**
     * entries must hold at least one element. The first is kept as the target and handed to every
     * kind-5 CloudContinuation along with the full list.
     */
    public static Task mergeResults(DriveTaskRunner driver, ArrayList entries, boolean clear) {
        DriveEntry parent = (DriveEntry)entries.get(0);
        ArrayList entryTasks = new ArrayList();
        if(entries.size() > 1) {
            for(int i = 1; i < entries.size(); ++i) {
                DriveFolder folder = (DriveFolder)((DriveEntry)entries.get(i));
                DriveTaskRunner taskRunner = folder.session;
                TaskImpl runTask;
                // A folder without a Drive id cannot be listed, so its task is a failure task.
                if(folder.fileId == null) {
                    runTask = taskRunner.submit(new CloudFailureCallable(1));
                } else {
                    // Looks up the operation stored under the key that files.put(saveType + name)
                    // produces when both are null. If one exists only that item is fetched;
                    // otherwise a kind-0 QueryPurchasesTask with no query terms runs.
                    DriveOperation id = (DriveOperation)folder.files.get("nullnull");
                    if(id != null) {
                        runTask = taskRunner.submit(new SingleItemCallable(id));
                    } else {
                        ArrayList queryList = new ArrayList();
                        runTask = taskRunner.submit(new QueryPurchasesTask(0, folder, queryList));
                    }
                }
                Task task = runTask.continueWithTask(new CloudContinuation(driver, 5, entries, parent));
                task.addOnFailureListener(new NoOpFailureListener());
                entryTasks.add(task);
            }
        }

        // With one entry the task list is empty, and ClearFoldersContinuation still receives the
        // entries and the clear flag.
        return driver.whenAll(entryTasks).continueWith(new ClearFoldersContinuation(entries, clear));
    }

    public final TaskAggregate whenAll(Collection tasks) {
        TaskExecutor executor = new TaskExecutor(this.executor);
        return new TaskAggregate(executor.executor, tasks);
    }

    /**
     * Wraps the single task in a TaskAggregate that is not returned.
     */
    public final void ignoreTask(Task task) {
        TaskExecutor executor = new TaskExecutor(this.executor);
        new TaskAggregate(executor.executor, new ArrayList(Arrays.asList(new Task[]{task})));
    }
}
