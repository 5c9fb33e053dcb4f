// Stands in for a library class with static build flags (renamed app.settings.BuildFlags); its
// caller reads FLAGS only to have the class set up.
package app.settings;

public final class BuildFlags
{
	public static int FLAGS;
}
