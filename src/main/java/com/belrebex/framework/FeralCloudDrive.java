/*
 * Mirrors folders under the app's external files directory against a remote drive tree. entries
 * maps relative folder names to SyncFileEntry records, and each record's remote metadata is
 * resolved lazily from root through fetchRootFolder and fetchFolder. updateSync resets the pending
 * queues and fetches any missing metadata; once every entry has metadata, a later pass lists each
 * folder's remote children with a SaveFileSyncListener attached. applyDownloads moves finished
 * .tmp downloads into place, then zips and starts each pending upload. syncing and hadFailure are
 * atomic flags shared with the callback objects, and uploads and deletes re-enter through a
 * continuation whenever prepareMetadata returns a task.
 */
package com.belrebex.framework;

import app.tasks.CloudContinuation;

import app.drive.DeleteFileCall;
import app.drive.DriveEntry;
import app.drive.DriveFolder;
import app.drive.DriveSession;
import app.drive.ResultCode;
import app.drive.UpdateFileCall;

import com.google.android.gms.tasks.Task;
import com.google.api.client.http.FileContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipFile;

/**
 * Keeps local save folders under the app's external files dir in step with a remote drive folder
 * named after the package. A sync runs updateSync, then downloads are applied, then uploads run. The
 * result is reported to native code through nativeSyncCompleteCallback.
 */
public class FeralCloudDrive {

    public final DriveSession session;

    public final FeralGameActivity activity;
    public final String packageName;
    /**
     * Set only by ensureInitialized, after the root entry "" has been added.
     */
    public boolean initialized = false;

    /**
     * Folder prefix under the external files dir, prepended to every entry's full path; the
     * constructor sets it to "Documents".
     */
    public String basePath;
    /**
     * Remote root folder; null until resolved. startSync fails without it, updateSync fetches it
     * first, and prepareMetadata returns the fetch task.
     */
    public DriveEntry root;
    public String rootName;
    /**
     * Keyed by folder path relative to basePath; the empty string stands for basePath itself.
     */
    public HashMap<String, SyncFileEntry> entries;
    /**
     * Spare map swapped with entries: during a cycle it holds the configured entries while entries
     * holds the expanded set.
     */
    public HashMap<String, SyncFileEntry> previousEntries;
    /**
     * True from the swap in updateSync until the swap back in applyDownloads, so the expansion
     * runs once per cycle.
     */
    public boolean mapsSwapped = false;
    /**
     * Copied from the hashed flag of the root entry in addEntry; chooses resolvePath over
     * findFolder in fetchRootFolder.
     */
    public boolean forceRefresh = false;
    public boolean retryable = true;
    public final AtomicBoolean syncing;
    /**
     * Set by any failing download, upload or directory step; read by applyDownloads before
     * uploading and by completeSync for the reported result.
     */
    public final AtomicBoolean hadFailure = new AtomicBoolean(false);
    public final ArrayList<PendingFileTransfer> pendingDownloads;
    /**
     * Uploads and deletes are synchronized lists because callbacks may touch them; applyDownloads
     * locks pendingUploads while draining it.
     */
    public final List<PendingFileTransfer> pendingUploads;
    public final List<PendingFileTransfer> pendingDeletes;
    // The cloud lock's temporary file sits directly in the external files dir.
    public final String filePrefix = "";

    public FeralCloudDrive(FeralGameActivity activity) {
        this.activity = activity;
        session = new DriveSession(activity, true);

        packageName = activity.getPackageName();
        rootName = packageName;

        syncing = new AtomicBoolean(false);
        entries = new HashMap<>(1);
        previousEntries = new HashMap<>();
        pendingDownloads = new ArrayList<>();
        pendingUploads = Collections.synchronizedList(new ArrayList<>());
        pendingDeletes = Collections.synchronizedList(new ArrayList<>());
        basePath = "Documents";
    }

    private native void nativeSyncCompleteCallback(boolean success);

