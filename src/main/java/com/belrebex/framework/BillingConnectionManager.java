/*
 * Wraps the b_2 client held in client behind three calls: startConnection binds to the Play Store
 * billing service, queryPurchases starts a purchase query and blocks until a result exists, and
 * endConnection tears the link down. The methods share state on client. Field b is set to 1 while
 * binding, back to 0 when binding fails, and to 3 by endConnection, and startConnection refuses to
 * begin while b is 1 or 3. Field j holds the v1.s_2 connection created for each bind attempt, and
 * endConnection unbinds it, so endConnection only unbinds after a startConnection has created one.
 */
package com.belrebex.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.google.android.gms.internal.play_billing.zzai;
import com.google.android.gms.internal.play_billing.zzb;

import java.util.List;
import java.util.concurrent.ExecutorService;

import v1.b_2;

public final class BillingConnectionManager extends z3.d_2
{
    public final b_2 client;

    public BillingConnectionManager(final b_2 client) {
        super();
        this.client = client;
    }

    @Override
    public final void endConnection() {
        final b_2 client = this.client;
        client.D(v1.t_2.b(12));
        try {
            // Each step checks its own field for null first, so endConnection also runs on a
            // client that never got as far as creating e, j, i or A; that step is then skipped.
            if (client.e != null) {
                final v1.y_2 receivers = client.e;
                final v1.x_2 receiver = receivers.d;
                final Context context = receivers.a;
                receiver.b(context);
                receivers.e.b(context);
            }
            if (client.j != null) {
                final v1.s_2 connection = client.j;
                final Object lock = connection.a;
                // The cleared reference and the flag are written while holding the object in
                // connection.a, so another thread that locks the same object sees both changes
                // together.
                synchronized (lock) {
                    connection.c = null;
                    connection.b = true;
                }
            }

            // unbindService only runs when both j and i are set, while i is nulled on the next
            // line either way.
            if (client.j != null && client.i != null) {
                zzb.zzj("BillingClient", "Unbinding from service.");
                client.f.unbindService(client.j);
                client.j = null;
            }
            client.i = null;

            // shutdownNow also interrupts running tasks, and A is nulled so a later call skips
            // this step.
            final ExecutorService service = client.A;
            if (service != null) {
                service.shutdownNow();
                client.A = null;
            }
        }
        catch (Exception e2) {
            zzb.zzl("BillingClient", "There was an exception while ending connection!", e2);
        }
        finally {
            // Set in finally so b becomes 3 even when a step above throws; a later startConnection
            // on this client then reports v1.v_2.j with the "already closed" message and never
            // binds again.
            client.b = 3;
        }
    }

