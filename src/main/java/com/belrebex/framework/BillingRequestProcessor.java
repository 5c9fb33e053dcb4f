/*
 * Works through the pending billing requests of a FeralGoogleBillingServices, holding that
 * object's read lock for the whole run. A run first resolves the signed-in account id, then either
 * starts sign-in, processes the queue, or asks for a billing client connection. Requests are taken
 * key by key, always from mPendingRequests.firstKey(), and within a key from the head of its list.
 * A request that is still pending halts the whole run, and a run that finds mIsExecutingRequests
 * already set does nothing.
 */
package com.belrebex.framework;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.LinkedList;

public final class BillingRequestProcessor implements Runnable
{
    public final FeralGoogleBillingServices billingServices;

    public BillingRequestProcessor(final FeralGoogleBillingServices billingServices) {
        this.billingServices = billingServices;
    }

    @Override
    public final void run() {
        this.billingServices.mTasksMutex.readLock().lock();
        try {
            if (!this.billingServices.mIsExecutingRequests && !this.billingServices.mPendingRequests.isEmpty()) {
                this.billingServices.mIsExecutingRequests = true;
                String accountId = null;
                if (this.billingServices.mGooglePlayServices.isConnected()) {
                    final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this.billingServices.mGooglePlayServices.gameActivity);
                    if (account == null) {
                        accountId = null;
                    }
                    else {
                        accountId = account.getId();
                    }
                }
                // With Play services not connected or no signed-in account, accountId stays null
                // and the run counts as waiting. When mIsPlayServicesOffline is also set, that
                // wait is ignored and the run falls through to the billing client checks without
                // an account.
                this.billingServices.mIsWaitingPlayServices = (accountId == null);
                if (accountId != null) {
                    // Only the MD5 hash of the account id, made by the activity's cipher, is
                    // stored and passed to the native side.
                    this.billingServices.mObfuscatedAccountID = this.billingServices.mActivity.getCipher().hashMD5(accountId.getBytes());
                    FeralGoogleBillingServices.nativeSetObfuscatedAccountID(this.billingServices.mObfuscatedAccountID);
                }
                if (this.billingServices.mIsWaitingPlayServices && !this.billingServices.mIsPlayServicesOffline) {
                    this.billingServices.mGooglePlayServices.signInHelper.signIn(false);
                }
                else if (this.billingServices.mBillingClient != null && this.billingServices.mBillingClient.client.x()) {
                    boolean stalled = false;
                    while (!this.billingServices.mPendingRequests.isEmpty() && !stalled) {
                        // Worked case for keys 1 → [A, B] and 2 → [C]: A returns true and is
                        // removed, then B returns false and is marked pending. The run stops with
                        // key 1 holding [B] and C untouched, and the next run stalls on B straight
                        // away.
                        final Integer key = this.billingServices.mPendingRequests.firstKey();
                        final LinkedList<ToggleCallable> list = this.billingServices.mPendingRequests.get(key);
                        if (list != null) {
                            while (!list.isEmpty() && !stalled) {
                                final ToggleCallable toggleCallable = list.getFirst();
                                // A request already marked pending stalls the run at once, leaving
                                // it and every later request in place. Otherwise computeValue
                                // decides: true removes the request and moves on, false marks it
                                // pending and stalls.
                                if (!toggleCallable.pending) {
                                    boolean pending;
                                    try {
                                        final boolean done = toggleCallable.computeValue();
                                        pending = !done;
                                        toggleCallable.pending = pending;
                                        if (done) {
                                            list.removeFirst();
                                        }
                                    }
                                    catch (Exception ex) {
                                        // stalled is always false inside this loop, so a request
                                        // that throws is dropped and processing goes on with the
                                        // next one.
                                        pending = stalled;
                                        list.removeFirst();
                                        ex.printStackTrace();
                                    }
                                    stalled = pending;
                                }
                                else {
                                    stalled = true;
                                }
                            }
                        }
                        // A key is removed only when its list was worked through without stalling,
                        // which includes a key mapped to null.
                        if (!stalled) {
                            // Upgrade to the write lock to drop the finished queue, then go back to reading
                            this.billingServices.mTasksMutex.readLock().unlock();
                            this.billingServices.mTasksMutex.writeLock().lock();
                            this.billingServices.mPendingRequests.remove(key);
                            // The read lock is taken back before the write lock is released, so
                            // this thread still holds a read lock for the rest of the loop and for
                            // the unlock in finally.
                            this.billingServices.mTasksMutex.readLock().lock();
                            this.billingServices.mTasksMutex.writeLock().unlock();
                        }
                    }
                }
                else {
                    this.billingServices.connectBillingClient();
                }
                this.billingServices.mIsExecutingRequests = false;
            }
        }
        finally {
            this.billingServices.mTasksMutex.readLock().unlock();
        }
    }
}