    /**
     * Clears syncing before the native callback, reports success as the absence of failure, and
     * clears retryable only after a successful run.
     */
    public static void completeSync(FeralCloudDrive drive){
        drive.syncing.set(false);
        drive.nativeSyncCompleteCallback(!drive.hadFailure.get());
        if (!drive.hadFailure.get()){
            drive.retryable = false;
        }
    }

    /**
     * Registers basePath itself as entry "" with hashed false, which through addEntry also sets
     * forceRefresh to false.
     */
    public final void ensureInitialized(){
        if (!initialized) {
            rootName.equals(packageName);
            addEntry( "", false );
            initialized = true;
        }
    }

    /**
     * Ignores a folder already present, so the first registration wins. An empty folder maps to
     * basePath alone and sets forceRefresh; otherwise, for example, folder "saves" gives
     * "Documents/saves".
     */
    public final void addEntry( String folder, boolean hashed ){
        if (!entries.containsKey(folder)){
            String fullPath = basePath;
            if (!folder.isEmpty()){
                fullPath += "/" + folder;
            } else {
                forceRefresh = hashed;
            }
            SyncFileEntry entry = new SyncFileEntry( fullPath, folder,
                    activity.getExternalFilesDir( null ), hashed );
            entries.put( folder, entry );
        }
    }

    /**
     * Depth-first walk registering path and every local subdirectory beneath it, each child
     * inheriting the parent's hashed flag. Under path "a", directory "b" becomes key "a/b" with
     * full path "Documents/a/b"; at the root the key is just "b". A key already present stops the
     * walk at that point.
     */
    public final void addFolderEntries( String path, SyncFileEntry entry ) {
        if (entries.containsKey(path)) {
            return;
        }
        entries.put( path, entry );

        // Recursively add subfolders
        for (File f : entry.file.isDirectory() ? entry.file.listFiles() : new File[0]) {
            if (f.exists() && f.isDirectory()) {
                String folderName = f.getName();
                if (!path.isEmpty()) {
                    folderName = path + "/" + folderName;
                }
                String fullPath = basePath + "/" + folderName;
                addFolderEntries( folderName, new SyncFileEntry(fullPath, folderName,
                        activity.getExternalFilesDir(null), entry.hashed) );
            }
        }
    }

    /**
     * Signed in means a session exists and initDrive reports true.
     */
    public final boolean isSignedIn() {
        return session != null && session.initDrive();
    }

    /**
     * Looks up the folder named rootName with no parent. With forceRefresh, resolvePath's result
     * goes to CloudDriveContinuation mode 1; otherwise findFolder's result goes to
     * FeralCallbackAdapter mode 2 along with the folder object.
     */
    public final Task fetchRootFolder() {
        DriveEntry rootDrive = new DriveFolder(session, null, rootName);
        if (forceRefresh){
            return rootDrive.resolvePath().continueWith(new CloudDriveContinuation(this, 1));
        } else {
            return rootDrive.findFolder().continueWith(new FeralCallbackAdapter(2, this, rootDrive));
        }
    }

    /**
     * Without a resolved root, chains the root fetch and retries through FetchFolderContinuation
     * with the same path and flag. Hashed folders return resolvePath directly; the others pass
     * findFolder's result to DialogAndTaskCallback mode 2.
     */
    public final Task fetchFolder( String path, boolean hashed ) {
        DriveEntry drive;
        if (root == null ) {
            return fetchRootFolder().continueWithTask(new FetchFolderContinuation(this, path, hashed));
        } else {
            drive = new DriveFolder( session, root, path );
            if (hashed){
                return drive.resolvePath();
            } else {
                return drive.findFolder().continueWith( new DialogAndTaskCallback(drive, 2) );
            }
        }
    }

