// Stands in for the obfuscated androidx.core ViewCompat (g0.i0_2): setOnApplyWindowInsetsListener
// handed on to the platform View listener.
package g0;

import android.view.View;

public final class i0_2
{
	public static void h(View view, final t_2 listener)
	{
		if (listener == null)
		{
			view.setOnApplyWindowInsetsListener(null);
			return;
		}
		view.setOnApplyWindowInsetsListener((v, insets) -> listener.d(new g1_2(insets)).a.insets);
	}
}
