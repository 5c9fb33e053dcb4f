/*
 * Runs a listFiles query for a folder and returns the list that was handed, together with this
 * task, to the q1.l_2 callback.
 */
package app.drive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class FileQueryTask implements Callable
{
	public final ArrayList queries;
	public final String name;
	public final String prefix;
	public final DriveFolder folder;
	
	public FileQueryTask(final DriveFolder folder, final ArrayList queries, final String name, final String prefix) {
        super();
        this.folder = folder;
        this.queries = queries;
        this.name = name;
        this.prefix = prefix;
    }
	
	@Override
	public final Object call() throws IOException
	{
        final DriveFolder folder = this.folder;
        ArrayList list = null;
        try {
            list = new ArrayList();
            folder.listFiles( this.queries, new q1.l_2( this, list, 6 ) );
            return list;
        }
        catch ( IOException ex ) {
            // The mapped code is recorded before rethrowing, so the folder's state shows why the
            // task failed.
            folder.state.set( DriveSession.toResultCode( ex ) );
            throw ex;
        }
    }
}
