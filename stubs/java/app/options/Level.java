// Stands in for a library object singleton (renamed app.options.Level).
package app.options;

public final class Level
{
	public static final Level INSTANCE = new Level();

	private Level()
	{
	}
}
