/*
 * Runs after a Task completes. For every folder in the list except the first, it clears the
 * folder's file cache and submits a FileDeleteTask, without waiting for the delete to finish.
 */
package app.drive;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public final class ClearFoldersContinuation implements Continuation
{
	public final ArrayList folders;
	public final boolean sync;
	
	public ClearFoldersContinuation(ArrayList folders, boolean sync)
	{
		this.folders = folders;
		this.sync = sync;
	}
	
	// Deletes every folder after the first one
	@Override
	public final Object then( final Task task )
	{
		for ( int i = 1; i < this.folders.size(); i++ )
		{
			DriveFolder folder;
			// When sync is set, each delete task is chained to a DriveRequestHook built with the
			// folder and 7. The returned task is not kept.
			if ( sync )
			{
				folder = (DriveFolder)folders.get( i );
				folder.files.clear();
				folder.session.submit( new FileDeleteTask( folder ) ).continueWith( new DriveRequestHook( folder, 7 ) );
			}
			else
			{
				folder = (DriveFolder)folders.get( i );
				folder.files.clear();
				folder.session.submit( new FileDeleteTask( folder ) );
			}
		}
		return null;
	}
}
