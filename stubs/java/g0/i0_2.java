// Stands in for the obfuscated androidx.core ViewCompat (g0.i0_2): setOnApplyWindowInsetsListener
// handed on to the platform View listener, the insets wrapped in androidx.core's WindowInsetsCompat
// (without the root view's insets, which only matter before API 30). The served ViewCompat needs
// androidx.core's resource ids, which this build does not compile.
package g0;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class i0_2
{
	public static void h(View view, final OnApplyWindowInsetsListener listener)
	{
		if (listener == null)
		{
			view.setOnApplyWindowInsetsListener(null);
			return;
		}
		view.setOnApplyWindowInsetsListener((v, insets) -> listener.onApplyWindowInsets(v, WindowInsetsCompat.toWindowInsetsCompat(insets)).toWindowInsets());
	}
}
