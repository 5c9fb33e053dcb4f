// Stands in for kotlinx.coroutines' CoroutineExceptionHandler.Key (renamed app.settings.BaseSettings):
// the one key under which exception handlers stand in a context.
package app.settings;

public final class BaseSettings
{
	public static final BaseSettings KEY = new BaseSettings();

	private BaseSettings()
	{
	}
}
