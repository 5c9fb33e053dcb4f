/*
 * Exercises the activity's Google Drive entry points (sync, cloud lock, remaining space and
 * start-up backup) under Robolectric. They run against a DriveServer that keeps its files in a
 * temporary folder, and its root URL reaches the code under test through the drive.rootUrl system
 * property. A test signs a shadow account in with the drive.file scope and builds a
 * FeralCloudDrive through initialiseFeralCloudDrive and addSaveGameFolder. It then checks both the
 * local files under Documents and what the server holds. Sync outcomes are read from EngineLog,
 * where a mark taken before a trigger bounds the nativeSyncCompleteCallback entries counted. The
 * server's failStatus, and holding its monitor, make Drive fail or stall on demand.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;
import android.util.Pair;

import com.belrebex.framework.fragments.CommonDialogBase;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.railroads_android.MainActivity;
import com.belrebex.railroads_android.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.http.ByteArrayContent;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.drive.CreationState;
import app.drive.DriveFolder;
import app.drive.DriveSession;
import app.drive.FolderPathContinuation;
import standin.drive.DriveServer;

/** Drive save sync, cloud lock, quota and backup through FeralGameActivity against the Drive server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudDriveTest
{
    /**
     * Requested as an extra sign-in scope, and prefixed with "oauth2:" to look up the token the
     * server is built with.
     */
    static final String DRIVE_FILE = "https://www.googleapis.com/auth/drive.file";

    /**
     * A fresh folder tree per test for the server's storage; JUnit removes it after each test, so
     * server files never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Built bare in setUp; the start-up backup tests replace it with a fully set-up activity
     * through startWithMigrator.
     */
    MainActivity activity;
    /**
     * Stays null in tests that never sign in, which is why tearDown checks it.
     */
    DriveServer server;

    @Before
    public void setUp() throws Exception
    {
        // Only constructs the activity, without running onCreate or later lifecycle callbacks, so
        // each drive test calls initialiseFeralCloudDrive itself.
        activity = Robolectric.buildActivity(MainActivity.class).get();
    }

    @After
    public void tearDown()
    {
        // Stopping the server and clearing the property keeps the next test from aiming its Drive
        // client at a stopped server.
        if (server != null)
            server.stop();
        System.clearProperty("drive.rootUrl");
    }

    // Signs the device's Google account in with drive.file and serves Drive for its token.
    void signInAndServe(Long limit) throws Exception
    {
        // The account is added to the shadow AccountManager first, so the silent sign-in and the
        // token lookup below both find it. The server receives whatever token is stored for the
        // account under the "oauth2:" scope, and limit becomes its storage quota; with a null
        // limit getDriveRemainingSpace returns -1, as remainingSpaceIsLimitMinusUsage checks.
        Account account = new Account("player@example.com", "com.google");
        shadowOf(AccountManager.get(activity)).addAccount(account);
        GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
            .requestEmail().requestScopes(new Scope(DRIVE_FILE)).build()).silentSignIn();
        server = new DriveServer(tmp.newFolder("drive"), AccountManager.get(activity).peekAuthToken(account, "oauth2:" + DRIVE_FILE), limit);
        // Points the code under test at this server's root URL until tearDown clears it.
        System.setProperty("drive.rootUrl", server.rootUrl());
    }

    FeralCloudDrive newDrive(String folder, boolean deviceLock)
    {
        // Each call re-initialises activity.cloudDrive, so a second call in one test acts as a
        // fresh install with no earlier sync, while the local files stay on disk.
        activity.initialiseFeralCloudDrive();
        activity.addSaveGameFolder(folder, deviceLock);
        return activity.cloudDrive;
    }

    // Triggers a sync and waits for it to end; true when it reported success to the engine.
    boolean sync(FeralCloudDrive drive, boolean push) throws Exception
    {
        // The mark comes before the trigger so only this sync's report is counted; the assertion
        // needs the trigger to be accepted, so refused triggers are tested directly instead.
        int mark = EngineLog.mark();
        assertTrue(activity.triggerDriveSync(push, false));
        return synced(drive, mark);
    }

    static List<String> callbacks(int mark)
    {
        // Keeps only the completion reports logged after the mark, in log order; every other
        // engine call is ignored.
        List<String> calls = new ArrayList<>();
        for (String call : EngineLog.since(mark))
            if (call.startsWith("FeralCloudDrive.nativeSyncCompleteCallback("))
                calls.add(call);
        return calls;
    }

    // Waits for the one sync begun after the mark to report its outcome to the engine.
    static boolean synced(FeralCloudDrive drive, int mark) throws Exception
    {
        // A successful sync clears retryable just after it reports.
        for (int i = 0; i < 400 && (callbacks(mark).isEmpty() || drive.retryable && callbacks(mark).get(0).endsWith("(1)")); i++)
            Thread.sleep(25);
        // The wait above gives up after 400 rounds of 25 ms, about 10 s, and keeps polling while a
        // success report has arrived but retryable is still set. Exactly one report is required,
        // so a refused trigger that also reported, or a second sync, fails the test; syncing must
        // already be false, and only an argument of 1 counts as success.
        List<String> calls = callbacks(mark);
        assertEquals(1, calls.size());
        assertFalse(drive.syncing.get());
        return calls.get(0).equals("FeralCloudDrive.nativeSyncCompleteCallback(1)");
    }

    File local(String path)
    {
        // The folder these tests treat as the synced save area: the app's external files directory
        // plus Documents.
        return new File(activity.getExternalFilesDir(null), "Documents/" + path);
    }

    static void write(File file, String text) throws Exception
    {
        // Parent folders are created first so tests can write into save folders that no sync has
        // made yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test(timeout = 60000)
    public void syncUploadsNewerLocalSavesAndDownloadsThemOnAnotherInstall() throws Exception
    {
        signInAndServe(null);
        FeralCloudDrive drive = newDrive("slot", false);
        assertTrue(activity.isGoogleDriveAvailable());
        // Pushing is refused before a first sync has succeeded (the engine hears only the false), and the running flag is given back.
        int mark = EngineLog.mark();
        assertFalse(activity.triggerDriveSync(true, false));
        assertTrue(callbacks(mark).isEmpty());
        // The first pull creates the Drive folders: one named after the package and a slot folder
        // with the folder MIME type.
        assertTrue(sync(drive, false));
        assertEquals(1, server.find(activity.getPackageName()).size());
        assertEquals(DriveServer.FOLDER, server.find("slot").get(0).get("mimeType").getAsString());

        File save = local("slot/a.sav");
        write(save, "first");
        assertTrue(sync(drive, true));
        // An upload's appProperties hold the save folder as SAVE_TYPE, the local modification time
        // in milliseconds as LAST_SYNC, and as ETAG the lowercase hex MD5 of the save's text,
        // built below with two hex digits per byte.
        JsonObject meta = server.find("a.sav").get(0);
        JsonObject props = meta.getAsJsonObject("appProperties");
        assertEquals("slot", props.get("SAVE_TYPE").getAsString());
        assertEquals(Long.toString(save.lastModified()), props.get("LAST_SYNC").getAsString());
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest("first".getBytes(StandardCharsets.UTF_8)))
            md5.append(String.format("%02x", b));
        assertEquals(md5.toString(), props.get("ETAG").getAsString());
        // The stored content starts with the bytes P and K, the ZIP signature, so the uploaded
        // body is an archive rather than the raw text that ETAG hashes.
        byte[] zip = Files.readAllBytes(server.content(meta.get("id").getAsString()).toPath());
        assertEquals('P', zip[0]);
        assertEquals('K', zip[1]);

        // A newer local copy replaces the remote file in place.
        write(save, "second");
        // Moving the timestamp 5000 ms ahead makes the local copy newer than the LAST_SYNC on
        // Drive, even when both writes land in the same second.
        save.setLastModified(save.lastModified() + 5000);
        assertTrue(sync(drive, true));
        // Still a single a.sav on Drive, and its LAST_SYNC now equals the bumped timestamp.
        assertEquals(1, server.find("a.sav").size());
        assertEquals(Long.toString(save.lastModified()),
            server.find("a.sav").get(0).getAsJsonObject("appProperties").get("LAST_SYNC").getAsString());

        // A fresh install's first sync takes Drive's saves and drops local files Drive lacks.
        long synced = save.lastModified();
        save.delete();
        write(local("slot/stray.sav"), "stray");
        // The new drive has no sync history, so this first pull restores a.sav with its old
        // content and its timestamp taken from LAST_SYNC, and removes stray.sav, leaving one file
        // in slot.
        FeralCloudDrive fresh = newDrive("slot", false);
        assertTrue(sync(fresh, false));
        assertEquals("second", new String(Files.readAllBytes(save.toPath()), StandardCharsets.UTF_8));
        assertEquals(synced, save.lastModified());
        assertFalse(local("slot/stray.sav").exists());
        assertEquals(1, local("slot").list().length);
    }

    @Test(timeout = 60000)
    public void syncIsRefusedWhileRunningOrSignedOutAndRecoversAfterAFailingDrive() throws Exception
    {
        // Nothing is signed in yet, so Drive counts as unavailable and the trigger is turned away
        // before syncing is set or any report is logged.
        FeralCloudDrive drive = newDrive("slot", false);
        assertFalse(activity.isGoogleDriveAvailable());
        int mark = EngineLog.mark();
        assertFalse(activity.triggerDriveSync(false, false));
        assertFalse(drive.syncing.get());
        assertTrue(callbacks(mark).isEmpty());

        signInAndServe(null);
        // Every request now gets HTTP 503, so the first sync reports failure and no root folder is
        // kept.
        server.failStatus = 503;
        assertFalse(sync(drive, false));
        assertNull(drive.root);

        server.failStatus = 0;
        mark = EngineLog.mark();
        assertTrue(activity.triggerDriveSync(false, false));
        // A forced trigger while the first sync still runs is refused, so the single report
        // awaited next belongs to the first.
        assertFalse(activity.triggerDriveSync(false, true));
        // Only the running sync reports, and it succeeds.
        assertTrue(synced(drive, mark));
        assertNotNull(drive.root);

        // Uploads failing mid-sync report failure; the next sync uploads them.
        write(local("slot/n.sav"), "new");
        // n.sav stays off Drive through the failed push and goes up with the next one, leaving a
        // single copy.
        server.failStatus = 503;
        assertFalse(sync(drive, true));
        server.failStatus = 0;
        assertTrue(sync(drive, true));
        assertEquals(1, server.find("n.sav").size());
    }

    @Test(timeout = 60000)
    public void deviceLockedFolderSyncsItsSubfoldersByPath() throws Exception
    {
        signInAndServe(null);
        // A device-locked folder keeps each subfolder's path: b.sav's SAVE_TYPE is dev/p1, and
        // Drive gets one p1 folder for it.
        FeralCloudDrive drive = newDrive("dev", true);
        // The local folder does not exist yet on the first sync.
        assertTrue(sync(drive, false));
        write(local("dev/p1/b.sav"), "device");
        assertTrue(sync(drive, true));
        JsonObject props = server.find("b.sav").get(0).getAsJsonObject("appProperties");
        assertEquals("dev/p1", props.get("SAVE_TYPE").getAsString());
        assertEquals(1, server.find("p1").size());

        local("dev/p1/b.sav").delete();
        // A fresh drive for the same folder downloads b.sav back into dev/p1, recreating the
        // subfolder.
        FeralCloudDrive fresh = newDrive("dev", true);
        assertTrue(sync(fresh, false));
        assertEquals("device", new String(Files.readAllBytes(local("dev/p1/b.sav").toPath()), StandardCharsets.UTF_8));
    }

    @Test(timeout = 60000)
    public void listingReadsEveryPage() throws Exception
    {
        signInAndServe(null);
        FeralCloudDrive drive = newDrive("slot", false);
        assertTrue(sync(drive, false));
        // The children are created straight through the session's Drive client under the slot
        // folder, bypassing the sync code.
        String folderId = ((DriveFolder) drive.root).fileId;
        for (int i = 0; i < 105; i++)
        {
            com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File()
                .setName("f" + i).setParents(Collections.singletonList(folderId));
            drive.session.drive.files().create(file, new ByteArrayContent(null, new byte[] {1})).execute();
        }
        // The listing task is polled directly, without idling the looper; all 105 files must come
        // back in one list, however many pages Drive splits them into.
        com.google.android.gms.tasks.Task listing = drive.root.listChildren("", null, false);
        for (int i = 0; i < 400 && !listing.isComplete(); i++)
            Thread.sleep(25);
        assertEquals(105, ((ArrayList) listing.getResult()).size());
    }

    @Test(timeout = 60000)
    public void aFolderWithoutAParentIsCreatedAtTheTopOfDrive() throws Exception
    {
        signInAndServe(null);
        FeralCloudDrive drive = newDrive("slot", false);
        assertTrue(drive.isSignedIn());
        // A DriveFolder with a null parent. The continuation below starts from an empty listing,
        // so path element 0, top, is not found and must be created.
        DriveFolder top = new DriveFolder(drive.session, null, "top");
        // No folder of that name was found, so it is created, with no parent to cache it in.
        com.google.android.gms.tasks.Task created = drive.session.submit(ArrayList::new)
            .continueWithTask(new FolderPathContinuation(top, new String[] {"top"}, 0));
        await(created::isComplete);
        assertTrue(created.isSuccessful());
        JsonObject folder = server.find("top").get(0);
        assertEquals(folder.get("id").getAsString(), top.fileId);
        // With no parent the folder is made under Drive's root; the pending map, keyed by the name
        // and an empty second element, marks it IsInDrive.
        assertEquals("root", folder.getAsJsonArray("parents").get(0).getAsString());
        assertEquals(CreationState.IsInDrive, ((Pair) DriveSession.pending.get(new Pair("top", ""))).first);
    }

    @Test(timeout = 60000)
    public void aDriveStepThatThrowsFailsItsTask() throws Exception
    {
        signInAndServe(null);
        FeralCloudDrive drive = newDrive("slot", false);
        // The continuation throws an IOException, so the task must fail and carry that exception
        // with its message unchanged.
        com.google.android.gms.tasks.Task step = drive.session.submit(() -> null).continueWithTask(task -> {
            throw new java.io.IOException("step failed");
        });
        await(step::isComplete);
        assertFalse(step.isSuccessful());
        assertEquals("step failed", step.getException().getMessage());
    }

    @Test(timeout = 60000)
    public void cloudLockIsWrittenReadAndDeletedAndEachCallReturnsOnFailure() throws Exception
    {
        FeralCloudDrive drive = newDrive("slot", false);
        // Before sign-in there is no lock to read, and the hash comes back empty.
        assertEquals("", activity.getCloudLockDeviceHash());
        signInAndServe(null);
        activity.createCloudLock("host-1");
        // A second create while a lock exists leaves the first one: Drive holds one feral.lock,
        // still naming host-1.
        activity.createCloudLock("host-2");
        assertEquals(1, server.find("feral.lock").size());
        assertEquals("host-1", activity.getCloudLockDeviceHash());
        activity.deleteCloudLock();
        assertTrue(server.find("feral.lock").isEmpty());
        assertEquals("", activity.getCloudLockDeviceHash());
        // Deleting when no lock exists must return without throwing.
        activity.deleteCloudLock();

        server.failStatus = 500;
        // With every request failing and the cached root dropped, create stores nothing, the read
        // returns empty, and delete still returns.
        drive.root = null;
        activity.createCloudLock("host-3");
        assertEquals("", activity.getCloudLockDeviceHash());
        activity.deleteCloudLock();
        assertTrue(server.find("feral.lock").isEmpty());
    }

    @Test(timeout = 60000)
    public void remainingSpaceIsLimitMinusUsage() throws Exception
    {
        FeralCloudDrive drive = newDrive("slot", false);
        // -2 comes back when nothing is signed in and, further down, when Drive fails.
        assertEquals(-2L, activity.getDriveRemainingSpace());
        signInAndServe(1000L);
        assertEquals(1000L, activity.getDriveRemainingSpace());
        activity.createCloudLock("host");
        // The lock's 4 bytes, the length of host, count as usage: 1000 - 4 = 996.
        assertEquals(1000L - "host".length(), activity.getDriveRemainingSpace());
        server.failStatus = 500;
        assertEquals(-2L, activity.getDriveRemainingSpace());
        server.stop();
        // A server with no limit that shares the old token; after re-initialising the drive the
        // space reads -1.
        server = new DriveServer(tmp.newFolder("nolimit"), server.token, null);
        System.setProperty("drive.rootUrl", server.rootUrl());
        activity.initialiseFeralCloudDrive();
        assertEquals(-1L, activity.getDriveRemainingSpace());
    }

    @Test(timeout = 60000)
    public void rootFoldersApplyUntilTheDriveStartsAndADeviceLockedRootResolvesTheCloudPath() throws Exception
    {
        signInAndServe(null);
        activity.initialiseFeralCloudDrive();
        // Both roots are set after the drive is initialised but before its first sync, and adding
        // . as a device-locked folder syncs the roots themselves.
        activity.setDriveLocalRootFolder("Saves");
        activity.setDriveCloudRootFolder("Cloud/Game");
        activity.addSaveGameFolder(".", true);
        FeralCloudDrive drive = activity.cloudDrive;
        assertTrue(sync(drive, false));
        // Changed after the first sync, these have no effect: r.sav is written under Saves and
        // goes up under Cloud/Game, and no Other folder ever appears on Drive.
        activity.setDriveLocalRootFolder("Other");
        activity.setDriveCloudRootFolder("Other");
        write(new File(activity.getExternalFilesDir(null), "Saves/r.sav"), "root");
        assertTrue(sync(drive, true));
        JsonObject game = server.find("Game").get(0);
        // Cloud/Game becomes two nested folders, with Game inside Cloud and r.sav inside Game.
        assertEquals(server.find("Cloud").get(0).get("id"), game.getAsJsonArray("parents").get(0));
        assertEquals(game.get("id"), server.find("r.sav").get(0).getAsJsonArray("parents").get(0));
        assertTrue(server.find("Other").isEmpty());
    }

    @Test(timeout = 60000)
    public void onlyAForcedSyncRereadsDriveInsteadOfTheCachedListing() throws Exception
    {
        signInAndServe(null);
        FeralCloudDrive drive = newDrive("slot", false);
        File save = local("slot/c.sav");
        assertTrue(sync(drive, false));
        write(save, "mine");
        assertTrue(sync(drive, true));
        // Another device stores a newer, unzipped copy.
        java.util.Map<String, String> props = new java.util.HashMap<>();
        props.put("LAST_SYNC", Long.toString(save.lastModified() + 10000));
        // Written through the session's own client, with a LAST_SYNC 10 s past the local timestamp
        // and the raw bytes as content.
        drive.session.drive.files().update(server.find("c.sav").get(0).get("id").getAsString(),
            new com.google.api.services.drive.model.File().setAppProperties(props),
            new ByteArrayContent(null, "theirs".getBytes(StandardCharsets.UTF_8))).execute();
        // An ordinary pull keeps the local save because it judges by the listing it already holds.
        assertTrue(sync(drive, false));
        assertEquals("mine", new String(Files.readAllBytes(save.toPath()), StandardCharsets.UTF_8));
        int mark = EngineLog.mark();
        // A forced pull rereads Drive, takes the newer copy and sets the file's timestamp to the
        // remote LAST_SYNC.
        assertTrue(activity.triggerDriveSync(false, true));
        assertTrue(synced(drive, mark));
        assertEquals("theirs", new String(Files.readAllBytes(save.toPath()), StandardCharsets.UTF_8));
        assertEquals(Long.parseLong(props.get("LAST_SYNC")), save.lastModified());
    }

    @Test(timeout = 60000)
    public void aPushSyncDeletesOnDriveASaveDeletedOnTheDevice() throws Exception
    {
        signInAndServe(null);
        FeralCloudDrive drive = newDrive("slot", false);
        assertTrue(sync(drive, false));
        write(local("slot/keep.sav"), "keep");
        write(local("slot/gone.sav"), "gone");
        assertTrue(sync(drive, true));
        local("slot/gone.sav").delete();
        // The push sees gone.sav missing locally and removes it from Drive, leaving keep.sav.
        assertTrue(sync(drive, true));
        assertTrue(server.find("gone.sav").isEmpty());
        assertEquals(1, server.find("keep.sav").size());
        int mark = EngineLog.mark();
        // A forced pull afterwards must not bring gone.sav back.
        assertTrue(activity.triggerDriveSync(false, true));
        assertTrue(synced(drive, mark));
        assertFalse(local("slot/gone.sav").exists());
    }

    @Test(timeout = 60000)
    public void cancelFailsTheRunningSyncBeforeItsUploadsAndTheNextSyncRuns() throws Exception
    {
        signInAndServe(null);
        FeralCloudDrive drive = newDrive("slot", false);
        assertTrue(sync(drive, false));
        write(local("slot/d.sav"), "data");
        int mark = EngineLog.mark();
        // Drive answers nothing while the test holds the server, so the sync is still running.
        synchronized (server)
        {
            // The trigger and the cancel both happen while the server is blocked, so the cancel
            // lands while the sync waits on Drive; once released, the sync reports failure and
            // d.sav was never uploaded.
            assertTrue(activity.triggerDriveSync(true, false));
            activity.cancelDriveSync();
        }
        assertFalse(synced(drive, mark));
        assertTrue(server.find("d.sav").isEmpty());
        // With no sync running the cancel changes nothing.
        activity.cancelDriveSync();
        // The next push runs normally and uploads d.sav once.
        assertTrue(sync(drive, true));
        assertEquals(1, server.find("d.sav").size());
    }

    static void idle()
    {
        // Robolectric's main looper runs posted work only when it is idled; this runs everything
        // due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws Exception
    {
        // Up to 400 rounds of 25 ms, about 10 s, idling the main looper each round so work posted
        // there can make the condition true; the test fails if it still does not hold.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++)
        {
            idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    // A started activity with a migrator (the program keeps none while nothing is pending).
    MigrationController startWithMigrator() throws Exception
    {
        // setup runs the lifecycle through resume. After idling, the start-up steps it queued are
        // dropped so the tests can queue their own, and a new MigrationController is installed and
        // returned.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.startupTasks.clear();
        return activity.migrationController = new MigrationController(activity, activity);
    }

    // Queues the backup step and the start-up steps after it as onStartupDialog does.
    int queueBackupStepAndTheEnd()
    {
        // Queues the backup step first and two later start-up actions; the mark is taken after
        // queuing, so the start-up calls counted are only those these steps cause.
        activity.startupTasks.add(new DeferredActionRunnable(1, activity, true));
        activity.startupTasks.add(new GameActivityAction(activity, 3));
        activity.startupTasks.add(new GameActivityAction(activity, 4));
        return EngineLog.mark();
    }

    static List<String> startupCalls(int mark)
    {
        // Keeps the engine's nativeStartup calls logged after the mark.
        List<String> calls = new ArrayList<>();
        for (String call : EngineLog.since(mark))
            if (call.startsWith("FeralGameActivity.nativeStartup"))
                calls.add(call);
        return calls;
    }

    @Test(timeout = 60000)
    public void startupBackupStepWaitsForTheBackupFolderThenStartupCompletes() throws Exception
    {
        MigrationController controller = startWithMigrator();
        signInAndServe(null);
        // Before start-up completes asyncDriveBackup does nothing.
        activity.asyncDriveBackup(false);
        // Waits for an empty job on the storage helper's executor, so any work asyncDriveBackup
        // queued there has had its turn before storage is checked.
        controller.storageHelper.executor.submit(() -> { }).get();
        assertNull(controller.storage);
        int mark = queueBackupStepAndTheEnd();
        // The backup waits on the lock held here, so the step is seen while it waits.
        synchronized (MigrationController.LOCK)
        {
            // The step shows its progress dialog and marks the backup pending, and start-up is not
            // reported while the backup waits.
            activity.startNextStartupTask();
            idle();
            assertNotNull(activity.progressDialog);
            assertTrue(activity.driveBackupPending);
            assertTrue(startupCalls(mark).isEmpty());
        }
        await(() -> activity.startupComplete);
        // Start-up is reported exactly once, the pending flag and dialog are cleared, and the
        // backup's storage is the package-named folder on Drive.
        assertEquals(Collections.singletonList("FeralGameActivity.nativeStartupComplete(2, 0, 0, 1)"), startupCalls(mark));
        assertFalse(activity.driveBackupPending);
        assertNull(activity.progressDialog);
        assertEquals(controller.storage.fileId, server.find(activity.getPackageName()).get(0).get("id").getAsString());
    }

    @Test(timeout = 60000)
    public void startupBackupWithoutDriveCompletesStartupAndAsyncDriveBackupRunsItAfterwards() throws Exception
    {
        MigrationController controller = startWithMigrator();
        int mark = queueBackupStepAndTheEnd();
        activity.startNextStartupTask();
        // With no sign-in the backup step does not hold start-up back: it completes once and
        // permissionsChecked stays false.
        await(() -> activity.startupComplete);
        assertEquals(Collections.singletonList("FeralGameActivity.nativeStartupComplete(2, 0, 0, 1)"), startupCalls(mark));
        assertFalse(controller.permissionsChecked);

        signInAndServe(null);
        // Once signed in, asyncDriveBackup after start-up runs the backup, and storage gets the
        // package folder's id.
        activity.asyncDriveBackup(false);
        await(() -> controller.storage != null);
        assertEquals(controller.storage.fileId, server.find(activity.getPackageName()).get(0).get("id").getAsString());
    }

    @Test(timeout = 60000)
    public void keepOrSyncQuestionHandsItsAnswerToTheBackup() throws Exception
    {
        MigrationController controller = startWithMigrator();
        signInAndServe(null);
        new SaveProfileDialogTask(controller).run();
        idle();
        FeralCommonDialog dialog = null;
        // Picks, from all shown dialogs, the one whose listener is the controller; button 0
        // carries the sync label and button 1 the keep label.
        for (Object shown : CommonDialogBase.instances.values())
            if (shown instanceof FeralCommonDialog && ((FeralCommonDialog) shown).listener == controller)
                dialog = (FeralCommonDialog) shown;
        assertEquals(activity.getString(R.string.GenericUI_GoogleDriveFileDeletion_SyncButton), dialog.buttons[0].getText().toString());
        assertEquals(activity.getString(R.string.GenericUI_iCloudFileDeletion_KeepButton), dialog.buttons[1].getText().toString());
        // Answering keep still goes on to the backup: storage is set and permissionsChecked turns
        // true.
        dialog.buttons[1].performClick();
        await(() -> controller.storage != null);
        assertTrue(controller.permissionsChecked);
    }
}
