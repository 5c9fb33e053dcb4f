/*
 * One object plays two roles, chosen by what target holds. As an HttpRequestInitializer it
 * forwards each request to the wrapped initializer. As a task Continuation it cleans up local
 * state after a folder delete.
 */
package app.drive;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;

/**
 * Kind 6 initialises each Drive request through the wrapped credential. Kind 7 runs after a
 * duplicate folder was deleted: a successful delete drops it from its parent's folder cache and
 * clears its Drive id, so no later lookup finds it.
 */
public final class DriveRequestHook implements HttpRequestInitializer, Continuation
{
    public final Object target;

    public DriveRequestHook(final Object target, final int kind)
    {
        this.target = target;
    }

    /**
     * This works only when target is an HttpRequestInitializer; any other target makes the cast
     * throw ClassCastException.
     */
    @Override
    public final void initialize(final HttpRequest request) throws IOException
    {
        ((HttpRequestInitializer) target).initialize(request);
    }

    @Override
    public final Object then(final Task task)
    {
        final DriveFolder folder = (DriveFolder) target;
        if (task.isSuccessful())
        {
            // The identity check means a different folder that is now cached under the same name
            // stays in the map.
            if (folder.parent instanceof DriveFolder && ((DriveFolder) folder.parent).folders.get(folder.name) == folder)
            {
                ((DriveFolder) folder.parent).folders.remove(folder.name);
            }
            // The id is cleared on every successful delete, whether or not the parent's cache held
            // this folder.
            folder.fileId = null;
        }
        return null;
    }
}