    /**
     * Returns a task the caller must wait on before retrying, or null when the transfer can go
     * ahead. The root entry takes root directly, and another missing folder is fetched and stored
     * through DialogAndTaskCallback mode 1. When metadata exists but root is still null, the root
     * is fetched.
     */
    public final Task prepareMetadata( PendingFileTransfer transfer ) {
        if (transfer.entry.metadata == null) {
            if (transfer.entry.folder.isEmpty()) {
                transfer.entry.metadata = root;
            } else {
                return fetchFolder( transfer.entry.folder, transfer.entry.hashed )
                        .continueWith(new DialogAndTaskCallback(transfer.entry, 1));
            }
        } else if (root == null) {
            return fetchRootFolder();
        }

        return null;
    }

    /**
     * Fails the whole sync if any entry still lacks metadata after the fetches; otherwise it runs
     * updateSync again, which then skips the fetch step.
     */
    public static void checkEntriesAndSync( FeralCloudDrive drive, boolean etags ) {
        for (SyncFileEntry file : drive.entries.values() ) {
            if (file.metadata == null) {
                drive.syncing.set(false);
                drive.nativeSyncCompleteCallback(false);
                return;
            }
        }

        drive.updateSync( etags );
    }

    /**
     * Work happens only for a non-Success state: failure is flagged and the leftover .tmp download
     * is removed. A Missing state also empties the parent folder's cached file and folder lists.
     */
    public final void checkDownloadState( PendingFileTransfer transfer ){
        ResultCode result = transfer.file.getState();
        if (result != ResultCode.Success) {
            hadFailure.set(true);
        } else {
            return;
        }

        File finalLocation = new File( activity.getExternalFilesDir(null), localPath( transfer ) + ".tmp" );
        if (finalLocation.exists() && !finalLocation.isDirectory()) {
            finalLocation.delete();
        }

        if (result == ResultCode.Missing) {
            DriveFolder parent = (DriveFolder) transfer.entry.metadata;
            if (parent != null) {
                parent.files.clear();
                parent.folders.clear();
            }
        }
    }

    /**
     * Path relative to the external files dir. A hashed entry with a known remote file uses
     * basePath plus the file's full remote path; otherwise the entry name and the transfer key are
     * joined by "/".
     */
    public final String localPath( PendingFileTransfer transfer ){
        if (transfer.entry.hashed && transfer.file != null) {
            return this.basePath + "/" + transfer.file.getFullPath();
        } else {
            return transfer.entry.name + "/" + transfer.key;
        }
    }

    /**
     * Packs the local file into a sibling .tmp archive and hands it to uploadZipped. It returns
     * null when the file is absent, a stale .tmp can't be deleted, or zipping fails, and
     * applyDownloads counts that null as a failure.
     */
    public final Task zipForUpload(PendingFileTransfer transfer){

        File localFile = new File(activity.getExternalFilesDir(null), localPath( transfer ));

        if (localFile.exists()) {
            File tempLocation = new File(activity.getExternalFilesDir(null), localPath( transfer ) + ".tmp");
            if (tempLocation.exists() && !tempLocation.delete()) {
                return null;
            }

            String comment;
            MessageDigest metadataDigest = null;

            // When MD5 is available the digest goes to zipFiles and the comment stays null;
            // otherwise the comment is a GMT timestamp. uploadZipped later reads the archive
            // comment as the etag.
            try {
                metadataDigest = MessageDigest.getInstance("MD5");
                comment = null;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                DateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSSS" );
                dateFormat.setTimeZone( TimeZone.getTimeZone( "GMT" ));
                comment = dateFormat.format( new Date() );
            }

            String [] inputFiles = new String[ 1 ];
            inputFiles[ 0 ] = localFile.getAbsolutePath();

            if (Utilities.Files.zipFiles(tempLocation, inputFiles, null, comment, metadataDigest)) {
                // The archive takes the source file's modification time, which uploadZipped sends
                // as lastSync.
                tempLocation.setLastModified( localFile.lastModified() );
                return uploadZipped( transfer );
            }

        }

        return null;
    }

