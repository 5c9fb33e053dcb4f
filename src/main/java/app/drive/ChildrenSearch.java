/*
 * Continuation over a child-folder lookup. For each folder it receives, it starts a listChildren
 * under a path built from prefix, filtered by the last path segment. All listings append to one
 * shared list, which is returned after the combined task completes. A failed lookup or a null
 * result yields a CloudFailureCallable task instead.
 */
package app.drive;

import com.belrebex.framework.CloudFailureCallable;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public final class ChildrenSearch implements Continuation {
    public final DriveFolder folder;
    public final String prefix;
    public final String[] segments;
    public final boolean recursive;
    public final ArrayList results;

    public ChildrenSearch(DriveFolder folder, String prefix, String[] segments, boolean recursive, ArrayList results) {
        this.folder = folder;
        this.prefix = prefix;
        this.segments = segments;
        this.recursive = recursive;
        this.results = results;
    }

    @Override
    public Object then(Task task) {
        DriveTaskRunner driver = this.folder.session;
        ArrayList tasks = new ArrayList();
        Task task2;
        if(!task.isSuccessful() || task.getResult() == null) {
            task2 = driver.submit(new CloudFailureCallable(2));
        } else {
            ArrayList list = (ArrayList)task.getResult();
            int i = 0;
            for(int n = list.size(); i < n; ++i) {
                DriveEntry entry = (DriveEntry)list.get(i);
                // An empty prefix avoids a leading slash. Entry "a" gives "a" with prefix "" and
                // "x/a" with prefix "x".
                String childPath = this.prefix.isEmpty() ? entry.name : this.prefix + "/" + entry.name;
                // The last segment filters every entry's listing; with a one-element array that is
                // the whole path. A kind-0 ChildrenCollector appends each result or fails that
                // task.
                tasks.add(entry.listChildren(childPath, this.segments[this.segments.length - 1], this.recursive).continueWith(new ChildrenCollector(0, this.results)));
            }
            // The kind-1 collector returns the shared results list only when the whenAll task
            // succeeded.
            task2 = driver.whenAll(tasks).continueWith(new ChildrenCollector(1, this.results));
        }

        return task2;
    }
}
