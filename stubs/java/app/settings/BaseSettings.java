// Stands in for kotlinx.coroutines' CoroutineExceptionHandler.Key (renamed app.settings.BaseSettings):
// the one key under which exception handlers stand in a context.
package app.settings;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class BaseSettings implements CoroutineContext.Key<CoroutineExceptionHandler>
{
	public static final BaseSettings KEY = new BaseSettings();

	private BaseSettings()
	{
	}
}
