/*
 * Proceeds only when three conditions hold: the folder's state is Success, the listing task
 * succeeded, and it returned a list. Otherwise the chain continues with a CloudFailureCallable
 * task from the folder's session.
 */
package app.drive;

import com.belrebex.framework.CloudFailureCallable;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

/**
 * Runs after a folder listing. Non-recursive results go to ListingResult, and recursive ones descend into
 * the path.
 */
public final class ChildrenLookup implements Continuation {
    public final DriveFolder folder;
    public final boolean recursive;
    public final String path;
    public final String prefix;

    public ChildrenLookup(DriveFolder folder, boolean recursive, String path, String prefix) {
        this.folder = folder;
        this.recursive = recursive;
        this.path = path;
        this.prefix = prefix;
    }

    @Override
    public Object then(Task task) {
        DriveTaskRunner driver = this.folder.session;

        ArrayList entries = (ArrayList)task.getResult();

        Task task2;
        // The list may still be empty; only null or a failed task takes the failure branch.
        if(this.folder.state.get() == ResultCode.Success && task.isSuccessful() && entries != null) {
            if(!this.recursive) {
                task2 = driver.submit(new ListingResult(entries, 2));
            } else {
                String fullPath = this.path;
                // Splits on the first run of slashes or backslashes into at most two parts. For
                // example "a//b/c" gives ["a", "b/c"], and a null path is treated as "" and gives
                // [""].
                String[] arr = (fullPath == null ? "" : fullPath).split("(/|\\\\)+", 2);
                // A path with no separator yields an empty child name. For example "saves" looks
                // up "" rather than "saves"; only with two parts is the first one used.
                String msg = arr.length > 1 ? arr[0] : "";
                // ChildrenSearch receives the whole split array and this listing's entries as the
                // list its results are appended to.
                task2 = this.folder.getChildFolder(msg).continueWithTask(new ChildrenSearch(this.folder, this.prefix, arr, this.recursive, entries));
            }
        } else {
            task2 = driver.submit(new CloudFailureCallable(4));
        }

        return task2;
    }
}
