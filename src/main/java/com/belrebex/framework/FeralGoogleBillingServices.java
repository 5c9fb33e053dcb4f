/*
 * Links the engine's native purchase code to the billing client. Engine entry points hop onto the
 * single billing thread, add typed requests to the queue and start a drain. Client answers come
 * back through listener callbacks that record product details and purchases, end the request
 * waiting at its queue head, and report to native methods. The shared state is the queue, guarded
 * by mTasksMutex; the purchase lists, changed under mPurchaseUpdateMutex in processPurchaseItems;
 * and the current purchase fields. A request that waits for an answer stays at the head of its
 * queue until finishStalledRequest or onPendingPurchasesClose removes it.
 */
package com.belrebex.framework;

import android.content.res.Resources;
import android.util.Log;

import androidx.annotation.Keep;

import com.android.billingclient.api.Purchase;
import com.belrebex.framework.fragments.DialogListener;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.railroads_android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import v1.b_2;
import v1.e_2;

/**
 * In-app purchases for the engine (reached through FeralGameActivity.getBilling()). Requests are
 * queued by key and drained in key order on mTaskRunner by BillingRequestProcessor: product
 * details, purchase refresh, acknowledgements, purchases, consumptions. Queue changes all run on
 * mTaskRunner, outside the processor's read lock.
 */
public class FeralGoogleBillingServices implements SkuDetailsListener, v1.BillingClientStateListener, v1.PurchasesUpdatedListener
{
    private static final String LOG_TAG = "[BILLING] ";

    // Results handed to the engine with nativePurchaseCompleted.
    public static final int RESULT_OK = 0;
    public static final int RESULT_UNKNOWN_PRODUCT = 1;
    public static final int RESULT_WAITING_PLAY_SERVICES = 2;
    public static final int RESULT_CANCELLED = 3;
    public static final int RESULT_PENDING = 4;
    public static final int RESULT_UNAVAILABLE = 5;
    public static final int RESULT_ALREADY_OWNED = 6;
    public static final int RESULT_ERROR = 7;
    public static final int RESULT_NOT_CONFIRMED = 8;

    // Request queue keys, drained lowest first.
    static final int KEY_PRODUCT_DETAILS = 100;
    static final int KEY_REFRESH = 200;
    static final int KEY_ACKNOWLEDGE = 300;
    static final int KEY_PURCHASE = 400;
    /**
     * TreeMap orders by key, not by arrival, so a details request added after a consume still
     * drains first, since 100 is below 500.
     */
    static final int KEY_CONSUME = 500;

    /**
     * The first poll comes 10 seconds after scheduling. Each later poll comes 10 seconds after the
     * previous one ends, because the delay is fixed, not the rate.
     */
    private static final long BG_PENDING_POLL_SECONDS = 10;

    public final FeralGameActivity mActivity;
    public final FeralGooglePlayServices mGooglePlayServices;
    /**
     * Volatile because it is replaced on the UI thread by invokeConnectBillingClient and read on
     * the billing thread by queryPurchaseItem.
     */
    public volatile BillingConnectionManager mBillingClient;

    /**
     * These lists are copy-on-write: iterators see a snapshot, so the loops below can remove
     * entries from the list they walk without ConcurrentModificationException.
     */
    public final List<String> mProductIDs = new CopyOnWriteArrayList<>();
    public final Map<String, FeralBillingClientAPI.SkuDetails> mProductDetails = new ConcurrentHashMap<>();
    public final List<FeralBillingClientAPI.Purchase> mPurchasedList = new CopyOnWriteArrayList<>();
    public final List<FeralBillingClientAPI.Purchase> mBgPendingPurchasesList = new CopyOnWriteArrayList<>();
    public volatile ScheduledFuture<?> mBgPendingPurchasesTask;
    /**
     * Holds the tokens with an acknowledgement already queued. add returns false for a token that
     * is present, which stops a second task for the same purchase.
     */
    public final Collection<String> mPendingAcknowledgedList = ConcurrentHashMap.newKeySet();

