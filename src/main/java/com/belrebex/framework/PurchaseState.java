/*
 * Runnable that dispatches on mTaskType over three untyped state slots, whose meaning depends on
 * the type. Type 0 handles a purchase update for FeralGoogleBillingServices under its purchase
 * mutex. Type 1 calls a callable and posts the result through a Handler. Type 2 switches
 * WorkManager constraint proxy components from intent extras and finishes a broadcast result. Type
 * 3 starts work on a processor. All other types report a fixed billing result to a client and a
 * listener.
 */
package com.belrebex.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.work.impl.background.systemalarm.ConstraintProxyUpdateReceiver;

import com.android.billingclient.api.Purchase;
import com.belrebex.railroads_android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import v1.b_2;

public final class PurchaseState implements Runnable {

  /**
   * Sets type 1 only; the public slots start null and must be filled before run, since type 1
   * posts through mStateItem2 as a Handler.
   */
  public PurchaseState() {
    mTaskType = 1;
  }

  /**
   * Each Purchase is wrapped for the billing services; a null list stays null. Any exception
   * during wrapping is swallowed, leaving the purchases wrapped so far.
   */
  public PurchaseState(
      FeralGoogleBillingServices gbs, v1.e_2 billingResult, List<Purchase> purchaseList) {
    mTaskType = 0;
    mStateItem2 = gbs;
    mStateItem1 = billingResult;
    this.mStateItem3 =
        (purchaseList != null) ? new ArrayList<FeralBillingClientAPI.Purchase>() : null;
    try {
      if (this.mStateItem3 != null) {
        for (Purchase purchase : purchaseList) {
          ((ArrayList<FeralBillingClientAPI.Purchase>) this.mStateItem3).add(new FeralBillingClientAPI.Purchase(purchase));
        }
      }
    } catch (Exception ex) {
    }
  }

