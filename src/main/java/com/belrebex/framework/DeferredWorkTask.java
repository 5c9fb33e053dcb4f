/*
 * Runs one of two deferred jobs chosen by mode, with its inputs held as Object fields and cast
 * differently per mode. In mode 0, owner is a FeralGoogleBillingServices, target a v1.e_2 result,
 * and data the string that is re-queried and removed from mPendingAcknowledgedList. Key is the
 * string handed to the completion callback, and extra a FeralBillingClientAPI.Purchase. In other
 * modes, owner is an r1.r_2, target an s1.j_2 that the task completes, key a work UUID, data an
 * androidx.work.i_2 and extra a Context.
 */
package com.belrebex.framework;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.UUID;

import p1.b_2;

// Mode 0 handles a purchase acknowledgement result; any other mode updates foreground work.
public final class DeferredWorkTask implements Runnable
{
    /**
     * The casts in run assume the field types that go with this mode and throw ClassCastException
     * when they don't match.
     */
    public final int mode;
    public final Object owner;
    public final Object target;
    public final Object key;
    public final Object data;
    public final Object extra;

    public DeferredWorkTask(final Object owner, final Object target, final Object key, final Object data, final Object extra, final int mode) {
        super();
        this.mode = mode;
        this.owner = owner;
        this.target = target;
        this.key = key;
        this.data = data;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            default: {
                try {
                    // When target.value is already an s1.a_2 the foreground step is skipped and target
                    // is completed with null straight away.
                    if (!(((s1.j_2)this.target).value instanceof s1.a_2)) {
                        // The UUID's string form serves as the work spec id for both the DAO
                        // lookup and startForeground.
                        final String string = ((UUID)this.key).toString();
                        final q1.p_2 workSpec = ((r1.r_2)this.owner).workSpecDao.getWorkSpec(string);
                        // This exception is caught below and handed to target.setException, as is any failure
                        // from the processor or startService.
                        if (workSpec == null || androidx.concurrent.futures.a_2.isFinished(workSpec.b)) {
                            throw new IllegalStateException("Calls to setForegroundAsync() must complete before a ListenableWorker signals completion of work by returning an instance of Result.");
                        }
                        // startForeground runs before the notify intent is sent, and target is
                        // completed with null only after both steps return.
                        final p1.a_2 processor = ((r1.r_2)this.owner).foregroundProcessor;
                        final androidx.work.i_2 info = (androidx.work.i_2)this.data;
                        ((i1.e_2)processor).startForeground(string, info);
                        final Intent intent = b_2.createNotifyIntent((Context)this.extra, z3.d_2.k(workSpec), (androidx.work.i_2)this.data);
                        ((Context)this.extra).startService(intent);
                    }
                    ((s1.j_2)this.target).set(null);
                }
                catch (Throwable th) {
                    ((s1.j_2)this.target).setException(th);
                }
                break;
            }
            case 0: {
                // Only response code 0 can lead to a callback value of 0; any other code skips the
                // query and reports 8.
                final int responseCode = ((v1.e_2)this.target).a;
                final FeralGoogleBillingServices services = (FeralGoogleBillingServices)this.owner;
                final String str = (String)this.data;
                int triggerValue = 8;
                if (responseCode == 0) {
                    ((FeralBillingClientAPI.Purchase)this.extra).getOrderId();
                    final FeralBillingClientAPI.Purchase queryPurchaseItem = services.queryPurchaseItem(str);
                    boolean b;
                    // Worked case: a purchase found in state 1 and acknowledged sets b and is
                    // processed as a one-item list with false as the third argument, and
                    // triggerValue becomes 0. A missing purchase, another state, or one not yet
                    // acknowledged leaves 8.
                    if (queryPurchaseItem != null && queryPurchaseItem.getPurchaseState() == 1 && queryPurchaseItem.isAcknowledged()) {
                        b = true;
                    }
                    else {
                        b = false;
                    }
                    if (b) {
                        services.processPurchaseItems((v1.e_2)this.target, Collections.singletonList(queryPurchaseItem), false);
                    }
                    else if (queryPurchaseItem != null) {
                        services.getPurchaseSkuID(queryPurchaseItem);
                        queryPurchaseItem.getPurchaseState();
                        queryPurchaseItem.isAcknowledged();
                    }
                    if (b) {
                        triggerValue = 0;
                    }
                }
                // The pending acknowledgement for data is removed whatever the outcome, before the
                // callback runs; the callback is given key, not data.
                services.mPendingAcknowledgedList.remove(str);
                services.triggerPurchaseCompletedCallback(triggerValue, (String)this.key);
                break;
            }
        }
    }
}
