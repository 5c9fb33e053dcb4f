/*
 * Continuation with three modes chosen by kind that drive folder resolution in DriveEntry. Kinds 0
 * and 2 take the root returned by a lookup, set it as this entry's parent and rerun findFolder or
 * resolvePath. Kind 1 handles the list from a named-folder query. Any other kind ignores the task
 * and returns the entry itself, so a chain can end with the resolved folder.
 */
package app.drive;

import com.belrebex.framework.CloudFailureCallable;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public final class DriveContinuation implements Continuation {
    public final int kind;
    public final DriveEntry entry;

    public DriveContinuation(DriveEntry entry, int kind) {
        this.kind = kind;
        this.entry = entry;
    }

    @Override
    public final Object then(Task task) {
        switch (this.kind) {
            case 0:
                DriveEntry id = this.entry;
                Task task3;
                // With no parent set, rerunning findFolder would take the same root-lookup branch
                // again, so a failure task is returned instead.
                if (task.getResult() != null) {
                    id.parent = (DriveEntry)task.getResult();
                    task3 = id.findFolder();
                } else {
                    task3 = id.runner.submit(new CloudFailureCallable(1));
                }
                return task3;
            case 1:
                DriveEntry id1 = this.entry;
                DriveTaskRunner task2 = id1.runner;

                Task task88;
                // Only a parent in Success state is used; otherwise task88 stays null and the
                // failure task below replaces it.
                if (id1.parent.state.get() == ResultCode.Success) {
                    if (task.isSuccessful() && task.getResult() != null && ((ArrayList)task.getResult()).size() > 0) {
                        // The first match becomes the parent, and mergeResults handles any further
                        // matches from index 1 on with clear set to false.
                        id1.setParent((DriveEntry)((ArrayList)task.getResult()).get(0));
                        task88 = DriveTaskRunner.mergeResults(task2, (ArrayList)task.getResult(), false);
                    } else {
                        // With no match the entry is cast to DriveFolder and a FolderCreateTask is
                        // submitted, so kind 1 must only run for folder entries.
                        DriveFolder id2 = (DriveFolder)id1;
                        task88 = id2.session.submit(new FolderCreateTask(id2));
                    }
                } else {
                    task88 = null;
                }

                if (task88 == null) {
                    task88 = task2.submit(new CloudFailureCallable(1));
                }

                return task88;
            case 2:
                DriveEntry id2 = this.entry;
                Task task6;
                // Same guard as kind 0: without a root, resolvePath would repeat the root lookup.
                if (task.getResult() != null) {
                    id2.parent = (DriveEntry)task.getResult();
                    task6 = id2.resolvePath();
                } else {
                    task6 = id2.runner.submit(new CloudFailureCallable(5));
                }
                return task6;
        }
        // Kind 3, used by FolderPathContinuation, and any other value end here.
        DriveEntry id3 = this.entry;
        return id3;
    }
}
