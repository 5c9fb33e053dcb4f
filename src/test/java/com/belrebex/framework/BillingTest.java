/*
 * Drives FeralGoogleBillingServices inside a MainActivity built by Robolectric, against a store
 * service that answers the billing bind intent, and checks which calls reach the engine through
 * EngineLog. Each test calls start first: it registers the store, optionally signs in, builds the
 * activity and marks the log, so engine() lists only billing calls made afterwards. await keeps
 * the main looper running while background billing work finishes. The last tests call the result
 * mapping and the connection manager directly, with no activity.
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
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.vending.billing.StandInStore;
import com.belrebex.railroads_android.MainActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** In-app purchases (issue 7), through the started game and its FeralGoogleBillingServices. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
    /**
     * This is Robolectric's application for the current test; the shadows registered on it apply
     * only to that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests that need special store answers replace this before calling start, because start
     * registers whatever store is set at that moment.
     */
    private StandInStore store = new StandInStore();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FeralGoogleBillingServices billing;
    /**
     * The EngineLog position taken after start-up; engine() reads only the entries after it.
     */
    private int mark;

    private void start(boolean storeThere, boolean signedIn)
    {
        if (storeThere)
        {
            // The bind intent must resolve to a service in the vending package, or billing sees no
            // store; when storeThere is false, the game runs with no store at all.
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = "com.android.vending";
            info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
            // Binding to that component hands back the store object as the service.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", info.serviceInfo.name), store);
        }
        if (signedIn)
        {
            // Sign-in comes before the activity is built, so the account already exists when the
            // game starts.
            signIn();
        }
        // setup drives the activity through create, start, resume and visible, so the game is
        // fully started.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        billing = activity.getBilling();
        assertNotNull("billing is made when the manifest asks for it", billing);
        mark = EngineLog.mark();
    }

    // The device's Google account signs in.
    private void signIn()
    {
        // A com.google account is added so that the silent sign-in with the games options has an
        // account to use.
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
        GoogleSignIn.getClient(app, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestId().build()).silentSignIn();
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException
    {
        // Polls up to 500 times, idling the main looper and sleeping 10 ms each round, so a
        // condition gets roughly 5 seconds plus the looper work before the assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked once more, so a success in the last round still passes.
        assertTrue(what, condition.getAsBoolean());
    }

    private static final String ENGINE = "FeralGoogleBillingServices.";

    // The billing calls the engine got since the test's game started.
    private List<String> engine()
    {
        List<String> calls = new ArrayList<>();
        for (String call : EngineLog.since(mark))
        {
            // Only billing calls count. The account-ID call is dropped because it can appear
            // alongside any request and would break the exact list comparisons; one test checks it
            // through EngineLog directly.
            if (call.startsWith(ENGINE) && !call.startsWith(ENGINE + "nativeSetObfuscatedAccountID"))
            {
                // The class prefix is cut off, so
                // "FeralGoogleBillingServices.nativeSkuDetailsResponse(0, [])" becomes
                // "nativeSkuDetailsResponse(0, [])".
                calls.add(call.substring(ENGINE.length()));
            }
        }
        return calls;
    }

    private static String completed(int result, String sku)
    {
        // For example, result r and sku gold give nativePurchaseCompleted(r, "gold"), matching the
        // engine's logged form exactly.
        return "nativePurchaseCompleted(" + result + ", \"" + sku + "\")";
    }

    private void awaitEngine(String call) throws InterruptedException
    {
        await(call, () -> engine().contains(call));
    }

    private void loadProducts() throws Exception
    {
        // 990000 micros is 0.99 in the currency, which matches the display price.
        store.addProduct("gold", "Gold", "A bag of gold", 990000, "EUR", "€0.99");
        // silver is asked for too, so each test can see what happens to a product the store may
        // not know.
        billing.querySkuDetails(new String[] {"gold", "silver"});
        // The load is done once gold's details are kept and no request waits in the queue.
        await("product details", () -> billing.mProductDetails.containsKey("gold") && billing.mPendingRequests.isEmpty());
    }

    private static String purchaseJson(String sku, String token, int state) throws Exception
    {
        // Builds the purchase data JSON carried by purchase broadcasts; it is always
        // unacknowledged.
        return new JSONObject().put("productId", sku).put("purchaseToken", token).put("purchaseState", state)
                .put("acknowledged", false).toString();
    }

    @Test
    public void withoutStoreRequestsGetUnavailable() throws Exception
    {
        start(false, false);
        // With no store registered and Play services offline, the purchase ends as unavailable
        // instead of waiting.
        billing.setPlayServicesOffline(true);
        billing.requestPurchase("gold");
        awaitEngine(completed(FeralGoogleBillingServices.RESULT_UNAVAILABLE, "gold"));
        // There is exactly one engine call: the failure is reported once and nothing else is sent.
        assertEquals(1, engine().size());
        assertEquals(0, billing.mBillingClient.client.b);
        assertTrue(billing.mPendingRequests.isEmpty());
    }

    @Test
    public void connectsToStoreAndDisconnects() throws Exception
    {
        start(true, true);
        // The connection is started directly instead of through a request.
        billing.connectBillingClient();
        await("connected", () -> billing.mBillingClient != null && billing.mBillingClient.client.x());
        billing.disconnect();
        await("closed", () -> billing.mBillingClient.client.b == 3);
        assertNull(billing.mBillingClient.client.i);
        // A non-empty unbound list shows that disconnect unbound the store service.
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void queuedRequestsWaitForTheConnectionInProgress() throws Exception
    {
        // Holds the first connection's set-up until the second connect attempt has been seen in
        // the log.
        CountDownLatch setUp = new CountDownLatch(1);
        store = new StandInStore()
        {
            // The first connection's set-up waits until the second connect request has met it.
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type)
            {
                try
                {
                    setUp.await();
                }
                catch (InterruptedException e)
                {
                    throw new IllegalStateException(e);
                }
                return super.isBillingSupported(apiVersion, packageName, type);
            }
        };
        start(true, true);
        // This query starts the first connection, which then blocks in isBillingSupported.
        billing.querySkuDetails(new String[] {"gold"});
        await("first connection bound", () -> billing.mBillingClient != null && billing.mBillingClient.client.i != null);
        // When the second request hears "already connecting", the first connection completes.
        PrintStream log = ShadowLog.stream;
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream())
        {
            @Override
            public void println(String line)
            {
                if (line.contains("already in the process of connecting"))
                {
                    setUp.countDown();
                    // Holds the logging thread while client.b is still 1, for at most 500 × 10 ms
                    // (about 5 s), giving the released set-up time to finish.
                    for (int i = 0; i < 500 && billing.mBillingClient.client.b == 1; i++)
                    {
                        LockSupport.parkNanos(10_000_000);
                    }
                }
            }
        };
        try
        {
            billing.refreshInAppPurchases();
            awaitEngine("nativeSkuDetailsResponse(0, [])");
        }
        finally
        {
            // The stream is restored whatever happens, so later tests log normally.
            ShadowLog.stream = log;
        }
        // A count of 0 proves that the second request met the connection in progress.
        assertEquals(0, setUp.getCount());
        // Only the sku response arrives: the store holds no products, and the purchase refresh
        // finds nothing to report.
        assertEquals(List.of("nativeSkuDetailsResponse(0, [])"), engine());
    }

    @Test
    public void productDetailsReachTheEngineAsSkuDetails() throws Exception
    {
        start(true, true);
        loadProducts();
        // The engine receives the details objects themselves, and their logged form is class@hash,
        // so only the shape of that form is matched.
        await("details to the engine", () -> engine().stream().anyMatch(call -> call.matches(
                "nativeSkuDetailsResponse\\(0, \\[\"com\\.belrebex\\.framework\\.FeralBillingClientAPI\\$SkuDetails@\\w+\"\\]\\)")));
        FeralBillingClientAPI.SkuDetails gold = billing.mProductDetails.get("gold");
        assertEquals("Gold", gold.getTitle());
        assertEquals("€0.99", gold.getPrice());
        assertEquals(990000, gold.getPriceAmountMicros());
        assertEquals("EUR", gold.getPriceCurrencyCode());
        assertFalse("the store does not know silver", billing.mProductDetails.containsKey("silver"));
    }

    @Test
    public void purchaseRequestsEndWithTheCodesOwnResults() throws Exception
    {
        // gold falls through to the default answer, while silver gets a real PendingIntent so that
        // a buy screen can be launched.
        store = new StandInStore()
        {
            // The store shows silver's buy screen; gold it refuses.
            @Override
            public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String payload, Bundle extraParams)
            {
                if (!sku.equals("silver"))
                {
                    return super.getBuyIntentExtraParams(apiVersion, packageName, sku, type, payload, extraParams);
                }
                Bundle answer = new Bundle();
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
                return answer;
            }
        };
        start(true, true);
        // Silver is added before loadProducts, so both products get details.
        store.addProduct("silver", "Silver", "A bag of silver", 490000, "EUR", "€0.49");
        loadProducts();
        billing.requestPurchase("unknown");
        // unknown has no details, so its request fails before it reaches the store.
        awaitEngine(completed(FeralGoogleBillingServices.RESULT_UNKNOWN_PRODUCT, "unknown"));
        billing.requestPurchase("gold");
        // gold and silver are queued back to back and run in order, with gold ending first.
        billing.requestPurchase("silver");
        await("silver's buy screen", () -> "silver".equals(billing.mCurrentPurchaseSKU) && !billing.mIsExecutingRequests);
        // The user cancels silver's screen.
        app.sendBroadcast(new Intent(ProxyBillingActivity.ACTION_PURCHASES_UPDATED).setPackage(app.getPackageName()).putExtra("RESPONSE_CODE", 1));
        // RESPONSE_CODE 1 maps to RESULT_CANCELLED, as billingResponsesMapToEngineResults shows.
        awaitEngine(completed(FeralGoogleBillingServices.RESULT_CANCELLED, "silver"));
        assertEquals(List.of(completed(FeralGoogleBillingServices.RESULT_UNKNOWN_PRODUCT, "unknown"),
                completed(FeralGoogleBillingServices.RESULT_UNAVAILABLE, "gold"), completed(FeralGoogleBillingServices.RESULT_CANCELLED, "silver")),
                engine().subList(1, engine().size()));  // after the product details
        // isBusy must clear once the cancelled request has ended.
        await("request ended", () -> !billing.isBusy());
        assertNull(billing.mCurrentPurchaseSKU);
        assertFalse("the store took no payment", store.owns("gold"));

        // After sign-out with Play services offline, a purchase ends waiting for Play services
        // instead of unavailable.
        GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
        billing.setPlayServicesOffline(true);
        billing.requestPurchase("gold");
        awaitEngine(completed(FeralGoogleBillingServices.RESULT_WAITING_PLAY_SERVICES, "gold"));
    }

    @Test
    public void pendingPurchaseShowsProgressPollsAndClosesWhenDropped() throws Exception
    {
        start(true, true);
        loadProducts();
        // The progress dialog is expected to add exactly one fragment to the manager.
        int shown = dialogs() + 1;
        // State 4 is the pending state these tests use; the store holds the purchase
        // unacknowledged under tok1.
        store.addPurchase("gold", "tok1", 4, false);
        // Set by hand, so the broadcast is matched to a purchase in progress without going through
        // requestPurchase.
        billing.mCurrentPurchaseSKU = "gold";
        Intent update = new Intent(ProxyBillingActivity.ACTION_PURCHASES_UPDATED).setPackage(app.getPackageName());
        update.putExtra("RESPONSE_CODE", 0);
        update.putExtra("INAPP_PURCHASE_DATA", purchaseJson("gold", "tok1", 4));
        update.putExtra("INAPP_DATA_SIGNATURE", "");
        app.sendBroadcast(update);
        await("poller started", () -> billing.mCurrentPurchaseTimer != null && dialogs() == shown);
        // A pending purchase is not complete yet, so no result goes to the engine.
        assertFalse(engine().stream().anyMatch(call -> call.startsWith("nativePurchaseCompleted")));

        // The poller must notice that the purchase has been dropped in the store.
        store.cancelPurchase("tok1");
        await("pending closed", () -> billing.mCurrentPurchaseSKU == null);
        awaitEngine(completed(FeralGoogleBillingServices.RESULT_CANCELLED, "gold"));
        // The timer is cleared and the progress fragment is removed, which brings the count back
        // to where it started.
        assertNull(billing.mCurrentPurchaseTimer);
        await("progress closed", () -> dialogs() == shown - 1);
    }

    private int dialogs()
    {
        // Counts every fragment, not only dialogs, so the tests compare against a count taken
        // earlier.
        return activity.getFragmentManager().getFragments().size();
    }

    @Test
    public void ownedPurchaseIsAcknowledgedThenConsumed() throws Exception
    {
        start(true, true);
        // tok2 is owned (state 0) but unacknowledged, so the refresh must acknowledge it.
        store.addPurchase("gold", "tok2", 0, false);
        billing.refreshInAppPurchases();
        awaitEngine(completed(FeralGoogleBillingServices.RESULT_OK, "gold"));
        assertTrue(store.isAcknowledged("tok2"));
        // Nothing is left waiting for acknowledgement once it has succeeded.
        assertTrue(billing.mPendingAcknowledgedList.isEmpty());

        // A null token consumes the owned gold purchase; the engine hears its token tok2 and 1.
        billing.consumePurchase("gold", null);
        awaitEngine("nativeConsumePurchaseCompleted(\"gold\", \"tok2\", 1)");
        assertFalse(store.owns("tok2"));
        // A token that matches no owned purchase reports null and 0, and nothing is consumed.
        billing.consumePurchase("gold", "other");
        awaitEngine("nativeConsumePurchaseCompleted(\"gold\", null, 0)");
    }

    @Test
    public void resumeAndStartupStepRefreshOwnedPurchases() throws Exception
    {
        start(true, true);
        // This purchase is already acknowledged, so the refresh only has to report it.
        store.addPurchase("gold", "tok3", 0, true);
        // Set by hand before the resume, because the refresh on resume is checked on a game past
        // start-up.
        activity.startupComplete = true;
        controller.pause().resume();
        awaitEngine(completed(FeralGoogleBillingServices.RESULT_OK, "gold"));
        // The refreshed purchase is also kept in mPurchasedList.
        assertEquals("gold", billing.getPurchaseSkuID(billing.mPurchasedList.get(0)));

        store.addPurchase("silver", "tok6", 0, true);
        // Action 23 runs directly on this thread; it must refresh purchases again and report the
        // new silver one.
        new GameActivityAction(activity, 23).run();
        awaitEngine(completed(FeralGoogleBillingServices.RESULT_OK, "silver"));
    }

    @Test
    public void backgroundPendingPurchaseEndsInNotification() throws Exception
    {
        start(true, true);
        store.addPurchase("gold", "tok4", 4, false);
        store.addPurchase("silver", "tok5", 4, false);
        billing.refreshInAppPurchases();
        // Both pending purchases must be watched, with a background task scheduled.
        await("watched", () -> billing.mBgPendingPurchasesList.size() == 2 && billing.mBgPendingPurchasesTask != null);
        // tok4 is added again as owned and acknowledged, and tok5 is then dropped, before the
        // check runs.
        store.addPurchase("gold", "tok4", 0, true);
        store.cancelPurchase("tok5");
        // The runner with code 1 is run directly instead of on its schedule, so its results are in
        // the log before the next line.
        new DelayedTaskRunner(billing, 1).run();
        // gold became owned and reports 1, and silver was dropped and reports 0; once both have
        // ended, the watch list and the task are cleared.
        assertEquals(List.of("nativePurchaseNotification(\"gold\", 1)", "nativePurchaseNotification(\"silver\", 0)"), engine());
        assertTrue(billing.mBgPendingPurchasesList.isEmpty());
        assertNull(billing.mBgPendingPurchasesTask);
    }

    @Test
    public void accountIdIsSentHashedAndRequestsWaitForSignIn() throws Exception
    {
        start(true, false);
        billing.requestPurchase("gold");
        // Without sign-in, the request waits in the queue and nothing reaches the engine.
        await("waiting for sign-in", () -> billing.mIsWaitingPlayServices && !billing.mIsExecutingRequests);
        assertFalse(billing.mPendingRequests.isEmpty());
        assertTrue(EngineLog.since(mark).stream().noneMatch(call -> call.startsWith(ENGINE)));

        signIn();
        // Signing in through the game's helper releases the waiting request.
        activity.googlePlay.signInHelper.signIn(false);
        await("request ran", () -> !engine().isEmpty());
        // The expected ID is the account ID's bytes hashed with MD5, then encoded as Base64
        // without padding.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(GoogleSignIn.getLastSignedInAccount(activity).getId().getBytes());
        String id = Base64.getEncoder().withoutPadding().encodeToString(md5);
        // 16 digest bytes are 128 bits; at 6 bits per character that is 21⅓, rounded up to 22,
        // where padded Base64 would add "==" for 24.
        assertEquals(22, id.length());
        assertTrue(EngineLog.since(mark).contains(ENGINE + "nativeSetObfuscatedAccountID(\"" + id + "\")"));
    }

    @Test
    public void requestQueueDrainsLowestKeyFirstAndStallsOnPending() throws Exception
    {
        start(true, true);
        billing.connectBillingClient();
        await("connected", () -> billing.mBillingClient != null && billing.mBillingClient.client.x());
        List<String> order = new CopyOnWriteArrayList<>();
        // Keys order the queue: 100 runs before 400, 500 and 600, and tasks with the same key run
        // in the order they were added.
        billing.addPendingRequest(400, task(order, "A", true));
        billing.addPendingRequest(100, task(order, "B", null));
        billing.addPendingRequest(100, task(order, "C", true));
        billing.addPendingRequest(500, task(order, "D", false));
        billing.addPendingRequest(600, task(order, "E", true));
        // The method is called twice, but order must still hold each name only once.
        billing.executePendingRequest();
        billing.executePendingRequest();
        await("drained to the stall", () -> order.size() == 4 && !billing.mIsExecutingRequests);
        // B throws, yet C still runs next and A completes; D returns false and stays first under
        // 500, marked pending, so E never runs.
        assertEquals(List.of("B", "C", "A", "D"), new ArrayList<>(order));
        assertTrue(billing.mPendingRequests.get(500).getFirst().pending);
        // Keys 500 and 600 remain, while 100 and 400 are gone, so a task that threw is not kept.
        assertEquals(2, billing.mPendingRequests.size());
    }

    private static ToggleCallable task(List<String> order, String name, Boolean done)
    {
        return new ToggleCallable()
        {
            @Override
            public boolean computeValue()
            {
                order.add(name);
                // A null done makes the task throw, standing for a failing request; true or false
                // becomes its result.
                if (done == null)
                {
                    throw new IllegalStateException(name);
                }
                return done;
            }
        };
    }

    @Test
    public void billingResponsesMapToEngineResults()
    {
        // Mapping codes needs neither an activity nor services, so both constructor arguments are
        // null.
        FeralGoogleBillingServices services = new FeralGoogleBillingServices(null, null);
        assertEquals(FeralGoogleBillingServices.RESULT_OK, services.getResultFromBillingResponse(0));
        assertEquals(FeralGoogleBillingServices.RESULT_CANCELLED, services.getResultFromBillingResponse(1));
        // For example, response 3 gives RESULT_UNAVAILABLE, while 5 gives RESULT_ERROR.
        assertEquals(FeralGoogleBillingServices.RESULT_UNAVAILABLE, services.getResultFromBillingResponse(3));
        assertEquals(FeralGoogleBillingServices.RESULT_UNKNOWN_PRODUCT, services.getResultFromBillingResponse(4));
        assertEquals(FeralGoogleBillingServices.RESULT_ALREADY_OWNED, services.getResultFromBillingResponse(7));
        assertEquals(FeralGoogleBillingServices.RESULT_ERROR, services.getResultFromBillingResponse(5));
    }

    /**
     * The timeout fails the test if the query blocks waiting for a connection that never comes.
     */
    @Test(timeout = 10000)
    public void purchasesQueryOnDisconnectedClientAnswersAtOnce()
    {
        // The manager wraps a client that was never connected.
        BillingConnectionManager manager = new BillingConnectionManager(new v1.b_2(app, (result, purchases) -> { }));
        PurchaseQueryResult answer = manager.queryPurchases();
        assertEquals(-1, answer.result.a);
        // A client without a connection returns no purchases.
        assertTrue(answer.purchases.isEmpty());
    }
}
