/*
 * Callable that looks up folders under a parent by listing Drive folders, coordinating callers
 * through the shared DriveSession.pending map keyed by (name, parent id) pairs. It marks the key
 * as in progress, runs the query, then publishes the outcome. The outcome is IsInDrive with the
 * folder (null when several match) or CouldNotBeCreatedOrLocated. Every thread waiting on the map
 * is then woken. WaitForFolderCall waits on these states and runs this call when a key is marked
 * failed.
 */
package app.drive;

import android.util.Pair;

import androidx.lifecycle.s0_2;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public final class CreateFolderCall implements Callable {
    public final DriveFolder folder;
    public final String name;
    public final Pair key;
    public final ArrayList matches;

    public CreateFolderCall(DriveFolder folder, Pair key, String name, ArrayList matches) {
        this.folder = folder;
        this.key = key;
        this.name = name;
        this.matches = matches;
    }

    @Override
    public Object call() throws IOException {
        DriveFolder id = this.folder;
        Pair p = this.key;
        String str = this.name;
        ArrayList entries = this.matches;

        AbstractMap map = DriveSession.pending;
        synchronized(map) {
            // Marking the key before the query makes WaitForFolderCall callers for the same key
            // wait rather than start their own lookup.
            map.put(p, new Pair(CreationState.IsBeingCreatedOrLocated, null));
        }

        ArrayList queryList = new ArrayList();
        // The name filter is added only when a name is given and the parent already has cached
        // folders; otherwise every folder under the parent is listed.
        if(str != null && !str.isEmpty() && id.folders.size() != 0) {
            // Escape backslashes and quotes for the Drive query language
            queryList.add("name = \'" + str.replace("\\", "\\\\").replace("'", "\\'") + "\'");
        }

        queryList.add("mimeType = \'application/vnd.google-apps.folder\'");
        try {
            s0_2 collector = new s0_2(0);
            collector.c = id;
            collector.a = str;
            collector.b = entries;
            // Only the matches list passed in is read after listFiles returns, to decide which
            // state is published.
            id.listFiles(queryList, collector);
            AbstractMap map2 = DriveSession.pending;
            synchronized(map2) {
                // No match publishes failure, so a later waiter will run this call again.
                if(entries.size() == 0) {
                    map2.put(p, new Pair(CreationState.CouldNotBeCreatedOrLocated, null));
                } else {
                    // Only a single match is stored as the key's folder. With two or more the
                    // value is null, and WaitForFolderCall scans the map by parent id instead.
                    DriveFolder single = entries.size() == 1 ? (DriveFolder)entries.get(0) : null;
                    map2.put(p, new Pair(CreationState.IsInDrive, single));
                    for(int i = 0; i < entries.size(); ++i) {
                        DriveEntry entry = (DriveEntry)entries.get(i);
                        String msg = entry.name;
                        // Each match whose name differs from the requested one is published under
                        // its own (name, parent id) key. A later wait for that name then finds it
                        // at once.
                        if(!entry.name.equals(str)) {
                            DriveSession.pending.put(new Pair(msg, id.fileId), new Pair(CreationState.IsInDrive, (DriveFolder)entry));
                        }
                    }
                }

                // Wakes every WaitForFolderCall blocked on the map so each rereads its key.
                DriveSession.pending.notifyAll();
            }

            return entries;
        } catch(IOException ex) {
            AtomicReference atomicReference = id.state;

            // The parent folder's state records the mapped failure code before the key is
            // released.
            atomicReference.set(DriveSession.toResultCode(ex));
            AbstractMap map3 = DriveSession.pending;
            synchronized(map3) {
                map3.put(p, new Pair(CreationState.CouldNotBeCreatedOrLocated, null));
                // Publishing failure and notifying keeps waiters from blocking forever; the next
                // WaitForFolderCall to wake runs the lookup again.
                map3.notifyAll();
            }

            throw ex;
        }
    }
}