  @Override
  public void run() {
    int taskType = mTaskType;

    switch (taskType) {
      case 0:
        {
          // The whole update holds mPurchaseUpdateMutex, so the current SKU, timer and request are
          // read and changed together with respect to other holders.
          synchronized (((FeralGoogleBillingServices) mStateItem2).mPurchaseUpdateMutex) {
            v1.e_2 result = (v1.e_2) mStateItem1;
            int responseCode = result.a;

            FeralGoogleBillingServices gbs = (FeralGoogleBillingServices) mStateItem2;

            // Set once the current purchase request has been dealt with
            boolean purchaseFinished = false;

            ((FeralGoogleBillingServices) mStateItem2)
                .getBillingResultDebugMsg((v1.e_2) mStateItem1);
            // On code 0, all purchases go to processPurchaseItems first, and then only the current
            // SKU's purchase is inspected.
            if (responseCode == 0) {
              ((FeralGoogleBillingServices) mStateItem2)
                  .processPurchaseItems(
                      (v1.e_2) mStateItem1,
                      (ArrayList<FeralBillingClientAPI.Purchase>) mStateItem3,
                      false);
              // The loop stops at the first purchase whose SKU equals mCurrentPurchaseSKU,
              // whatever its state; purchases of other SKUs are skipped.
              if (((ArrayList<FeralBillingClientAPI.Purchase>) mStateItem3) != null
                  && ((FeralGoogleBillingServices) mStateItem2).mCurrentPurchaseSKU != null) {
                // Check payment status of the first purchase of the expected sku
                for (FeralBillingClientAPI.Purchase purchase : (ArrayList<FeralBillingClientAPI.Purchase>) mStateItem3) {
                  // skip it if it's not the expected sku
                  if (!((FeralGoogleBillingServices) mStateItem2)
                      .mCurrentPurchaseSKU
                      .equals(((FeralGoogleBillingServices) mStateItem2).getPurchaseSkuID(purchase))) {
                    continue;
                  }

                  // State 1 finishes the request, but the success callback fires only when the
                  // purchase is already acknowledged. State 2 keeps the request open. Any other
                  // state does neither.
                  if (purchase.getPurchaseState()
                      == 1) {
                    // The purchase has been completed, check if this has been ack'ed before
                    if (purchase.isAcknowledged()) {
                      // Acknowledged previously, return as success
                      gbs.triggerPurchaseCompletedCallback(
                          0,
                          ((FeralGoogleBillingServices) mStateItem2).mCurrentPurchaseSKU);
                    }
                    purchaseFinished = true;
                  } else if (purchase.getPurchaseState()
                      == 2) {
                    // The same token feeds both the progress bar's type 5 callback and the poller.
                    // The poller first runs after 1000 ms and then every 1000 ms, replacing any
                    // earlier timer.
                    final String purchaseToken = purchase.getPurchaseToken();
                    ((FeralGoogleBillingServices) mStateItem2).hideProgressBar();
                    ((FeralGoogleBillingServices) mStateItem2)
                        .showProgressBar(
                            R.string.RemoteResources_IAPProcessingPendingBody,
                            new FeralCallbackAdapter(
                                5,
                                this,
                                purchaseToken));
                    // Check this purchase again soon.
                    if (((FeralGoogleBillingServices) mStateItem2).mCurrentPurchaseTimer != null) {
                      ((FeralGoogleBillingServices) mStateItem2).mCurrentPurchaseTimer.cancel();
                    }
                    ((FeralGoogleBillingServices) mStateItem2).mCurrentPurchaseTimer = new Timer();
                    ((FeralGoogleBillingServices) mStateItem2)
                        .mCurrentPurchaseTimer.schedule(
                            new PurchasePoller(this, purchaseToken), 1000L, 1000L);
                  }
                  break;
                }
              }
            } else {
              // Code 6 with no current request only brings the activity back with CLEAR_TOP; no
              // callback fires and the purchase stays unfinished.
              if (responseCode == 6
                  && ((FeralGoogleBillingServices) mStateItem2).mCurrentPurchaseRequest == null) {
                // Bring the activity back to the front
                Intent intent =
                    new Intent(
                        (((FeralGoogleBillingServices) mStateItem2).mActivity),
                        ((FeralGoogleBillingServices) mStateItem2).mActivity.getClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ((FeralGoogleBillingServices) mStateItem2)
                    .mActivity.startActivityIfNeeded(intent, 0);
              } else {
                // Any other failure is mapped to a result id and reported for the current SKU;
                // with no current SKU, nothing is reported and nothing is cleaned up.
                int resultId = ((FeralGoogleBillingServices) mStateItem2).getResultFromBillingResponse(responseCode);
                if (((FeralGoogleBillingServices) mStateItem2).mCurrentPurchaseSKU != null) {
                  String lSKU = ((FeralGoogleBillingServices) mStateItem2).mCurrentPurchaseSKU;
                  gbs.triggerPurchaseCompletedCallback(resultId, ((FeralGoogleBillingServices) mStateItem2).mCurrentPurchaseSKU);
                  ((FeralGoogleBillingServices) mStateItem2).mCurrentPurchaseSKU = null;
                  purchaseFinished = true;
                }
              }
            }

            // Cleanup cancels the timer, removes the request under KEY_PURCHASE and clears the
            // SKU. Only after that does it start the next queued request, so that request begins
            // with cleared state.
            if (purchaseFinished) {
              if (((FeralGoogleBillingServices) mStateItem2).mCurrentPurchaseTimer != null) {
                ((FeralGoogleBillingServices) mStateItem2).mCurrentPurchaseTimer.cancel();
                ((FeralGoogleBillingServices) mStateItem2).mCurrentPurchaseTimer = null;
              }

              if (((FeralGoogleBillingServices) mStateItem2).mCurrentPurchaseRequest != null) {
                ((FeralGoogleBillingServices) mStateItem2)
                    .removePendingRequest(
                        FeralGoogleBillingServices.KEY_PURCHASE,
                        ((FeralGoogleBillingServices) mStateItem2).mCurrentPurchaseRequest);
                ((FeralGoogleBillingServices) mStateItem2).mCurrentPurchaseRequest = null;
              }

              ((FeralGoogleBillingServices) mStateItem2).mCurrentPurchaseSKU = null;

              ((FeralGoogleBillingServices) mStateItem2).executePendingRequest();
            }
          }
        }
        break;
      // Slot 1 holds the callable, slot 3 the consumer and slot 2 the Handler; a throwing call is
      // swallowed and still posts.
      case 1:
        {
          // a failing call still posts a null result
          Object result = null;
          try {
            result = ((d0.d_2) mStateItem1).call();
                    } catch( Exception aException )
                {}
          d0.e_2 consumer = (d0.e_2) mStateItem3;
          ((Handler)mStateItem2).post( new androidx.work.z_2(consumer, 3, result, false) );
        }
        break;
      // Slot 2 holds the PendingResult, slot 3 the Context and slot 1 the Intent. A missing extra
      // counts as false and disables that proxy component.
      case 2:
        {
          BroadcastReceiver.PendingResult pendingResult =
                  ((BroadcastReceiver.PendingResult) mStateItem2);
          Context aContext = (Context) mStateItem3;
          Intent aIntent = (Intent) mStateItem1;
          // The finally block finishes the pending broadcast result even when a component update
          // throws.
          try {
            boolean batteryNotLowProxyEnabled =
                    aIntent.getBooleanExtra("KEY_BATTERY_NOT_LOW_PROXY_ENABLED", false);
            boolean batteryChargingProxyEnabled =
                    aIntent.getBooleanExtra("KEY_BATTERY_CHARGING_PROXY_ENABLED", false);
            boolean storageNotLowProxyEnabled =
                    aIntent.getBooleanExtra("KEY_STORAGE_NOT_LOW_PROXY_ENABLED", false);
            boolean networkStateProxyEnabled =
                    aIntent.getBooleanExtra("KEY_NETWORK_STATE_PROXY_ENABLED", false);

            androidx.work.r_2 r2 =
                androidx.work.r_2.get();
            int tag = ConstraintProxyUpdateReceiver.a;
            r1.j_2.setComponentEnabled(aContext, androidx.work.impl.background.systemalarm.ConstraintProxy.BatteryNotLowProxy.class, (batteryNotLowProxyEnabled));
            r1.j_2.setComponentEnabled(aContext, androidx.work.impl.background.systemalarm.ConstraintProxy.BatteryChargingProxy.class, (batteryChargingProxyEnabled));
            r1.j_2.setComponentEnabled(aContext, androidx.work.impl.background.systemalarm.ConstraintProxy.StorageNotLowProxy.class, (storageNotLowProxyEnabled));
            r1.j_2.setComponentEnabled(aContext, androidx.work.impl.background.systemalarm.ConstraintProxy.NetworkStateProxy.class, (networkStateProxyEnabled));
          } finally {
            pendingResult.finish();
          }
        }
        break;
      // Slot 1 holds the processor, slot 3 the request and slot 2 the lifecycle owner, matching
      // the three-argument constructor.
      case 3:
        {
          ((i1.e_2) mStateItem1).startWork((i1.j_2) mStateItem3, (androidx.lifecycle.s0_2) mStateItem2);
        }
        break;
      // Slot 1 holds the client, slot 3 the listener and slot 2 the params; the same fixed result
      // v1.v_2.k goes first to the client, then to the listener.
      default:
        {
          b_2 client = (b_2) mStateItem1;
          a2.b_2 listener = (a2.b_2) mStateItem3;
          d2.a_2 params = (d2.a_2) mStateItem2;
          final v1.e_2 billingResult = v1.v_2.k;
          client.C(v1.t_2.a(24, 4, billingResult));
          listener.a(billingResult, params.b);
        }
        break;
    }
  }

  /**
   * The argument order is stateItem1, type, stateItem3, stateItem2, which differs from the slot
   * numbering; check which object lands in which slot.
   */
  public PurchaseState(Object stateItem1, int taskType, Object stateItem3, Object stateItem2) {
    mTaskType = taskType;
    mStateItem1 = stateItem1;
    mStateItem3 = stateItem3;
    mStateItem2 = stateItem2;
  }

  public PurchaseState(final i1.e_2 processor, i1.j_2 aRequest, androidx.lifecycle.s0_2 aLifeCycleOwner) {
    mTaskType = 3;

    this.mStateItem1 = processor;
    this.mStateItem3 = aRequest;
    this.mStateItem2 = aLifeCycleOwner;
  }

  public Object mStateItem2;
  public Object mStateItem1;
  public Object mStateItem3;
  public final int mTaskType;
}
