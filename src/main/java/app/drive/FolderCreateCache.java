package app.drive;

import android.util.Pair;

import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

// Creates the folder in Drive and publishes its creation state to waiting threads
public final class FolderCreateCache implements Callable
{
	public final DriveFolder folder;
	public final Pair key;
	
	public FolderCreateCache(DriveFolder folder, Pair key)
	{
		this.folder = folder;
		this.key = key;
	}
	
	@Override
	public final Object call() throws IOException
	{
		final DriveFolder folder = this.folder;
		final Pair key = this.key;
		final PendingMap map = DriveSession.pending;
		// Recorded before any network call so the key reads as in progress for as long as Drive is
		// being contacted.
		synchronized( map )
		{
			map.put( key, new Pair( CreationState.IsBeingCreatedOrLocated, null ) );
		}
		folder.state.set( ResultCode.Success );
		final File file = new File();
		file.setName( folder.name );
		file.setMimeType( "application/vnd.google-apps.folder" );
		if( folder.parent != null )
		{
			final ArrayList<String> list = new ArrayList<>();
			// A non-null parent must be a DriveFolder, or the cast throws; its fileId becomes the
			// new folder's only parent.
			list.add( ( (DriveFolder)folder.parent ).fileId );
			file.setParents( list );
		}
		try
		{
			file.toPrettyString();
			final File created = folder.session.drive.files().create( file ).execute();
			if( created == null )
			{
				throw new IOException( "Folder creation returned null" );
			}
			folder.fileId = created.getId();
			// Cached in the parent's folders map by name so getChildFolder can return it later
			// without another request; a top-level folder has no parent to cache it.
			final DriveEntry driveEntry = folder.parent;
			final String name = folder.name;
			if( driveEntry != null )
			{
				( (DriveFolder)driveEntry ).folders.put( name, folder );
			}
			synchronized( map )
			{
				// Waiters are woken only after fileId and any parent cache are set, so a woken
				// thread sees the finished folder.
				map.put( key, new Pair( CreationState.IsInDrive, folder ) );
				map.notifyAll();
				return folder;
			}
		}
		catch( IOException ex )
		{
			// Waiters are still woken, with a failed state, so none blocks forever; the exception
			// is then rethrown.
			folder.state.set( DriveSession.toResultCode( ex ) );
			final PendingMap pendingMap = DriveSession.pending;
			synchronized( pendingMap )
			{
				pendingMap.put( key, new Pair( CreationState.CouldNotBeCreatedOrLocated, null ) );
				pendingMap.notifyAll();
			}
			throw ex;
		}
	}
}
