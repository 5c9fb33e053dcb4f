package com.belrebex.framework;

/**
 * Immutable pair of an action and its flag to run it on the UI thread. It does no scheduling itself.
 */
public final class DeferredRunnable
{
	public final Runnable runnable;
	public final boolean onUiThread;

	public DeferredRunnable(boolean onUiThread, Runnable runnable)
	{
		this.runnable = runnable;
		this.onUiThread = onUiThread;
	}
}
