/*
 * Returns, by kind, either a new root folder or a snapshot list of one of a folder's two caches.
 */
package app.drive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;

public final class ItemListCallable implements Callable
{
	public final int kind;
	public final DriveFolder folder;
	
	public ItemListCallable( DriveFolder folder, int kind )
	{
		this.kind = kind;
		this.folder = folder;
	}
	
	@Override
	public final Object call()
	{
		// Kind 0 builds a folder with id "root", no parent and an empty name. Kind 1 copies the
		// cached files. Any other kind, such as the 2 that getChildFolder passes, copies the
		// cached folders, in HashMap order.
		switch (kind)
		{
			case 0:
			{
				return new DriveFolder( this.folder.session, "root", null, "" );
			}
			case 1:
			{
				final ArrayList list = new ArrayList();
				final Iterator iterator = this.folder.files.values().iterator();
				while ( iterator.hasNext() )
				{
					list.add( iterator.next() );
				}
				return list;
			}
			default:
			{
				final ArrayList list = new ArrayList();
				final Iterator iterator = this.folder.folders.values().iterator();
				while ( iterator.hasNext() )
				{
					list.add( iterator.next() );
				}
				return list;
			}
		}
	}
}
