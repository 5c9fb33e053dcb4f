/*
 * Runs after a backup folder lookup and, when the entry is a folder, records it as the
 * controller's storage.
 */
package backup;

import app.drive.DriveEntry;
import app.drive.DriveFolder;

import com.belrebex.framework.MigrationController;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

/**
 * After the backup folder lookup: the folder becomes the controller's storage once it exists in
 * Drive.
 */
public final class FolderContinuation implements Continuation
{
    public final MigrationController controller;
    public final DriveEntry folder;

    public FolderContinuation(MigrationController controller, DriveEntry folder)
    {
        this.controller = controller;
        this.folder = folder;
    }

    @Override
    public final Object then(Task task)
    {
        // The task's outcome is not read. The assignment depends only on isFolder, and the cast
        // relies on that check.
        if (folder.isFolder())
        {
            controller.storage = (DriveFolder) folder;
        }
        return null;
    }
}
