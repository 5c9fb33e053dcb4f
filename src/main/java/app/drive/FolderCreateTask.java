/*
 * Creates a Drive folder named after the DriveFolder, under its parent's fileId when it has a
 * parent, and stores the new id in fileId. Unlike FolderCreateCache, it does not update
 * DriveSession.pending or cache the folder in its parent.
 */
package app.drive;

import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class FolderCreateTask implements Callable
{
	public final DriveFolder folder;
	
	public FolderCreateTask(final DriveFolder folder) {
        super();
        this.folder = folder;
    }
	
	@Override
	public final Object call() throws IOException {
        final DriveFolder folder = this.folder;
        folder.state.set( ResultCode.Success );
        final File file = new File();
        file.setName( folder.name );
        file.setMimeType( "application/vnd.google-apps.folder" );
        if ( folder.parent != null ) {
            ArrayList list = new ArrayList<String>();
            // The parent must already have a fileId, or the request carries a null parent id.
            list.add(((DriveFolder)folder.parent).fileId);
            file.setParents( list );
        }
        try
        {
        	file.toPrettyString();
			
			File created = folder.session.drive.files().create( file ).execute();
			// A null reply becomes an IOException, which toResultCode reports as GenericError.
			if( created == null )
			{
				throw new IOException( "Folder creation returned null" );
			}
			folder.fileId = created.getId();
		}
        catch( IOException ex )
        {
			folder.state.set( DriveSession.toResultCode( ex ) );
			throw ex;
		}
        return null;
    }
}