    /**
     * A single daemon thread runs submitted tasks one at a time, in order, and does not keep the
     * process alive.
     */
    public final ScheduledExecutorService mTaskRunner = Executors.newSingleThreadScheduledExecutor(runnable ->
    {
        Thread thread = new Thread(runnable, "billing");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * TreeMap is not thread-safe, so every access to mPendingRequests holds this lock: changes
     * take the write lock, and peeks take the read lock.
     */
    public final ReentrantReadWriteLock mTasksMutex = new ReentrantReadWriteLock();
    public final TreeMap<Integer, LinkedList<ToggleCallable>> mPendingRequests = new TreeMap<>();
    public volatile boolean mIsExecutingRequests;
    public volatile boolean mIsWaitingPlayServices;
    public volatile boolean mIsPlayServicesOffline;
    public volatile String mObfuscatedAccountID;

    /**
     * processPurchaseItems and the close handling of the current purchase both hold this, so they
     * never interleave.
     */
    public final Object mPurchaseUpdateMutex = new Object();
    public volatile String mCurrentPurchaseSKU;
    public volatile ToggleCallable mCurrentPurchaseRequest;
    /**
     * Not volatile; here it is only read and cleared while mPurchaseUpdateMutex is held.
     */
    public Timer mCurrentPurchaseTimer;

    /**
     * Only assigned in showProgressBar's UI-thread task and cleared in invokeHideProgressBar.
     */
    private FeralCommonDialog mProgressDialog;

    public FeralGoogleBillingServices(FeralGameActivity activity, FeralGooglePlayServices googlePlayServices)
    {
        mActivity = activity;
        mGooglePlayServices = googlePlayServices;
    }

    // ---- Entry points for the engine ----

    @Keep
    public void querySkuDetails(String[] productIDs)
    {
        // The ids are replaced, not merged, on the billing thread, so the clear and addAll stay in
        // order with queue changes made on that same thread.
        mTaskRunner.execute(() ->
        {
            mProductIDs.clear();
            mProductIDs.addAll(Arrays.asList(productIDs));
            addPendingRequest(KEY_PRODUCT_DETAILS, new BillingPurchaseTask(this, 0));
            executePendingRequest();
        });
    }

    @Keep
    public void requestPurchase(String sku)
    {
        mTaskRunner.execute(new ActionRunnable(2, this, sku));
    }

    @Keep
    public void consumePurchase(String sku, String purchaseToken)
    {
        mTaskRunner.execute(() ->
        {
            addPendingRequest(KEY_CONSUME, new ConsumePurchaseTask(this, sku, purchaseToken));
            executePendingRequest();
        });
    }

    @Keep
    public void disconnect()
    {
        mActivity.runOnUiThread(new BillingTaskRunner(this, 1));
    }

    @Keep
    public boolean isBusy()
    {
        // Reads only the two flags, never the queue itself.
        return mCurrentPurchaseRequest != null || mIsExecutingRequests;
    }

    @Keep
    public void refreshInAppPurchases()
    {
        mTaskRunner.execute(() ->
        {
            addPendingRequest(KEY_REFRESH, new BillingPurchaseTask(this, 1));
            executePendingRequest();
        });
    }

    // Offline, the queued requests run without an account id.
    public void setPlayServicesOffline(boolean offline)
    {
        // Going back online drains nothing here; onPlayServicesConnected does that.
        mIsPlayServicesOffline = offline;
        if (offline)
        {
            executePendingRequest();
        }
    }

    // The account is known now: requests waiting for sign-in run.
    public void onPlayServicesConnected()
    {
        executePendingRequest();
    }

    // ---- Bridges run by ActionRunnable, BillingTaskRunner and ResourceDownloader ----

    public static void invokeRequestPurchase(FeralGoogleBillingServices services, String sku)
    {
        // A purchase queues under key 400, so it waits behind any details, refresh or
        // acknowledgement request already queued.
        services.addPendingRequest(KEY_PURCHASE, new PurchaseFlow(services, sku));
        services.executePendingRequest();
    }

    // Watches a pending purchase in the background until the store settles it.
    public static void invokeStartBackgroundPurchasesUpdate(FeralGoogleBillingServices services, FeralBillingClientAPI.Purchase purchase)
    {
        // A token that is already watched returns early, so each pending purchase appears in the
        // list once.
        for (FeralBillingClientAPI.Purchase pending : services.mBgPendingPurchasesList)
        {
            if (pending.getPurchaseToken().equals(purchase.getPurchaseToken()))
            {
                return;
            }
        }
        services.mBgPendingPurchasesList.add(purchase);
        // Only the first pending purchase schedules the poll; later ones reuse the running task.
        if (services.mBgPendingPurchasesTask == null)
        {
            services.mBgPendingPurchasesTask = services.mTaskRunner.scheduleWithFixedDelay(new DelayedTaskRunner(services, 1),
                    BG_PENDING_POLL_SECONDS, BG_PENDING_POLL_SECONDS, TimeUnit.SECONDS);
        }
    }

    public static void invokeConsumePurchaseCompleted(String sku, String purchaseToken)
    {
        // Always reports success. The failure paths call the native method directly with false.
        nativeConsumePurchaseCompleted(sku, purchaseToken, true);
    }

    public static void invokeHideProgressBar(FeralGoogleBillingServices services)
    {
        // Runs on the UI thread. The null check makes a second hide do nothing.
        if (services.mProgressDialog != null)
        {
            services.mProgressDialog.dismiss();
            services.mProgressDialog = null;
        }
    }

    public static void invokeDisconnect(FeralGoogleBillingServices services)
    {
        if (services.mBillingClient != null)
        {
            services.mBillingClient.endConnection();
        }
    }

    // A closed client cannot connect again, so a new one is made.
    public static void invokeConnectBillingClient(FeralGoogleBillingServices services)
    {
        if (services.mBillingClient == null || services.mBillingClient.client.b == 3)
        {
            services.mBillingClient = new BillingConnectionManager(new b_2(services.mActivity, services));
        }
        // The connection listener is this object, so the setup answer arrives in
        // onBillingSetupFinished, which drains or fails the queue.
        services.mBillingClient.startConnection(services);
    }

    // ---- Request queue ----

    public void connectBillingClient()
    {
        // Connecting is done on the UI thread.
        mActivity.runOnUiThread(new BillingTaskRunner(this, 2));
    }

    public void executePendingRequest()
    {
        // The drain is itself a task on the billing thread, so calls from any thread are
        // serialized with the queue changes submitted there.
        mTaskRunner.execute(new BillingRequestProcessor(this));
    }

    void addPendingRequest(int key, ToggleCallable request)
    {
        mTasksMutex.writeLock().lock();
        try
        {
            // Lists are created on demand, and removePendingRequest drops empty ones, so every key
            // in the map holds at least one request.
            LinkedList<ToggleCallable> list = mPendingRequests.get(key);
            if (list == null)
            {
                list = new LinkedList<>();
                mPendingRequests.put(key, list);
            }
            list.add(request);
        }
        finally
        {
            mTasksMutex.writeLock().unlock();
        }
    }

    public void removePendingRequest(int key, ToggleCallable request)
    {
        mTasksMutex.writeLock().lock();
        try
        {
            LinkedList<ToggleCallable> list = mPendingRequests.get(key);
            if (list != null)
            {
                // Removes only the first element that equals request.
                list.remove(request);
                if (list.isEmpty())
                {
                    mPendingRequests.remove(key);
                }
            }
        }
        finally
        {
            mTasksMutex.writeLock().unlock();
        }
    }

    // Ends the request that stalls a queue waiting for its answer, then drains on.
    private void finishStalledRequest(int key, Class<?> kind)
    {
        mTaskRunner.execute(() ->
        {
            // Only the head is peeked, under the read lock. The lock is released before
            // removePendingRequest because a ReentrantReadWriteLock cannot upgrade a held read
            // lock to the write lock.
            mTasksMutex.readLock().lock();
            LinkedList<ToggleCallable> list = mPendingRequests.get(key);
            ToggleCallable head = list != null && !list.isEmpty() ? list.getFirst() : null;
            mTasksMutex.readLock().unlock();
            // The head must be flagged pending and be of the expected type. A late answer, or a
            // head of another type, leaves the queue unchanged, but the drain still runs.
            if (head != null && head.pending && kind.isInstance(head))
            {
                removePendingRequest(key, head);
            }
            executePendingRequest();
        });
    }

    // With no store, every queued request gets its failure answer.
    private void failPendingRequests(e_2 result)
    {
        // The whole queue is taken and cleared in one step under the write lock, and the failure
        // answers go out after it is released.
        ArrayList<ToggleCallable> requests = new ArrayList<>();
        mTasksMutex.writeLock().lock();
        try
        {
            for (LinkedList<ToggleCallable> list : mPendingRequests.values())
            {
                requests.addAll(list);
            }
            mPendingRequests.clear();
        }
        finally
        {
            mTasksMutex.writeLock().unlock();
        }
        for (ToggleCallable request : requests)
        {
            if (request instanceof PurchaseFlow)
            {
                // For example, a setup failure with code 3 reaches native code as
                // RESULT_UNAVAILABLE (5) for that sku.
                triggerPurchaseCompletedCallback(getResultFromBillingResponse(result.a), ((PurchaseFlow) request).sku);
            }
            else if (request instanceof ConsumePurchaseTask)
            {
                nativeConsumePurchaseCompleted(((ConsumePurchaseTask) request).sku, null, false);
            }
            else if (request instanceof BillingPurchaseTask && ((BillingPurchaseTask) request).kind == 0)
            {
                nativeSkuDetailsResponse(result.a, new Object[0]);
            }
            else if (request instanceof AcknowledgePurchaseTask)
            {
                // Releasing the token lets the same purchase be queued for acknowledgement again
                // on a later update.
                mPendingAcknowledgedList.remove(((AcknowledgePurchaseTask) request).payload);
            }
        }
    }

    // ---- Answers from the billing client ----

    @Override
    public void onBillingSetupFinished(e_2 billingResult)
    {
        Log.i(LOG_TAG, "Billing setup finished: " + getBillingResultDebugMsg(billingResult));
        if (billingResult.a == 0)
        {
            executePendingRequest();
        }
        // "Already connecting" is no failure: the requests wait for that connection's own answer.
        else if (billingResult != v1.v_2.d)
        {
            // Failing is run on the billing thread, like every other queue change.
            mTaskRunner.execute(() -> failPendingRequests(billingResult));
        }
    }

    @Override
    public void onBillingServiceDisconnected()
    {
        // Queued requests stay queued until a later connection's setup answer drains or fails
        // them.
        Log.i(LOG_TAG, "Billing service disconnected");
    }

    @Override
    public void onSkuDetailsResponse(e_2 billingResult, List skuDetailsList)
    {
        // Called only for its warning log; the returned message is discarded.
        getBillingResultDebugMsg(billingResult);
        // skuDetailsList must not be null. Each entry replaces any earlier details for the same
        // sku.
        for (Object item : skuDetailsList)
        {
            FeralBillingClientAPI.SkuDetails details = (FeralBillingClientAPI.SkuDetails) item;
            mProductDetails.put(details.getSku(), details);
        }
        // finishStalledRequest only schedules the removal, so native code hears of the details
        // before the queue moves on.
        finishStalledRequest(KEY_PRODUCT_DETAILS, BillingPurchaseTask.class);
        nativeSkuDetailsResponse(billingResult.a, skuDetailsList.toArray());
    }

    @Override
    public void onPurchasesUpdated(e_2 billingResult, List<Purchase> purchases)
    {
        // The update is handed to the billing thread, so the client's callback returns at once.
        mTaskRunner.execute(new PurchaseState(this, billingResult, purchases));
    }

    // Called when the consume answer (ConsumeResponseListener) for the task's purchase arrives.
    public void onConsumeResponse(ConsumePurchaseTask task, e_2 billingResult, String purchaseToken)
    {
        if (billingResult.a == 0)
        {
            for (FeralBillingClientAPI.Purchase purchase : mPurchasedList)
            {
                if (purchase.getPurchaseToken().equals(purchaseToken))
                {
                    mPurchasedList.remove(purchase);
                }
            }
            // Runs synchronously on the calling thread before the consume request is ended.
            new ResourceDownloader(1, task.sku, purchaseToken).run();
        }
        else
        {
            nativeConsumePurchaseCompleted(task.sku, purchaseToken, false);
        }
        // The consume request ends on success and on failure alike, so the queue always moves on.
        finishStalledRequest(KEY_CONSUME, ConsumePurchaseTask.class);
    }

    // ---- Purchases ----

    /**
     * Records the purchases the store reports. A purchased one not yet acknowledged is queued for
     * acknowledgement; on a refresh, an acknowledged one is reported to the engine and a pending one
     * is watched in the background.
     */
    public void processPurchaseItems(e_2 billingResult, List<FeralBillingClientAPI.Purchase> purchases, boolean fromRefresh)
    {
        synchronized (mPurchaseUpdateMutex)
        {
            for (FeralBillingClientAPI.Purchase purchase : purchases)
            {
                String sku = getPurchaseSkuID(purchase);
                String token = purchase.getPurchaseToken();
                // Any stored copy with this token is dropped first. The list then keeps only the
                // newest copy, and a purchase no longer in the purchased state leaves it.
                for (FeralBillingClientAPI.Purchase known : mPurchasedList)
                {
                    if (known.getPurchaseToken().equals(token))
                    {
                        mPurchasedList.remove(known);
                    }
                }
                // State 1 is the purchased state; only those purchases are stored.
                if (purchase.getPurchaseState() == 1)
                {
                    mPurchasedList.add(purchase);
                    if (!purchase.isAcknowledged())
                    {
                        if (mPendingAcknowledgedList.add(token))
                        {
                            AcknowledgePurchaseTask task = new AcknowledgePurchaseTask(this, purchase, sku, token);
                            // The lock only covers submitting the task; the queue change itself
                            // runs later on the billing thread.
                            mTaskRunner.execute(() ->
                            {
                                addPendingRequest(KEY_ACKNOWLEDGE, task);
                                executePendingRequest();
                            });
                        }
                    }
                    else if (fromRefresh)
                    {
                        // Outside a refresh, an already acknowledged purchase gets no callback
                        // here.
                        triggerPurchaseCompletedCallback(RESULT_OK, sku);
                    }
                }
                else if (purchase.getPurchaseState() == 2 && fromRefresh && !sku.equals(mCurrentPurchaseSKU))
                {
                    mTaskRunner.execute(new ActionRunnable(3, this, purchase));
                }
            }
        }
    }

    public String getPurchaseSkuID(Purchase purchase)
    {
        List<String> products = purchase.getProducts();
        // An empty product list yields an empty string, never null, so callers can call equals on
        // the result.
        return products.isEmpty() ? "" : products.get(0);
    }

    // Asks the store again (blocking) for the purchase with this token; null when it is not owned.
    public FeralBillingClientAPI.Purchase queryPurchaseItem(String purchaseToken)
    {
        // Read once into a local because another thread may replace the volatile field during the
        // query.
        BillingConnectionManager client = mBillingClient;
        if (client == null)
        {
            return null;
        }
        PurchaseQueryResult query = client.queryPurchases();
        // A failed query and a token that is not found both give null.
        if (query.result.a == 0 && query.purchases != null)
        {
            for (Object item : query.purchases)
            {
                FeralBillingClientAPI.Purchase purchase = (FeralBillingClientAPI.Purchase) item;
                if (purchase.getPurchaseToken().equals(purchaseToken))
                {
                    return purchase;
                }
            }
        }
        return null;
    }

    /**
     * The pending purchase of the current request has gone, or the user closed its dialog. A
     * purchase the store has settled meanwhile goes through the purchase update; one still pending
     * is watched in the background; the request ends.
     */
    public void onPendingPurchasesClose(String purchaseToken)
    {
        mTaskRunner.execute(() ->
        {
            FeralBillingClientAPI.Purchase purchase = queryPurchaseItem(purchaseToken);
            // A purchase that reached state 1 goes through PurchaseState as a store update. The
            // return skips the timer, dialog and request cleanup, leaving them to that path.
            if (purchase != null && purchase.getPurchaseState() == 1)
            {
                new PurchaseState(this, v1.v_2.i, Collections.singletonList(purchase)).run();
                return;
            }
            synchronized (mPurchaseUpdateMutex)
            {
                if (mCurrentPurchaseTimer != null)
                {
                    mCurrentPurchaseTimer.cancel();
                    mCurrentPurchaseTimer = null;
                }
                hideProgressBar();
                // State 2 gives RESULT_PENDING (4) and starts background polling. A missing
                // purchase or any other state gives RESULT_CANCELLED (3).
                boolean stillPending = purchase != null && purchase.getPurchaseState() == 2;
                if (stillPending)
                {
                    invokeStartBackgroundPurchasesUpdate(this, purchase);
                }
                // With no purchase in progress, only the timer and dialog are cleared: no callback
                // goes out and no drain starts.
                if (mCurrentPurchaseSKU != null)
                {
                    triggerPurchaseCompletedCallback(stillPending ? RESULT_PENDING : RESULT_CANCELLED, mCurrentPurchaseSKU);
                    if (mCurrentPurchaseRequest != null)
                    {
                        // Removing the request frees the head of the purchase queue, so the drain
                        // below can start the next one.
                        removePendingRequest(KEY_PURCHASE, mCurrentPurchaseRequest);
                        mCurrentPurchaseRequest = null;
                    }
                    mCurrentPurchaseSKU = null;
                    executePendingRequest();
                }
            }
        });
    }

    public void triggerPurchaseCompletedCallback(int result, String sku)
    {
        // The hide is only posted to the UI thread, so native code may hear the result before the
        // dialog closes.
        hideProgressBar();
        nativePurchaseCompleted(result, sku);
    }

    public void showPurchaseNotification(String sku, boolean success)
    {
        nativePurchaseNotification(sku, success);
    }

    /**
     * Worked cases: 7 gives RESULT_ALREADY_OWNED (6), 12 gives RESULT_UNAVAILABLE (5), and an
     * unlisted code such as 5 falls to RESULT_ERROR (7).
     */
    public int getResultFromBillingResponse(int responseCode)
    {
        switch (responseCode)
        {
            case 0:
                return RESULT_OK;
            case 1:
                return RESULT_CANCELLED;
            case 4:
                return RESULT_UNKNOWN_PRODUCT;
            case 7:
                return RESULT_ALREADY_OWNED;
            case -3:
            case -1:
            case 2:
            case 3:
            case 12:
                return RESULT_UNAVAILABLE;
            default:
                return RESULT_ERROR;
        }
    }

    public String getBillingResultDebugMsg(e_2 billingResult)
    {
        // The message is built for every code so callers can log it. Here only non-zero codes are
        // logged, as warnings.
        String msg = "code " + billingResult.a + ": " + billingResult.b;
        if (billingResult.a != 0)
        {
            Log.w(LOG_TAG, msg);
        }
        return msg;
    }

    // ---- Progress dialog ----

    // strRes 0 shows no text; a listener gets a Cancel button.
    public void showProgressBar(int strRes, DialogListener listener)
    {
        // Any open dialog is closed first, inside the same UI task, so mProgressDialog tracks at
        // most one.
        mActivity.runOnUiThread(() ->
        {
            invokeHideProgressBar(this);
            Resources res = mActivity.getResources();
            mProgressDialog = FeralCommonDialog.showProgressDialog(0, mActivity, listener, -1.0f, null,
                    strRes != 0 ? res.getString(strRes) : null, null,
                    listener != null ? res.getString(R.string.GenericUI_Cancel) : null, 1);
        });
    }

    public void hideProgressBar()
    {
        // This only posts to the UI thread and returns before the dialog is closed.
        mActivity.runOnUiThread(new BillingTaskRunner(this, 0));
    }

    // ---- Engine ----

    public static native void nativeConsumePurchaseCompleted(String sku, String purchaseToken, boolean success);

    public static native void nativeSetObfuscatedAccountID(String obfuscatedAccountID);

    /**
     * The native methods are bound at run time; calling one before its native library is loaded
     * throws UnsatisfiedLinkError.
     */
    private static native void nativePurchaseCompleted(int result, String sku);

    private static native void nativeSkuDetailsResponse(int responseCode, Object[] skuDetails);

    private static native void nativePurchaseNotification(String sku, boolean success);
}
