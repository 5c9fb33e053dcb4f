// Stands in for the obfuscated androidx.core WindowInsetsCompat (g0.g1_2): wraps the platform
// WindowInsets; field a is its implementation, whose n(typeMask) asks whether those bars show.
package g0;

import android.view.WindowInsets;

public final class g1_2
{
	public final Impl a;

	public g1_2(WindowInsets insets)
	{
		a = new Impl(insets);
	}

	public static final class Impl
	{
		public final WindowInsets insets;

		public Impl(WindowInsets insets)
		{
			this.insets = insets;
		}

		// Compat type masks use the platform's bit values (status 1, navigation 2, caption 4,
		// system overlays 512), so the mask is handed on unchanged.
		public boolean n(int typeMask)
		{
			return insets.isVisible(typeMask);
		}
	}
}
