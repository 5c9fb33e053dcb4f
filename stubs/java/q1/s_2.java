// Stands in for the obfuscated q1.s_2. Drive role: the folder lookup callback of findFolder
// (QueryPurchasesTask kind 1); each match becomes a DriveFolder under the queried parent.
package q1;

import app.drive.DriveFolder;
import app.drive.FileCallback;
import app.drive.QueryPurchasesTask;

import com.google.api.services.drive.model.File;

import java.util.ArrayList;

public final class s_2 implements FileCallback
{
    public final QueryPurchasesTask task;
    public final ArrayList list;

    public s_2(final QueryPurchasesTask task, final ArrayList list, final int kind)
    {
        this.task = task;
        this.list = list;
    }

    @Override
    public final void onFile(final File file)
    {
        final DriveFolder parent = (DriveFolder) task.owner;
        list.add(new DriveFolder(parent.session, file.getId(), parent, file.getName()));
    }
}