    @Override
    public final PurchaseQueryResult queryPurchases() {
        new g4.h_2(21);
        final FeralBillingClientAPI obj = new FeralBillingClientAPI(null, null);
        final b_2 client = this.client;
        // Each failure branch here hands obj its result through onQueryPurchasesResponse before
        // reaching the wait below. Only when client.B returns non-null is the result left to
        // QueryPurchasesTask or v1.o_2, which were both given obj.
        if (!client.x()) {
            final v1.e_2 j = v1.v_2.j;
            client.C(v1.t_2.a(2, 9, j));
            obj.onQueryPurchasesResponse(j, zzai.zzk());
        }
        else {
            if (TextUtils.isEmpty("inapp")) {
                zzb.zzk("BillingClient", "Please provide a valid product type.");
                final v1.e_2 e = v1.v_2.e;
                client.C(v1.t_2.a(50, 9, e));
                obj.onQueryPurchasesResponse(e, zzai.zzk());
            }
            else if (client.B(new app.drive.QueryPurchasesTask(2, client, obj), 30000L, new v1.o_2(client, obj, 0), client.y()) == null) {
                // When client.B returns null, the v1.e_2 from client.A() is what gets reported to
                // obj.
                final v1.e_2 a = client.A();
                client.C(v1.t_2.a(25, 9, a));
                obj.onQueryPurchasesResponse(a, zzai.zzk());
            }
        }
        // Blocks until mPurchaseResult is set (it may already be), then returns it; an interrupt
        // is printed and the wait resumes.
        synchronized (obj.mQueryPurchasesLock) {
            while (true) {
                try {
                    while (obj.mPurchaseResult == null) obj.mQueryPurchasesLock.wait();
                    return obj.mPurchaseResult;
                }
                catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    @Override
    public final void startConnection(final FeralGoogleBillingServices listener) {
        final b_2 client = this.client;
        // The checks run in this order, so an x() that returns true wins even when b is 1 or 3.
        // Each early exit calls the listener synchronously with a different v1.v_2 result.
        if (client.x()) {
            zzb.zzj("BillingClient", "Service connection is valid. No need to re-initialize.");
            client.D(v1.t_2.b(6));
            listener.onBillingSetupFinished(v1.v_2.i);
            return;
        }
        // reason is passed to v1.t_2.a on failure. It stays 1 only when the resolved entry has no
        // serviceInfo, and becomes 41, 40 or 39 on the other failure paths below.
        int reason = 1;
        if (client.b == 1) {
            zzb.zzk("BillingClient", "Client is already in the process of connecting to billing service.");
            final v1.e_2 result = v1.v_2.d;
            client.C(v1.t_2.a(37, 6, result));
            listener.onBillingSetupFinished(result);
            return;
        }
        if (client.b == 3) {
            zzb.zzk("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
            final v1.e_2 result = v1.v_2.j;
            client.C(v1.t_2.a(38, 6, result));
            listener.onBillingSetupFinished(result);
            return;
        }
        // b is set to 1 before binding, so a second startConnection during this attempt takes the
        // "already in the process" branch. A fresh v1.s_2 wrapping the listener replaces any
        // earlier j.
        client.b = 1;
        zzb.zzj("BillingClient", "Starting in-app billing setup.");
        client.j = new v1.s_2(client, listener);
        final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        final List<ResolveInfo> queryIntentServices = client.f.getPackageManager().queryIntentServices(intent, 0);
        // Resolve the Play Store billing service and bind to it
        if (queryIntentServices != null && !queryIntentServices.isEmpty()) {
            // Only the first resolved service is used. It is accepted only if it belongs to
            // com.android.vending and has a class name, and the copied intent is then pointed at
            // that exact component.
            final ResolveInfo resolvedService = queryIntentServices.get(0);
            if (resolvedService.serviceInfo != null) {
                final String packageName = resolvedService.serviceInfo.packageName;
                final String name = resolvedService.serviceInfo.name;
                if (!"com.android.vending".equals(packageName) || (name == null)) {
                    zzb.zzk("BillingClient", "The device doesn't have valid Play Store.");
                    reason = 40;
                }
                else {
                    final ComponentName componentName = new ComponentName(packageName, name);
                    final Intent intent2 = new Intent(intent);
                    intent2.setComponent(componentName);
                    intent2.putExtra("playBillingLibraryVersion", client.c);
                    // Flag 1 is Context.BIND_AUTO_CREATE. On a true return the method exits
                    // without calling the listener here; the listener was only given to the v1.s_2
                    // connection in j.
                    if (client.f.bindService(intent2, client.j, 1)) {
                        zzb.zzj("BillingClient", "Service was bonded successfully.");
                        return;
                    }
                    zzb.zzk("BillingClient", "Connection to Billing service is blocked.");
                    reason = 39;
                }
            }
        }
        else {
            reason = 41;
        }
        // Every failure path ends here. b goes back to 0, which neither the 1 nor the 3 check
        // rejects, so a later startConnection can try binding again; the listener gets v1.v_2.c.
        client.b = 0;
        zzb.zzj("BillingClient", "Billing service unavailable on device.");
        final v1.e_2 result = v1.v_2.c;
        client.C(v1.t_2.a(reason, 6, result));
        listener.onBillingSetupFinished(result);
    }
}
