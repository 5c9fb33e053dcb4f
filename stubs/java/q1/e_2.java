// Stands in for the obfuscated q1.e_2. Billing role: the builder of
// BillingFlowParams.ProductDetailsParams (a = the product details, b = the offer token).
// Drive role: the FileCallback of QueryPurchasesTask kind 0, built as (QueryPurchasesTask, ArrayList).
// Every child of a duplicate folder becomes a DriveOperation whose parent is that folder.
package q1;

import app.drive.DriveFolder;
import app.drive.DriveOperation;
import app.drive.FileCallback;
import app.drive.QueryPurchasesTask;

import com.google.api.services.drive.model.File;

import java.util.ArrayList;
import java.util.Map;

public final class e_2 implements FileCallback
{
    public Object a;
    public Object b;
    public QueryPurchasesTask task;
    public ArrayList list;

    public e_2()
    {
    }

    public e_2(QueryPurchasesTask task, ArrayList list)
    {
        this.task = task;
        this.list = list;
    }

    @Override
    public void onFile(File file)
    {
        DriveFolder folder = (DriveFolder) task.owner;
        Map<String, String> props = file.getAppProperties();
        list.add(new DriveOperation(folder.session, file.getId(), folder, file.getName(), props == null ? null : props.get("ETAG"),
                props == null ? null : props.get("SAVE_TYPE"), props == null ? null : props.get("LAST_SYNC")));
    }
}
