package app.settings;

import app.options.Level;
import app.options.Mode;

abstract public class SettingsDefaults
{
	public static final Mode defaultMode = Mode.INSTANCE;
	/**
	 * Assigned in the static block, after BuildFlags has been initialized.
	 */
	public static final Level defaultLevel;

	static
	{
		// Reading the flags makes BuildFlags initialize here.
		int flags = BuildFlags.FLAGS;
		defaultLevel = Level.INSTANCE;
	}
}
