/*
 * Acts as a FileCallback during a folder listing: the listing calls onFile once per folder it
 * finds. The fields a, b and c are read there, so they must be set before the listing starts.
 */
package androidx.lifecycle;

import app.drive.DriveFolder;
import app.drive.FileCallback;

import com.google.api.services.drive.model.File;

import java.util.ArrayList;

/**
 * The folder listing callback of CreateFolderCall: each folder under c becomes a DriveFolder,
 * cached in c's folder map by name, and listed in b when it has the wanted name a (or a is empty).
 */
public final class s0_2 implements FileCallback
{
    public String a;
    public ArrayList b;
    public DriveFolder c;

    public s0_2(final int kind)
    {
    }

    @Override
    public final void onFile(final File file)
    {
        final DriveFolder folder = new DriveFolder(c.session, file.getId(), c, file.getName());
        // The put runs before the name test, so every folder is cached. A later folder with the
        // same name replaces the earlier one in the map.
        c.folders.put(folder.name, folder);
        if (a == null || a.isEmpty() || a.equals(folder.name))
        {
            b.add(folder);
        }
    }
}