    /**
     * An unreadable .tmp flags failure and returns null. When prepareMetadata yields a task, the
     * upload restarts after it through CloudDriveSyncContinuation mode 0. A known remote file is
     * updated in place; otherwise the parent is listed for transfer.name and UploadContinuation
     * takes over. Both paths share wasSuccessful with UploadCompleteCallback.
     */
    public final Task uploadZipped( PendingFileTransfer transfer ) {
        File tempLocation = new File(activity.getExternalFilesDir(null), localPath( transfer ) + ".tmp");
        if (tempLocation.canRead()) {
            Task metadata = prepareMetadata(transfer);
            if (metadata != null) {
                return metadata.continueWithTask( new CloudDriveSyncContinuation(this, transfer,0));
            }

            AtomicBoolean wasSuccessful = new AtomicBoolean( false );
            String etag = "";
            // If the archive can't be read, the etag stays the empty string.
            try (ZipFile zFile = new ZipFile(tempLocation)) {
                etag = zFile.getComment();
            } catch (IOException e) {
                e.printStackTrace();
            }

            long lastSync = tempLocation.lastModified();

            Task upload;
            if (transfer.file != null) {
                transfer.file.getFullPath();
                transfer.file.etag = etag;
                transfer.file.lastSync = Long.toString( lastSync );
                com.google.api.services.drive.model.File buildFile = transfer.file.buildFile( false );
                FileContent uploadFile = new FileContent(null, tempLocation);
                UpdateFileCall upCall = new UpdateFileCall( transfer.file, buildFile, uploadFile );
                ExecutorTask task = transfer.file.service.submit( upCall );
                upload = task;
                task.addOnCompleteListener( new TransferCompleteCallback(this, transfer, wasSuccessful,0) );
            } else {
                upload = transfer.entry.metadata.listChildren( transfer.entry.folder
                                , transfer.name, transfer.entry.hashed )
                        .continueWithTask( new UploadContinuation( this,
                                transfer, etag, lastSync,
                                tempLocation, wasSuccessful,
                                transfer.entry.metadata, transfer.entry.folder));
            }

            return upload.addOnCompleteListener( new UploadCompleteCallback(this, wasSuccessful, transfer, tempLocation) );
        } else {
            hadFailure.set(true);
        }

        return null;
    }

    /**
     * Same shape as uploadZipped: it waits on prepareMetadata through CloudDriveSyncContinuation
     * mode 1, deletes a known file directly, or lists the parent for transfer.name and lets
     * CloudContinuation mode 1 handle it. The final listener sees the shared wasSuccessful flag.
     */
    public final Task deleteRemote( PendingFileTransfer transfer ){
        Task upload = prepareMetadata(transfer);
        if (upload != null) {
            return upload.continueWithTask( new CloudDriveSyncContinuation(this, transfer,1));
        }

        AtomicBoolean wasSuccessful = new AtomicBoolean( false );

        if (transfer.file != null) {
            transfer.file.getFullPath();
            ExecutorTask task = transfer.file.service.submit(new DeleteFileCall( transfer.file ));
            upload = task;
            task.addOnCompleteListener( new TransferCompleteCallback(this, transfer, wasSuccessful,3) );
        } else {
            upload = transfer.entry.metadata.listChildren( transfer.entry.folder
                            , transfer.name, transfer.entry.hashed )
                    .continueWithTask( new CloudContinuation(this,1, transfer, wasSuccessful));
        }

        return upload.addOnCompleteListener( new TransferCompleteCallback(this, wasSuccessful, transfer) );
    }

