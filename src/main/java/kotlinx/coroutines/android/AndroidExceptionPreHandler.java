/*
 * A coroutine context element stored under BaseSettings.KEY that also declares itself a
 * CoroutineExceptionHandler. Its constructor stores a reference to itself in _preHandler.
 */
package kotlinx.coroutines.android;

import app.settings.BaseSettings;
import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlinx.coroutines.CoroutineExceptionHandler;

public final class AndroidExceptionPreHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler
{
	public AndroidExceptionPreHandler()
	{
		super(BaseSettings.KEY);
		_preHandler = this;
	}
	
	
	/**
	 * Volatile, so the reference written in the constructor is visible to other threads.
	 */
	private volatile Object _preHandler;
}
