// Stands in for the obfuscated q1.l_2. Billing role: the builder of
// QueryProductDetailsParams.Product (b = product id, c = product type).
// Drive role: the FileCallback of FileQueryTask, built as (FileQueryTask, ArrayList, int). Each listed
// file becomes a DriveOperation cached in the folder under prefix + name, and is listed when it has
// the name asked for (or none was asked for).
package q1;

import app.drive.DriveOperation;
import app.drive.FileCallback;
import app.drive.FileQueryTask;

import com.google.api.services.drive.model.File;

import java.util.ArrayList;
import java.util.Map;

public final class l_2 implements FileCallback
{
    public String b;
    public String c;
    public FileQueryTask task;
    public ArrayList list;

    public l_2()
    {
    }

    public l_2(FileQueryTask task, ArrayList list, int kind)
    {
        this.task = task;
        this.list = list;
    }

    @Override
    public void onFile(File file)
    {
        Map<String, String> props = file.getAppProperties();
        DriveOperation operation = new DriveOperation(task.folder.session, file.getId(), task.folder, file.getName(),
                props == null ? null : props.get("ETAG"), task.prefix, props == null ? null : props.get("LAST_SYNC"));
        task.folder.files.put(task.prefix + file.getName(), operation);
        if (task.name == null || task.name.isEmpty() || task.name.equals(file.getName()))
        {
            list.add(operation);
        }
    }
}