    /**
     * Clears all pending queues, so each call starts a fresh cycle.
     */
    public final void updateSync( boolean etags ) {

        pendingUploads.clear();
        pendingDownloads.clear();
        pendingDeletes.clear();

        ensureInitialized();

        // Without root, the completion listener in mode 0 drives the rest, and this call returns
        // at once.
        if (root == null) {
            fetchRootFolder()
                    .addOnCompleteListener(new CloudDriveCompletionListener(this, etags,0));
            return;
        }

        // Runs once per cycle: previousEntries keeps the configured entries while entries is
        // rebuilt, with each hashed entry expanded to all its local subfolders and the others
        // copied unchanged.
        if (!mapsSwapped) {
            // expand previous map
            HashMap<String, SyncFileEntry> spare = previousEntries;
            previousEntries = entries;
            entries = spare;
            entries.clear();
            for (String path : previousEntries.keySet()) {
                SyncFileEntry entry = previousEntries.get(path);
                if (entry.hashed) {
                    addFolderEntries(path, entry);
                } else {
                    entries.put(path, entry);
                }
            }
            mapsSwapped = true;
        }

        List<Task<Void>> entryTasks = new ArrayList<>();
        // Missing metadata is filled here: the root entry takes root directly and every other
        // entry is fetched.
        for (SyncFileEntry entry : entries.values()) {
            if ( entry.metadata == null) {
                String folder = entry.folder;
                if (folder.isEmpty()) {
                    entry.metadata = root;
                } else {
                    Task fetch = fetchFolder( folder, entry.hashed );
                    entryTasks.add( fetch.continueWith(new DialogAndTaskCallback(entry, 1)) );
                }
            }
        }

        // If any fetch started, this pass ends and CloudDriveCompletionListener mode 1 continues
        // after all fetches settle, so listing happens only on a pass where every entry already
        // has metadata.
        if (entryTasks.size() > 0) {
            session.whenAll(entryTasks).addOnCompleteListener( new CloudDriveCompletionListener(this, etags,1) );
        } else {
            List<Task<Void>> syncedFolders = new ArrayList<>();
            HashSet<File> syncedFiles = new HashSet<>();
            for (SyncFileEntry entry : entries.values()) {
                if (entry.metadata != null) {
                    File folder = entry.file;
                    if (folder != null && folder.isDirectory()) {
                        File[] files = folder.listFiles();
                        if (files != null) {
                            // Leftover .tmp and .etag files directly inside each folder are
                            // deleted before its remote listing starts.
                            for (File file : files) {
                                if (file.exists() && !file.isDirectory()
                                        && ( file.getName().endsWith(".tmp") || file.getName().endsWith(".etag") ) ) {
                                    if ( !file.delete() ) {
                                        file.getName();
                                    }
                                }
                            }
                        }
                    }
                    // One syncedFiles set is shared by the listeners of all folders.
                    Task listChildren = entry.metadata.listChildren( entry.folder, null, entry.hashed );
                    listChildren.addOnCompleteListener( new SaveFileSyncListener(this, entry, syncedFiles, etags) );
                    syncedFolders.add(listChildren);
                }
            }
            // CloudDriveContinuation mode 0 runs after every listing task has settled.
            session.whenAll(syncedFolders)
                    .continueWith( new CloudDriveContinuation(this, 0) );
        }
    }

    /**
     * Needs an already resolved root; without one the sync is reported as failed at once rather
     * than fetched.
     */
    public static void startSync( FeralCloudDrive inst, boolean eTag ) {
        if (inst.root == null) {
            inst.syncing.set(false);
            inst.nativeSyncCompleteCallback(false);
        } else {
            inst.updateSync( eTag );
        }
    }

