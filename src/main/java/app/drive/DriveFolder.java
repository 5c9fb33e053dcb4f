/*
 * Represents one Drive folder, identified by fileId, with two in-memory caches: files keyed by
 * prefix plus name, and child folders keyed by bare name. listChildren and getChildFolder reset
 * the shared state to Success and report Missing when fileId is null. They answer from a cache
 * when they can, and otherwise submit a Drive task on the session. listChildren passes every
 * result through ChildrenLookup. listFiles runs the paged Drive query that the query tasks call on
 * a worker thread.
 */
package app.drive;

import android.util.Pair;

import com.belrebex.framework.ExecutorTask;
import com.belrebex.framework.CloudFailureCallable;
import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class DriveFolder extends DriveEntry
{
	public final DriveSession session;
	
	/**
	 * Null until known. FolderCreateTask writes it after creating the folder, so it cannot be
	 * final.
	 */
	public String fileId;
	/**
	 * Holds DriveOperation entries keyed by prefix + name. ClearFoldersContinuation clears it
	 * before deleting the folder.
	 */
	public final HashMap files;
	/**
	 * Holds child folders keyed by bare name. FolderCreateCache fills it after creating a child.
	 */
	public final HashMap folders;
	
	public DriveFolder( final DriveSession session, final DriveEntry parent, final String name ) {
        super(session, parent, name);
        this.session = session;
        this.fileId = null;
        this.files = new HashMap(10);
        this.folders = new HashMap(10);
    }
	
	@Override
    public final void removeCachedFile(final String prefix, final String name) {
		// String.valueOf turns a null prefix into "null". This matches the key listChildren builds
		// with prefix + name, so a null prefix still removes the same entry.
		final String string = String.valueOf( prefix ) + name;
    	this.files.remove( string );
	}
	
	@Override
	public final void setParent( final DriveEntry driveEntry )
	{
		// Copies fileId, name and parent from the given entry rather than storing the entry as the
		// parent. The entry must be a DriveFolder, or the cast throws ClassCastException.
		final DriveFolder other = (DriveFolder)driveEntry;
		this.fileId = other.fileId;
		this.name = driveEntry.name;
		this.parent = driveEntry.parent;
	}
	
	@Override
	public final Task listChildren( final String prefix, final String name, final boolean flag ) {
        final DriveFolder folder = this;
        // Reset first so that a failure left from an earlier call is not reported for this one.
        folder.state.set( ResultCode.Success );
        // Without a fileId nothing can be queried, so the state becomes Missing and a
        // CloudFailureCallable task is returned.
        if ( folder.fileId == null )
        {
            folder.state.set( ResultCode.Missing );
            return folder.session.submit(new CloudFailureCallable( 3 ));
        }
        final ChildrenLookup childrenLookup = new ChildrenLookup( folder, flag, name, prefix );
        // Example: prefix "saves/" and name "slot1" look up key "saves/slot1". A hit is returned
        // as a one-item list.
        if ((name != null && !name.isEmpty() )) {
            final String string = prefix + name;
            final DriveOperation file = (DriveOperation) folder.files.get(string);
            if ( file != null )
            {
                return folder.session.submit(new SingleItemCallable( prefix, name, file )).continueWithTask( childrenLookup );
            }
        }
        else if ( folder.files.size() != 0 )
        {
            return folder.session.submit(new ItemListCallable( folder, 1 )).continueWithTask( childrenLookup );
        }
        final ArrayList queries = new ArrayList();
        if ((name != null && !name.isEmpty() && folder.files.size() != 0 )) {
            // Escape backslashes and quotes for the Drive query syntax
            final String escapedName = name.replace( "\\", "\\\\" ).replace( "'", "\\'" );
            queries.add( "name = '" + escapedName + "'" );
        }
        // Limits the query to non-folder children; listFiles adds the parent and trashed filters.
        queries.add( "mimeType != 'application/vnd.google-apps.folder'" );
        return folder.session.submit(new FileQueryTask( folder, queries, name, prefix )).continueWithTask( childrenLookup );
    }
	
	@Override
	public final ExecutorTask getChildFolder( final String name ) {
        final DriveFolder folder = this;
        // Key into DriveSession.pending: the child name paired with this folder's fileId as the
        // parent id.
        final Pair pair = new Pair( name, this.fileId );
        folder.state.set( ResultCode.Success );
        if ( folder.fileId == null )
        {
            folder.state.set( ResultCode.Missing );
            return folder.session.submit( new CloudFailureCallable( 1 ) );
        }
        if ( name != null && !name.isEmpty() ) {
            final DriveEntry driveEntry = (DriveEntry) folder.folders.get(name);
            if ( driveEntry != null )
            {
                return folder.session.submit( new CachedFolderResult( name, driveEntry ) );
            }
        }
        else if ( folder.folders.size() != 0 )
        {
            return folder.session.submit( new ItemListCallable( folder, 2 ) );
        }
        // The CreateFolderCall and the WaitForFolderCall share the key, the name and this list.
        // Only the WaitForFolderCall is submitted.
        final ArrayList list = new ArrayList();
        final CreateFolderCall createFolderCall = new CreateFolderCall( folder, pair, name, list );
        return folder.session.submit( new WaitForFolderCall( folder, pair, createFolderCall, name, list ) );
    }
	
	@Override
    public final boolean isFolder() {
        // A folder built by the first constructor stays false until a fileId is assigned. An empty
        // id also counts as not a folder.
        return this.fileId != null && !this.fileId.isEmpty();
    }
	
	// Queries the non-trashed children of this folder matching all filters, page by page
	public final void listFiles( ArrayList<String> filters, FileCallback callback ) throws IOException {
        final DriveFolder folder = this;
        StringBuilder queryBuilder = new StringBuilder();
        for ( String filter : filters ) {
            // Example: filters ["name = 'a'"] and fileId "X" give (name = 'a') and (trashed =
            // false) and ('X' in parents).
            queryBuilder.append("(").append(filter).append(") and ");
        }
        queryBuilder.append( "(trashed = false) and ('" ).append( folder.fileId ).append( "' in parents)" );

        String nextPageToken = null;
        // A null token asks for the first page. Newest-modified files come first, and only id,
        // name and appProperties are filled in.
        do {
            FileList fileList = folder.session.drive.files().list()
                    .setSpaces("drive")
                    .setOrderBy("modifiedTime desc")
                    .setFields("nextPageToken,files(id,name,appProperties)")
                    .setPageToken(nextPageToken)
                    .setQ(queryBuilder.toString())
                    .execute();

            List<File> files = fileList.getFiles();
            if (files != null) {
                for (File file : files) {
                    // Files reach the callback page by page. If a later page throws IOException,
                    // the earlier pages have already been delivered.
                    callback.onFile(file);
                }
            }

            nextPageToken = fileList.getNextPageToken();
        } while ( nextPageToken != null );
    }
	
	/**
	 * Used when the Drive id is already known, as ItemListCallable does with "root".
	 */
	public DriveFolder( final DriveSession session, final String fileId, final DriveEntry parent, final String name ) {
        super(session, parent, name);
        this.session = session;
        this.fileId = fileId;
        this.files = new HashMap(10);
        this.folders = new HashMap(10);
    }
}
