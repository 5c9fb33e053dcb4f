/*
 * Deletes the folder's Drive item by fileId on a worker thread. On failure it records a mapped
 * ResultCode in the folder's state and rethrows, so the returned Task fails.
 */
package app.drive;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class FileDeleteTask implements Callable
{
	public final DriveFolder file;
	
	public FileDeleteTask(final DriveFolder file) {
        super();
        this.file = file;
    }
	
	@Override
	public final Object call() throws IOException {
		
		final DriveFolder folder = this.file;
		folder.state.set( ResultCode.Success );
		try
		{
			folder.session.drive.files().delete( folder.fileId ).execute();
		}
		catch( IOException ex )
		{
			folder.state.set( DriveSession.toResultCode( ex ) );
			throw ex;
		}
        return null;
	}
}
