package com.belrebex.framework;

/**
 * Immutable pair of an action and its repeat flag. It does no scheduling itself.
 */
public final class DeferredRunnable
{
	public final Runnable action;
	public final boolean repeat;

	public DeferredRunnable(boolean repeat, Runnable runnable)
	{
		this.action = runnable;
		this.repeat = repeat;
	}
}
