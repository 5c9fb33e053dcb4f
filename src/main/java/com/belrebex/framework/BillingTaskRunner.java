/*
 * Runs one FeralGoogleBillingServices operation chosen by mode: 0 hides the progress bar, 1
 * disconnects, and any other value connects the billing client.
 */
package com.belrebex.framework;

public final class BillingTaskRunner implements Runnable {
	public final int mode;
	public final FeralGoogleBillingServices services;

	public BillingTaskRunner(FeralGoogleBillingServices services, int mode) {
		this.mode = mode;
		this.services = services;
	}

	@Override
	public final void run() {
		switch (this.mode) {
			case 0:
				FeralGoogleBillingServices.invokeHideProgressBar(this.services);
				break;

			case 1:
				FeralGoogleBillingServices.invokeDisconnect(this.services);
				break;

			default:
				FeralGoogleBillingServices.invokeConnectBillingClient(this.services);
				break;
		}
	}
}
