// Stands in for androidx.core's WindowInsetsControllerCompat.Impl35: from API 35 the same platform
// controller calls as Impl30.
package insetsimpl;

import android.view.Window;

import androidx.emoji2.text.n_2;

public class InsetsControllerImpl35 extends InsetsControllerImpl30
{
	public InsetsControllerImpl35(Window window, n_2 keyboardController)
	{
		super(window, keyboardController);
	}
}
