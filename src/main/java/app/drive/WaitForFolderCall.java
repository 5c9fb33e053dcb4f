/*
 * Callable that waits for the DriveSession.pending state of a (name, parent id) key and collects
 * the folders it resolves to. It loops under the map's lock on three cases. IsInDrive with a
 * folder takes that folder; IsInDrive without one takes every pending folder whose key carries
 * this parent's id. CouldNotBeCreatedOrLocated claims the key and runs the CreateFolderCall. Any
 * other state waits for a notifyAll, and found folders are cached in the parent's folders map.
 */
package app.drive;

import android.util.Pair;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;

public final class WaitForFolderCall implements Callable {
    public final DriveFolder folder;
    public final Pair key;
    public final CreateFolderCall creator;
    public final String name;
    public final ArrayList results;

    public WaitForFolderCall(DriveFolder folder, Pair key, CreateFolderCall creator, String name, ArrayList results) {
        this.folder = folder;
        this.key = key;
        this.creator = creator;
        this.name = name;
        this.results = results;
    }

    @Override
    public Object call() throws IOException, InterruptedException {
        Pair current;
        DriveFolder folder = this.folder;
        Pair pair = this.key;
        CreateFolderCall creator = this.creator;
        String name = this.name;
        ArrayList entries = this.results;
        while(true) {
            AbstractMap map = DriveSession.pending;

            synchronized(map) {
                current = (Pair)map.get(pair);
                // A key nobody has published counts as failed, so the first caller for a key runs
                // the creator.
                if (current == null) {
                    current = new Pair(CreationState.CouldNotBeCreatedOrLocated, null);
                }

                Pair otherKey;
                try {
                    int ordinal = ((CreationState) current.first).ordinal();
                    if (ordinal == CreationState.IsInDrive.ordinal()) {
                        DriveFolder result = (DriveFolder) current.second;
                        if (result != null) {
                            folder.folders.put(result.name, result);
                            // A null or empty name accepts any folder; otherwise only an exact
                            // name match is added to results.
                            if (name == null || name.isEmpty() || result.name.equals(name)) {
                                entries.add(result);
                            }
                            break;
                        }

                        // When several folders matched, CreateFolderCall stored null here and
                        // published the others under their own keys, so they are gathered by
                        // parent id.
                        Iterator iterator = DriveSession.pending.keySet().iterator();
                        while (iterator.hasNext()) {
                            otherKey = (Pair) iterator.next();
                            if (((String) otherKey.second).equals(folder.fileId)) {
                                result = (DriveFolder) ((Pair) DriveSession.pending.get(otherKey)).second;
                                if (result != null) {
                                    folder.folders.put(result.name, result);
                                    if (name == null || name.isEmpty() || result.name.equals(name)) {
                                        entries.add(result);
                                    }
                                }
                            }
                        }
                        break;
                    }

                    if (ordinal == CreationState.CouldNotBeCreatedOrLocated.ordinal()) {
                        Pair willCreate = new Pair(CreationState.WillBeCreatedOrLocated, null);
                        // creator.call runs while this thread still holds the lock; its
                        // synchronized blocks re-enter it, so other callers block until it
                        // finishes. Its own matches list is returned.
                        map.put(pair, willCreate);

                        return creator.call();
                    }

                    // wait releases the lock until a notifyAll, after which the loop rereads the
                    // key; looping also covers spurious wakeups.
                    map.wait();
                } catch(Exception ex) {
                    // Any failure, including an interrupt or the creator throwing, marks the key
                    // failed and wakes waiters, so the next one to run retries the creator.
                    AbstractMap map3 = DriveSession.pending;
                    Pair failed = new Pair(CreationState.CouldNotBeCreatedOrLocated, null);
                    map3.put(pair, failed);
                    map3.notifyAll();
                    throw ex;
                }
            }
        }

        // Reached only through the breaks; the creator branch returns its own list instead.
        return entries;
    }
}
