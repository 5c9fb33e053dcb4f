// Stands in for androidx.core's WindowInsetsControllerCompat.Impl30: hands on to the window's
// platform WindowInsetsController.
package insetsimpl;

import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.emoji2.text.n_2;

import insets.InsetsControllerImpl;

public class InsetsControllerImpl30 extends InsetsControllerImpl
{
	public final Window window;
	public final n_2 keyboardController;

	public InsetsControllerImpl30(Window window, n_2 keyboardController)
	{
		this.window = window;
		this.keyboardController = keyboardController;
	}

	@Override
	public void hideSystemBars()
	{
		window.getInsetsController().hide(WindowInsets.Type.systemBars());
	}

	@Override
	public void setImmersiveSwipeBehavior()
	{
		window.getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
	}
}
