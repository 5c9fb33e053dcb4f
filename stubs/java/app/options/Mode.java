// Stands in for a library object singleton (renamed app.options.Mode).
package app.options;

public final class Mode
{
	public static final Mode INSTANCE = new Mode();

	private Mode()
	{
	}
}
