/*
 * Runnable that does one of four jobs on a target chosen by mode: checking asset-pack downloads
 * for stalls, reconciling background pending purchases with a fresh query, finishing a license
 * check with a fixed response, or re-hiding the system bars. Mode 0 reposts the handler's
 * timeoutRunnable every 20 s and the default branch reposts itself every 2 s, so both act as
 * repeating watchdogs until their stop condition. SystemUiVisibilityWatcher posts the default
 * branch as mode 3.
 */
package com.belrebex.framework;

import android.os.Handler;
import android.view.View;

import androidx.core.view.WindowInsetsCompat;

import com.belrebex.framework.fragments.CommonDialogBase;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;

public final class DelayedTaskRunner implements Runnable {
	public final Object target;
	public final int mode;
	
	public DelayedTaskRunner(Object target, int mode) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public final void run() {
		switch (this.mode) {
			case 0:
				FeralAssetPacksHandler handler = (FeralAssetPacksHandler) this.target;
				DelayedTaskRunner timeout = handler.timeoutRunnable;
				Handler uiHandler = handler.handler;
				ArrayList loading = handler.loadingNames;
				ArrayList pendingPercentList = handler.pendingPercents;
				ArrayList pendingSizeList = handler.pendingSizes;
				ArrayList resources = handler.resourceNames;
				// The four per-resource lists are read at the resource's index in resourceNames,
				// so they must be at least as long, with non-null entries since they are unboxed.
				int resourceCount = resources.size();
				int resourceIdx = 0;
				while (true) {
					if (resourceIdx >= resourceCount) {
						// The timeout is rescheduled only after every resource passes;
						// removeCallbacks first keeps a single post pending.
						uiHandler.removeCallbacks(timeout);
						uiHandler.postDelayed(timeout, 20000L);
						break;
					}
					String resource = (String) resources.get(resourceIdx);
					resourceIdx++;
					int pendingIdx = resources.indexOf(resource);
					Long downloaded = (Long) handler.downloadedSizes.get(pendingIdx);
					long downloadedSize = downloaded;
					long pendingSize = (Long) pendingSizeList.get(pendingIdx);
					Integer percent = (Integer) handler.transferPercents.get(pendingIdx);
					int currentPercent = percent;
					int pendingPercent = (Integer) pendingPercentList.get(pendingIdx);
					// This run's values are saved as the next run's baseline, after being read for
					// the comparison below.
					pendingSizeList.set(pendingIdx, downloaded);
					pendingPercentList.set(pendingIdx, percent);
					// No progress since the previous check: the download is treated as failed
					if (!handler.isLoaded(resource) && handler.lastDownloaded == handler.totalDownloaded && handler.lastProgress == handler.overallProgress && loading.contains(resource) && pendingSize == downloadedSize && pendingPercent == currentPercent) {
						// A stall needs the resource to be unloaded yet in loadingNames, the
						// overall totals unchanged since the last run, and its own size and
						// percent unchanged, e.g. 1000 bytes at 40% both times. Any earlier
						// failure dialog is dismissed so only one shows.
						CommonDialogBase dialog = handler.downloadFailedDialog;
						if (dialog != null) {
							dialog.dismiss();
							handler.downloadFailedDialog = null;
						}

						handler.showDownloadFailedDialog(resource);
						// Leaving the loop here skips the repost, so checking stops once a failure
						// dialog is shown.
						break;
					}
				}

				// The overall totals are saved on both paths.
				handler.lastDownloaded = handler.totalDownloaded;
				handler.lastProgress = handler.overallProgress;
				break;

			case 1:
				FeralGoogleBillingServices billingServices = (FeralGoogleBillingServices) this.target;
				if (billingServices.mBillingClient != null) {
					billingServices.mBgPendingPurchasesList.size();
					PurchaseQueryResult query = billingServices.mBillingClient.queryPurchases();
					ArrayList purchases = query.purchases;
					// Runs only when query.result.a is 0; otherwise the pending list and its task
					// stay as they are.
					if (query.result.a == 0) {
						if (purchases != null && purchases.size() > 0) {
							// tempList starts as every pending purchase and ends holding those the
							// query did not return.
							ArrayList tempList = new ArrayList(billingServices.mBgPendingPurchasesList);
							int purchaseCount = purchases.size();
							int purchaseIdx = 0;
							while (purchaseIdx < purchaseCount) {
								Object purchaseObj = purchases.get(purchaseIdx);
								purchaseIdx++;
								FeralBillingClientAPI.Purchase purchase = (FeralBillingClientAPI.Purchase) purchaseObj;
								String purchaseToken = purchase.getPurchaseToken();
								Iterator pending = billingServices.mBgPendingPurchasesList.iterator();
								while (pending.hasNext()) {
									FeralBillingClientAPI.Purchase pendingPurchase = (FeralBillingClientAPI.Purchase) pending.next();
									if (pendingPurchase.getPurchaseToken().equals(purchaseToken)) {
										tempList.remove(pendingPurchase);
										// A match leaves the pending list only in state 1, with a
										// success notice; a match in another state stays pending
										// for the next poll.
										if (purchase.getPurchaseState() == 1) {
											billingServices.mBgPendingPurchasesList.remove(pendingPurchase);
											billingServices.showPurchaseNotification(billingServices.getPurchaseSkuID(purchase), true);
										}
									}
								}
							}

							// E.g. pending A and B, query returns A in state 1: A is reported as
							// success, B as failure, and the list ends empty. Returned purchases
							// with no pending match are ignored.
							if (!tempList.isEmpty()) {
								billingServices.mBgPendingPurchasesList.removeAll(tempList);
								int removedCount = tempList.size();
								int removedIdx = 0;
								while (removedIdx < removedCount) {
									Object removedObj = tempList.get(removedIdx);
									removedIdx++;
									billingServices.showPurchaseNotification(billingServices.getPurchaseSkuID((FeralBillingClientAPI.Purchase) removedObj), false);
								}
							}
						} else {
							// An empty query drops every pending purchase with a failure notice.
							for (Iterator pendingIter = billingServices.mBgPendingPurchasesList.iterator(); pendingIter.hasNext();) {
								FeralBillingClientAPI.Purchase pendingPurchase = (FeralBillingClientAPI.Purchase) pendingIter.next();
								billingServices.showPurchaseNotification(billingServices.getPurchaseSkuID(pendingPurchase), false);
							}

							billingServices.mBgPendingPurchasesList.clear();
						}

						if (billingServices.mBgPendingPurchasesList.isEmpty() && billingServices.mBgPendingPurchasesTask != null) {
							// cancel(false) lets a running poll finish but stops later ones.
							billingServices.mBgPendingPurchasesTask.cancel(false);
							billingServices.mBgPendingPurchasesTask = null;
						}
					}
				}

				break;

			case 2:
				((LicenseResponseRunnable) this.target).licenseChecker.getClass();
				FeralGameActivity.startupState(4874L, null);
				LicenseResponseRunnable responseRunnable = (LicenseResponseRunnable) this.target;
				FeralLicenseChecker licenseCheck = responseRunnable.licenseChecker;
				LicenseResponseHandler handlerref = responseRunnable.responseHandler;
				SecureRandom random = FeralLicenseChecker.random;
				// Applies a fixed response to the policy under the verifier's lock and reports the
				// decision. The check then ends, and the service is released once none is in progress.
				synchronized (licenseCheck) {
					licenseCheck.policy.processServerResponse(2584, null);
					if (licenseCheck.policy.allowAccess()) {
						handlerref.callback.allow(2584);
					} else {
						handlerref.callback.dontAllow(2584);
					}
				}

				responseRunnable = (LicenseResponseRunnable) this.target;
				FeralLicenseChecker.checkAccess(responseRunnable.licenseChecker, responseRunnable.responseHandler);
				break;

			default:
				SystemUiVisibilityWatcher watcher = (SystemUiVisibilityWatcher) this.target;
				// Keep hiding the system bars for as long as they are shown
				if ((watcher.visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
					WindowInsetsCompat insets = watcher.lastInsets;
					// The loop ends only when the hide-navigation flag is set and the stored
					// insets are absent or fail the check.
					if (insets == null || !insets.isVisible(519)) {
						return;
					}
				}

				// Otherwise reapply immersive mode and check again in 2 s; the early return above
				// is the only exit from this loop.
				FeralGameActivity.applyImmersiveMode(watcher.activity.getWindow());
				watcher.handler.postDelayed(this, 2000L);
				break;
		}
	}
}
