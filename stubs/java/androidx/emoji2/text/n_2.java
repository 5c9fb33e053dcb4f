// Stands in for the obfuscated androidx.core SoftwareKeyboardControllerCompat (placed in
// androidx.emoji2.text as n_2): holds the view whose window the insets controllers work on.
package androidx.emoji2.text;

import android.view.View;

public final class n_2
{
	public final View view;

	public n_2(View view)
	{
		this.view = view;
	}
}
