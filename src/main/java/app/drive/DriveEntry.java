/*
 * Base for Drive items holding a parent, a name, a shared ResultCode state and the session's task
 * runner. findFolder and resolvePath both replace a missing parent by listing the root through
 * ItemListCallable and then rerun through DriveContinuation. findFolder then queries the parent
 * for a folder with this entry's name. resolvePath walks a slash-separated name one segment at a
 * time through FolderPathContinuation.
 */
package app.drive;

import com.belrebex.framework.CloudFailureCallable;
import com.belrebex.framework.ExecutorTask;
import com.belrebex.framework.TaskImpl;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public abstract class DriveEntry {
    public String name;
    public DriveEntry parent;

    /**
     * Holds a ResultCode; it starts at Success and is overwritten by calls that fail.
     */
    public final AtomicReference state;
    public final DriveTaskRunner runner;

    public DriveEntry(DriveSession session, DriveEntry parent, String name) {
        this.runner = session;
        this.state = new AtomicReference(ResultCode.Success);
        this.name = name;
        this.parent = parent;
    }

    public abstract  void  removeCachedFile(String saveType, String name);

    public abstract ExecutorTask getChildFolder(String name);

    public abstract boolean isFolder();

    public abstract void setParent(DriveEntry parent);

    public abstract Task listChildren(String path, String name, boolean recursive);

    /**
     * With a null parent the root is found first and the method runs again via kind 0; otherwise
     * the parent is queried and kind 1 adopts or creates the folder.
     */
    public final Task findFolder() {
        Task realTask;
        if (this.parent == null) {
            // The cast means a parentless entry must be a DriveFolder.
            DriveFolder folder = (DriveFolder)this;
            realTask = folder.session.submit(new ItemListCallable(folder, 0)).continueWithTask(new DriveContinuation(this, 0));
        } else {
            String folderName = this.name;
            DriveFolder folder2 = (DriveFolder)this.parent;
            DriveTaskRunner runner = folder2.session;
            // The parent's state is reset before each query, so an earlier failure does not stop
            // kind 1.
            folder2.state.set(ResultCode.Success);
            TaskImpl returnTask;
            // A parent without a Drive id cannot be queried, so it is marked Missing and the chain
            // fails.
            if (folder2.fileId == null) {
                folder2.state.set(ResultCode.Missing);
                returnTask = runner.submit(new CloudFailureCallable(1));
            } else {
                ArrayList queryList = new ArrayList();
                // A null or empty name drops the name term, so every folder in the parent matches.
                if (folderName != null && !folderName.isEmpty()) {
                    // Escape backslashes and quotes for the Drive query language
                    queryList.add("name = \'" + folderName.replace("\\", "\\\\").replace("'", "\\'") + "\'");
                }
                queryList.add("mimeType = \'application/vnd.google-apps.folder\'");
                returnTask = runner.submit(new QueryPurchasesTask(1, folder2, queryList));
            }
            realTask = returnTask.continueWithTask(new DriveContinuation(this, 1));
        }
        return realTask;
    }

    /**
     * Resolves a path such as "a/b/c". The name is cut to "a" and that child is looked up in the
     * parent. FolderPathContinuation then carries ["a", "b/c"] to resolve the rest under the found
     * folder.
     */
    public final Task resolvePath() {
        Task task7;
        if (this.parent == null) {
            DriveFolder folder2 = (DriveFolder)this;
            task7 = folder2.session.submit(new ItemListCallable(folder2, 0)).continueWithTask(new DriveContinuation(this, 2));
        } else {
            // This overwrites name, so after the call it holds only the first segment.
            String[] path = this.name.split("(/|\\\\)+", 2);
            this.name = path[0];
            DriveEntry parent = this.parent;
            task7 = parent.getChildFolder(this.name).continueWithTask(new FolderPathContinuation(this, path, 0));
        }

        return task7;
    }
}
