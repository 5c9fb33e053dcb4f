/*
 * Continuation for DriveEntry.resolvePath that handles one path segment per step. Kind 0 receives
 * the folders found for the current segment: it adopts the first and merges the rest, or creates
 * the folder when none exist. When segments holds a remainder it chains kind 1. Kind 1 takes the
 * resolved folder and calls resolvePath on a new DriveFolder named by the remaining path, so a
 * long path resolves by recursion.
 */
package app.drive;

import android.util.Pair;

import app.tasks.CloudContinuation;

import com.belrebex.framework.CloudFailureCallable;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public final class FolderPathContinuation implements Continuation {
    public final int kind;
    public final DriveEntry entry;
    public final String[] segments;

    public FolderPathContinuation(DriveEntry entry, String[] segments, int kind) {
        this.kind = kind;
        this.entry = entry;
        this.segments = segments;
    }

    @Override
    public final Object then(Task task) {
        switch (this.kind) {
            case 0:

                DriveEntry id = this.entry;
                DriveTaskRunner task3 = id.runner;

                Task task5;
                // A null parent means the root entry; otherwise the parent must be in Success
                // state.
                if (id.parent == null || id.parent.state.get() == ResultCode.Success) {
                    if (task.isSuccessful() && task.getResult() != null && ((ArrayList)task.getResult()).size() > 0) {
                        DriveEntry id1 = (DriveEntry)((ArrayList)task.getResult()).get(0);
                        id.setParent(id1);
                        // mergeResults runs with clear true, and the kind-3 DriveContinuation
                        // makes this step's result the first match itself.
                        task5 = DriveTaskRunner.mergeResults(task3, (ArrayList)task.getResult(), true).continueWith(new DriveContinuation(id1, 3));
                    } else {
                        DriveFolder id2 = (DriveFolder)id;
                        DriveEntry id3 = id2.parent;
                        // The creation key pairs the folder name with the parent's Drive id, or an
                        // empty id when there is no parent. This is the same shape
                        // CreateFolderCall publishes.
                        String id6 = id3 == null ? "" : ((DriveFolder)id3).fileId;
                        Pair key = new Pair(id2.name, id6);
                        FolderCreateCache createCache = new FolderCreateCache(id2, key);
                        DriveEntry id7 = id2.parent;
                        // Without a parent the FolderCreateCache runs directly; otherwise the
                        // parent's child lookup runs first and a kind-4 CloudContinuation receives
                        // the key and the cache.
                        task5 = id7 == null ? id2.session.submit(createCache) : id7.getChildFolder(id2.name).continueWith(new CloudContinuation(id2, 4, key, createCache));
                    }

                    // segments has at most two elements because resolvePath splits with limit 2,
                    // so a second element means more path remains.
                    if (this.segments.length > 1) {
                        return task5.continueWithTask(new FolderPathContinuation(id, this.segments, 1));
                    }
                } else {
                    task5 = null;
                }

                if (task5 == null) {
                    task5 = task3.submit(new CloudFailureCallable(6));
                }

                return task5;
            default:

                DriveTaskRunner task2 = this.entry.runner;

                Task task4;
                // The result is cast before its state is read, so a successful task must carry a
                // non-null entry.
                if (task.isSuccessful() && ((DriveEntry)task.getResult()).state.get() == ResultCode.Success) {
                    DriveEntry id4 = (DriveEntry)task.getResult();
                    // segments[1] is the whole rest of the path, for example "b/c", which the new
                    // folder's resolvePath splits again.
                    String id5 = this.segments[1];
                    DriveSession session = (DriveSession)task2;
                    session.getClass();
                    task4 = new DriveFolder(session, id4, id5).resolvePath();
                } else {
                    task4 = task2.submit(new CloudFailureCallable(7));
                }

                return task4;
        }
    }
}
