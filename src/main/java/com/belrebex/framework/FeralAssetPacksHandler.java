/*
 * Tracks Play asset pack downloads for a game activity, hands installed pack files to native code,
 * and shows progress and failure dialogs. loadBundle either loads a pack that is already installed
 * through loadFromAssets, or records it in the parallel per-pack lists and starts a fetch. Play
 * state updates arrive in onStateUpdate, which refreshes those lists and the progress dialog and
 * calls loadFromAssets again once a pack completes. Native loads run as executor tasks under the
 * shared lock, and each ends in onPackFinished, which drops the pack from loadingNames and
 * dismisses the dialog when no pack is left loading.
 */
package com.belrebex.framework;

import android.content.res.Resources;
import android.os.Handler;

import androidx.annotation.Keep;

import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.railroads_android.R;
import com.google.android.play.core.assetpacks.AssetLocation;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class FeralAssetPacksHandler implements AssetPackStateUpdateListener
{
    /**
     * The four fixed names are core packs: they cannot be cancelled, any one of them loading hides
     * the progress dialog's cancel button, and only they raise the download-failed dialog.
     */
    public static boolean isCoreDataPack(String name)
    {
        return name.equals("data_core") ||
                name.equals("data_support1") ||
                name.equals("data_support2") ||
                name.equals("data_support3");
    }


    public FeralAssetPacksHandler(final FeralGameActivity activity, final List<String> bundleNames)
    {
        this.activity = activity;
        this.bundleNames = bundleNames;

        loadingNames         = new ArrayList<>();
        loadedNames          = new ArrayList<String>();
        resourceNames        = new ArrayList<>();
        downloadedSizes      = new ArrayList<>();
        transferPercents     = new ArrayList<>();
        pendingSizes         = new ArrayList<>();
        pendingPercents      = new ArrayList<>();
        totalSizes           = new ArrayList<>();

        executor = new TaskExecutor(null);

        nativeAvailableAssets(bundleNames.toArray(new String[0]));

        AssetPackManager assetPackManager = AssetPackManagerFactory.getInstance(activity);
        assetPackManager.registerListener(this);

        handler = new Handler(activity.getMainLooper());

        timeoutRunnable = new DelayedTaskRunner(this, 0);
        // 20 * 1000 milliseconds is a 20 second delay.
        handler.postDelayed(timeoutRunnable, 20 * 1000);
    }


    @Keep
    public void cancelLoadBundle(final String bundleName)
    {
        // Ignores null, empty and core names and any pack that is not loading; otherwise it
        // cancels the Play download and queues a native load with no files, unsigned, with null
        // paths and zero offsets and sizes.
        synchronized (lock)
        {
            if (bundleName == null || bundleName.isEmpty() || isCoreDataPack(bundleName) || !loadingNames.contains(bundleName))
            {
                return;
            }

            AssetPackManager assetPackManager = AssetPackManagerFactory.getInstance(activity);
            assetPackManager.cancel(Collections.singletonList(bundleName));

            // The task takes the lock again because it runs after this block has released it, and
            // it rechecks loadedNames since another queued task may have loaded the pack in the
            // meantime; onPackFinished runs whether or not the load succeeded.
            executor.submit(() ->
            {
                synchronized (lock)
                {
                    if (!loadedNames.contains(bundleName))
                    {
                        if (nativeLoadAssetPackData(bundleName, false, null, null, 0, 0, 0, 0))
                        {
                            loadedNames.add(bundleName);
                        }
                    }

                    onPackFinished(bundleName);
                }
            });
        }
    }


    @Keep
    public boolean loadBundle(final String bundleName)
    {
        // Returns true only when the pack was already loaded or an installed copy was found and
        // queued for loading; otherwise it starts a fetch and returns false, and the result
        // arrives later through onStateUpdate. A name that is already loading returns false
        // without a second fetch.
        synchronized(lock)
        {
            if (bundleName == null || bundleName.isEmpty() || loadingNames.contains(bundleName))
            {
                return false;
            }

            // When nothing is installed, loadFromAssets calls onPackFinished, which changes
            // nothing here because trackPack has not yet added the pack to loadingNames.
            if (!loadFromAssets(bundleName))
            {
                final AssetPackManager assetPackManager = AssetPackManagerFactory.getInstance(activity);
                // Cleared so that a WAITING_FOR_WIFI state for this fetch asks for cellular
                // confirmation again.
                cellularConfirmed = false;
                // trackPack runs before fetch so that state updates for this pack find its slot in
                // resourceNames.
                trackPack(bundleName);
                assetPackManager.fetch(Collections.singletonList(bundleName)).addOnCompleteListener(new TaskListener(this, bundleName));
                return false;
            }

            return true;
        }
    }

    // AssetPackStateUpdateListener
    @Override
    public final void onStateUpdate(AssetPackState packState)
    {
        {
            // Called for each state change of any pack: it first recomputes aggregate progress and
            // refreshes the dialog under the lock, then, outside it, forwards the raw state to
            // native code and reacts to the status.
            synchronized(lock)
            {
                final Resources resources = this.activity.getResources();

                overallProgress = 0;

                long totalToDownload;
                // For a tracked pack only its own slot is updated, and the totals are then summed
                // over every tracked pack; for example packs at 30 and 70 percent sum to 100,
                // which the division below turns into an average of 50.
                if (resourceNames.contains(packState.name()))
                {
                    final int index = resourceNames.indexOf(packState.name());
                    downloadedSizes.set(index, packState.bytesDownloaded());
                    transferPercents.set(index, packState.transferProgressPercentage());
                    totalSizes.set(index, packState.totalBytesToDownload());

                    // Do calculations over all download "bundles"/packs owned by this manager.
                    totalDownloaded = 0;
                    for (final long i : downloadedSizes)
                        totalDownloaded += i;

                    for (final int i : transferPercents)
                        overallProgress += i;

                    // Use the preset total size if there is one.
                    totalToDownload = totalBytes;
                    if (totalToDownload == 0)
                    {
                        // Fallback to the sum of the reported pack sizes.
                        totalToDownload = 0;
                        for(final long i : totalSizes)
                            totalToDownload += i;
                    }
                }
                else
                {
                    // An untracked pack is described by its own figures alone.
                    totalDownloaded = packState.bytesDownloaded();
                    totalToDownload = packState.totalBytesToDownload();
                    overallProgress = packState.transferProgressPercentage();
                }
                // This is float division, so an empty resourceNames yields NaN or infinity instead
                // of throwing.
                overallProgress /= resourceNames.size();

                if (progressDialog != null)
                {
                    float progress = -1.0f;
                    String title = resources.getString(R.string.RemoteResources_UICurrentlyDownloading);
                    String message = "";

                    // While any pack is still loading, progress is the byte ratio across packs: 50
                    // MB of 200 MB gives 0.25 and a percent_complete of 25.
                    if (!loadingNames.isEmpty())
                    {
                        progress = (float)totalDownloaded / totalToDownload;
                        message = resources.getString(R.string.Startup_DownloadPercentCompleteNoTime)
                                .replace("#{percent_complete}", Integer.toString((int)(progress * 100)))
                                .replace("#{bytes_complete}", Utilities.formatBytes(activity, totalDownloaded))
                                .replace("#{bytes_total}", Utilities.formatBytes(activity, totalToDownload));
                    }
                    else
                    {
                        // With no pack loading, the text follows this pack's own status: a byte
                        // ratio while downloading, the transfer percentage while transferring or
                        // completed, and zero with a processing message otherwise.
                        switch (packState.status())
                        {
                            case AssetPackStatus.DOWNLOADING:
                                progress = (float)totalDownloaded / totalToDownload;
                                message = resources.getString(R.string.Startup_DownloadPercentCompleteNoTime)
                                        .replace("#{percent_complete}", Integer.toString((int)(progress * 100)))
                                        .replace("#{bytes_complete}",  Utilities.formatBytes(activity, totalDownloaded))
                                        .replace("#{bytes_total}", Utilities.formatBytes(activity,  totalToDownload));
                                break;
                            case AssetPackStatus.TRANSFERRING:                      // fall through
                            case AssetPackStatus.COMPLETED:
                                title = resources.getString(R.string.RemoteResources_UICurrentlyInstalling);
                                message = resources.getString(R.string.RemoteResources_Installing);
                                progress = (float)packState.transferProgressPercentage() / 100.0f;
                                break;
                            default:
                                message = resources.getString(R.string.RemoteResources_Processing);
                                progress = 0.0f;
                                break;
                        }
                    }

                    StringBuilder resourceList = new StringBuilder();
                    // No tracked packs, or a single loading pack, shows only the updating pack's
                    // name; otherwise every tracked name is joined with commas, as in "a, b, c",
                    // including finished packs, since resourceNames is not pruned here.
                    if (resourceNames.isEmpty() || loadingNames.size() == 1)
                    {
                        resourceList.append(packState.name());
                    }
                    else
                    {
                        for (int i = 0; i < resourceNames.size() - 1; ++i)
                            resourceList.append(resourceNames.get(i)).append(", ");
                        resourceList.append(resourceNames.get(resourceNames.size() - 1));
                    }
                    title = title.replace("#{resource_name}", resourceList);

                    progressDialog.updateProgress(title, message, progress, 0);
                }
            }
        }

        // Native code receives every update, including updates for untracked packs, with the
        // percentage scaled to 0..1, so 45 becomes 0.45.
        nativeLoadAssetProgress(packState.name(), packState.status(), packState.bytesDownloaded(), packState.totalBytesToDownload(),
                packState.transferProgressPercentage() / 100.0, packState.errorCode());

        String name = packState.name();
        int status = packState.status();
        switch (status)
        {
            // A finished download is loaded the same way as an installed pack, since its location
            // is now available to loadFromAssets.
            case AssetPackStatus.COMPLETED:
                loadFromAssets(name);
                break;
            case AssetPackStatus.WAITING_FOR_WIFI:
                // The prompt is requested once per fetch; the flag is set as soon as the request
                // is made, not when the user accepts.
                if (!cellularConfirmed)
                {
                    // Ask for confirmation to download over mobile data.
                    AssetPackManager assetPackManager = AssetPackManagerFactory.getInstance(activity);
                    assetPackManager.showCellularDataConfirmation(activity).addOnSuccessListener(new CellularConfirmListener());
                    cellularConfirmed = true;
                }
                break;
            // Each of these statuses goes to the failure dialog, which itself filters out packs
            // that are not core or not loading.
            case AssetPackStatus.UNKNOWN:       // fall through
            case AssetPackStatus.CANCELED:      // fall through
            case AssetPackStatus.FAILED:
                showDownloadFailedDialog(name);
                break;

            default:
                break;
        }
    }


    /**
     * Looks up the pack's installed location under the lock, then queues one of three native
     * loads: a signed load from the .pack.sig and .pack files when both exist, an unsigned load
     * from the .manifest file, or a load with no files. Returns true whenever a load was queued;
     * otherwise it calls onPackFinished and returns whether the pack was already loaded.
     */
    public final boolean loadFromAssets(final String bundleName)
    {
        String signatureFilePath = null;
        String packFilePath = null;
        String manifestFilePath = null;
        long sigOffset = 0;
        long packOffset = 0;
        long manifestOffset = 0;
        long sigSize = 0;
        long packSize = 0;
        long manifestSize = 0;
        boolean trackedAssetPack = false;
        boolean isLoaded;
        synchronized(lock)
        {
            isLoaded = loadedNames.contains(bundleName);
            if (!isLoaded)
            {
                AssetPackManager assetPackManager = AssetPackManagerFactory.getInstance(activity);
                // A null location means the pack is not installed yet, so nothing is queued and
                // loadBundle falls back to fetching.
                AssetPackLocation assetPackPath = assetPackManager.getPackLocation(bundleName);
                if (assetPackPath != null)
                {
                    trackedAssetPack = true;
                    AssetLocation signatureLocation = assetPackManager.getAssetLocation(bundleName, bundleName + ".pack.sig");
                    AssetLocation packLocation = assetPackManager.getAssetLocation(bundleName, bundleName + ".pack");
                    AssetLocation manifestLocation = assetPackManager.getAssetLocation(bundleName, bundleName + ".manifest");
                    // The signature and pack files take precedence; the manifest is used only when
                    // either of them is missing.
                    if (signatureLocation != null && packLocation != null)
                    {
                        signatureFilePath = signatureLocation.path();
                        packFilePath = packLocation.path();
                        sigOffset = signatureLocation.offset();
                        packOffset = packLocation.offset();
                        sigSize = signatureLocation.size();
                        packSize = packLocation.size();
                    }
                    else if (manifestLocation != null)
                    {
                        manifestFilePath = manifestLocation.path();
                        manifestOffset = manifestLocation.offset();
                        manifestSize = manifestLocation.size();
                    }
                }
            }
        }

        if (trackedAssetPack)
        {
            if (signatureFilePath != null && packFilePath != null)
            {
                // The lookup results are copied into final locals so the executor lambdas can
                // capture them.
                final String sigPath = signatureFilePath;
                final String packPath = packFilePath;
                final long sigOff = sigOffset;
                final long packOff = packOffset;
                final long sigSz = sigSize;
                final long packSz = packSize;
                executor.submit(() ->
                {
                    synchronized (lock)
                    {
                        // Two tasks for one name can be queued, for example by loadBundle and by a
                        // COMPLETED update, so the recheck lets only the first successful load
                        // record the name.
                        if (!loadedNames.contains(bundleName) && nativeLoadAssetPackData(bundleName, true, sigPath, packPath, sigOff, packOff, sigSz, packSz))
                        {
                            loadedNames.add(bundleName);
                        }

                        onPackFinished(bundleName);
                    }
                });
                return true;
            }
            else if (manifestFilePath != null)
            {
                final String manPath = manifestFilePath;
                final long manOff = manifestOffset;
                final long manSz = manifestSize;
                executor.submit(() ->
                {
                    synchronized (lock)
                    {
                        // The manifest is passed as the content file, with no signature path and
                        // zero signature offset and length.
                        if (!loadedNames.contains(bundleName) && nativeLoadAssetPackData(bundleName, false, null, manPath, 0, manOff, 0, manSz))
                        {
                            loadedNames.add(bundleName);
                        }

                        onPackFinished(bundleName);
                    }
                });
                return true;
            }
            else
            {
                executor.submit(() ->
                {
                    synchronized (lock)
                    {
                        if (!loadedNames.contains(bundleName) && nativeLoadAssetPackData(bundleName, false, null, null, 0, 0, 0, 0))
                        {
                            loadedNames.add(bundleName);
                        }

                        onPackFinished(bundleName);
                    }
                });
                return true;
            }
        }

        // Reached when the pack was already loaded or is not installed; onPackFinished only acts
        // if the pack is still in loadingNames.
        onPackFinished(bundleName);
        return isLoaded;
    }

    public final void onPackFinished(String bundleName)
    {
        // A null name only dismisses the progress dialog; a loading name is removed, marked fully
        // downloaded and reported to native code, and the dialog closes once no pack is loading.
        // Any other name changes nothing.
        synchronized (lock)
        {
            boolean dismiss = false;
            if (bundleName == null)
            {
                dismiss = true;
            }
            else if (loadingNames.contains(bundleName))
            {
                loadingNames.remove(bundleName);

                // A pack that reported 80 of 100 bytes is set to 100, so the summed byte ratio for
                // the remaining downloads counts it as complete; the index exists because
                // trackPack adds every loading name to resourceNames.
                downloadedSizes.set(resourceNames.indexOf(bundleName), totalSizes.get(resourceNames.indexOf(bundleName)));
                dismiss = loadingNames.isEmpty();

                nativeProgressAssetCompleted(bundleName);
            }

            if (dismiss && progressDialog != null)
            {
                stopWaitingForProgress();
            }
        }
    }


    /**
     * Adds one slot to each parallel list, keeping index i of every list tied to resourceNames
     * index i; it is called from loadBundle with the lock held. A repeated name gets a second
     * slot, but indexOf only ever finds the first.
     */
    public final void trackPack(final String bundleName)
    {
        loadingNames.add(bundleName);

        resourceNames.add(bundleName);
        downloadedSizes.add(0L);
        transferPercents.add(0);
        pendingSizes.add(0L);
        pendingPercents.add(0);
        totalSizes.add(0L);
    }


    public final void showDownloadFailedDialog(final String bundleName)
    {
        // Does nothing while downloadFailedDialog is set, or for a pack that is not core or not
        // loading; otherwise it closes the progress dialog first and passes this handler and the
        // pack name to the choice callback.
        if (downloadFailedDialog != null || !isCoreDataPack(bundleName) || !loadingNames.contains(bundleName))
        {
            return;
        }

        final Resources resources = activity.getResources();

        stopWaitingForProgress();

        downloadFailedDialog = FeralCommonDialog.showChoiceDialog
        (
            activity,
            new FeralCallbackAdapter(0, this, bundleName),
            resources.getString(R.string.RemoteResources_DownloadFailed),
            resources.getString(R.string.RemoteResources_AssetPackDownloadFailed),
            resources.getString(R.string.GenericUI_Retry),
            resources.getString(R.string.GenericUI_QuitGameGeneric)
        );
    }


    @Keep
    public void waitForProgress()
    {
        // Opens the progress dialog only when packs are loading and no dialog is open; with
        // nothing loading it calls onPackFinished(null), which dismisses any dialog that is still
        // open.
        synchronized (lock)
        {
            if (!loadingNames.isEmpty())
            {
                if (progressDialog == null)
                {
                    // Only display cancel button if no core data being downloaded
                    String cancelOrNull = null;
                    boolean hasCore = false;
                    for (final String loadName : loadingNames)
                    {
                        if (isCoreDataPack(loadName))
                        {
                            hasCore = true;
                            break;
                        }
                    }
                    if (!hasCore)
                    {
                        final Resources resources = activity.getResources();
                        cancelOrNull = resources.getString(R.string.GenericUI_Cancel);
                    }

                    progressDialog = FeralCommonDialog.showProgressDialog
                    (
                        0,
                        activity,
                        new DialogAndTaskCallback(this, 0),
                        -1.0f,
                        null,
                        activity.getResources().getString(R.string.RemoteResources_DownloadingData),
                        null,
                        cancelOrNull,
                        1
                    );
                }
            }
            else
            {
                onPackFinished(null);
            }
        }
    }


    @Keep
    public void stopWaitingForProgress()
    {
        // Calling this when no dialog is open does nothing.
        synchronized (lock)
        {
            if (progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }


    public final boolean isLoaded(final String bundleName)
    {
        synchronized (lock)
        {
            // True once a native load for the name has returned success.
            return loadedNames.contains(bundleName);
        }
    }


    private static native void nativeAvailableAssets(final String[] nameList);
    /**
     * The return value decides whether a pack name is added to loadedNames.
     */
    private static native boolean nativeLoadAssetPackData(final String assetPackName, final boolean gameDataSigned, final String signatureFilePath, final String contentFilePath, final long signatureFileOffset, final long contentFileOffset, final long signatureFileLength, final long contentFileLength);
    private static native void nativeLoadAssetProgress(final String name, final int status, final long bytesDownloaded, final long bytesToDownload, final double percent, final int errorCode);
    private static native void nativeProgressAssetCompleted(final String name);

    /**
     * Non-null while the progress dialog is open; onStateUpdate only updates text and progress
     * while it is set.
     */
    public FeralCommonDialog progressDialog;
    public FeralCommonDialog downloadFailedDialog;

    public final FeralGameActivity activity;

    public final List<String> bundleNames;
    public final Object lock = new Object();
    /**
     * Packs fetched through loadBundle that have not finished yet; when it is empty no download is
     * in progress.
     */
    public final ArrayList<String> loadingNames;
    /**
     * Packs that native code loaded successfully; every queued load checks it first under the
     * lock, so a name is loaded at most once.
     */
    public final ArrayList<String> loadedNames;

    /**
     * This list and the size and percent lists below are parallel, so index i of each belongs to
     * the pack at index i here.
     */
    public final ArrayList<String>  resourceNames;
    public final ArrayList<Long>    downloadedSizes;
    public final ArrayList<Integer> transferPercents;

    public final ArrayList<Long>    pendingSizes;
    public final ArrayList<Integer> pendingPercents;
    public final ArrayList<Long>    totalSizes;

    public final TaskExecutor executor;

    public final Handler handler;
    // Runnable posted with a 20 second delay on construction
    public final DelayedTaskRunner timeoutRunnable;

    /**
     * Set once the cellular confirmation has been requested for the current fetch.
     */
    public boolean cellularConfirmed = false;

    // Total number of bytes downloaded
    public long totalDownloaded = 0;
    public long lastDownloaded = 0;
    // Preset total number of bytes to download; the pack sizes are summed when it is zero
    public long totalBytes = 0;
    // Average transfer percentage over the tracked packs
    public float overallProgress = 0;
    public float lastProgress = 0;
}
