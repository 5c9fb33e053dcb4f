/*
 * Lets an already known entry come back through the same Callable path as a fresh listing. Each
 * call builds a new one-element list holding entry.
 */
package app.drive;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * A cached child folder, returned in the same one-item list shape as a folder listing.
 */
public final class CachedFolderResult implements Callable
{
    public final String name;
    public final DriveEntry entry;

    public CachedFolderResult(final String name, final DriveEntry entry)
    {
        this.name = name;
        this.entry = entry;
    }

    @Override
    public final Object call()
    {
        final ArrayList list = new ArrayList();
        list.add(entry);
        return list;
    }
}