    /**
     * Moves each pending download's .tmp into place, unpacking archives into the parent directory
     * and copying anything else; each failure flags hadFailure. Pending uploads are zipped and
     * started, and the maps swapped back, only when nothing has failed.
     */
    public static void applyDownloads( FeralCloudDrive inst ) {
        for (int d = 0; d < inst.pendingDownloads.size(); d++) {
            PendingFileTransfer transfer = inst.pendingDownloads.get(d);
            if (transfer != null) {
                File finalLocation = new File(inst.activity.getExternalFilesDir( null ), inst.localPath( transfer ));
                File tempLocation = new File(inst.activity.getExternalFilesDir( null ), inst.localPath( transfer ) + ".tmp");
                if (tempLocation.exists()) {
                    boolean fileUnzipped = false;
                    // The parent directory is created when absent; a path with no parent can't be
                    // placed and counts as a failure.
                    File dir = finalLocation.getParentFile();

                    if (dir != null) {
                        if (!dir.exists() && !dir.mkdirs()) {
                            inst.hadFailure.set(true);
                            tempLocation.delete();
                            continue;
                        }
                    } else {
                        inst.hadFailure.set(true);
                        tempLocation.delete();
                        continue;
                    }

                    // The old local file is removed before the new content is written.
                    finalLocation.delete();

                    boolean isZipFile = false;
                    if (tempLocation.exists() && !tempLocation.isDirectory() && tempLocation.canRead()) {
                        // The first four bytes are read as a big-endian int and compared with
                        // three values; a match treats the download as a zip archive. A file
                        // shorter than four bytes throws here and is copied instead.
                        try ( RandomAccessFile localRead = new RandomAccessFile( tempLocation, "r" ) ) {
                            int bytes = localRead.readInt();
                            if (bytes == 0x504B0304 ||
                                    bytes == 0x504B0506 ||
                                        bytes == 0x504B0708) {
                                isZipFile = true;
                            }
                        } catch ( IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (isZipFile) {
                        if (dir != null && !dir.exists() && !dir.mkdirs()) {
                            fileUnzipped = false;
                            inst.hadFailure.set(true);
                        } else {
                            try {
                                FileInputStream zipFile = new FileInputStream( tempLocation );
                                // Archive entries unpack into the parent directory, not onto
                                // finalLocation itself.
                                fileUnzipped = Utilities.Files.unzip( zipFile, dir );
                                zipFile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        fileUnzipped = Utilities.Files.copyFile( tempLocation, finalLocation );
                    }

                    if (fileUnzipped) {
                        long lastSync;

                        // A missing or zero remote lastSync falls back to the current time for the
                        // file's modification time.
                        if (transfer.file.lastSync == null) {
                            lastSync = 0;
                        } else {
                            lastSync = Long.parseLong( transfer.file.lastSync );
                        }

                        if ( lastSync == 0 ) {
                            lastSync = System.currentTimeMillis();
                        }

                        finalLocation.setLastModified( lastSync );
                    } else {
                        inst.hadFailure.set(true);
                    }
                } else {
                    inst.hadFailure.set(true);
                }

                // The .tmp is removed whether or not placement succeeded.
                tempLocation.delete();
            }
        }
        // A failure anywhere in this pass ends the sync before any upload starts.
        if (inst.hadFailure.get()) {
            inst.syncing.set(false);
            inst.nativeSyncCompleteCallback(false);
        } else {
            List<Task> tasks = new ArrayList<>();
            List<Task> countChecks = new ArrayList<>();
            // Each upload leaves the queue as it is started; a null task counts as a failure, but
            // the rest still start.
            synchronized (inst.pendingUploads) {
                ListIterator<PendingFileTransfer> iterator = inst.pendingUploads.listIterator();
                while (iterator.hasNext()) {
                    Task upload = inst.zipForUpload(iterator.next());
                    if (upload != null) {
                        tasks.add(upload);
                    } else {
                        inst.hadFailure.set(true);
                    }
                    iterator.remove();
                }
            }

            // FeralCallbackAdapter mode 4 runs once all uploads settle and receives the empty
            // countChecks list.
            inst.session.whenAll( tasks )
                    .continueWith( new FeralCallbackAdapter(4, inst, countChecks) );

            if (inst.mapsSwapped) {
                // swap back maps without re-adding previously reset entries
                HashMap<String, SyncFileEntry> spare = inst.previousEntries;
                // entries returns to the configured map and the expanded set is dropped, so the
                // next updateSync expands it again.
                inst.previousEntries = inst.entries;
                inst.entries = spare;
                inst.previousEntries.clear();

                inst.mapsSwapped = false;
            }
        }
    }

}
