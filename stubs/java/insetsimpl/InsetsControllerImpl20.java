// Stands in for androidx.core's WindowInsetsControllerCompat.Impl20 (before API 30): the system UI
// visibility flags of the decor view.
package insetsimpl;

import android.view.View;
import android.view.Window;

import androidx.emoji2.text.n_2;

import insets.InsetsControllerImpl;

public class InsetsControllerImpl20 extends InsetsControllerImpl
{
	public final Window window;
	public final n_2 keyboardController;

	public InsetsControllerImpl20(Window window, n_2 keyboardController)
	{
		this.window = window;
		this.keyboardController = keyboardController;
	}

	@Override
	public void hideSystemBars()
	{
		View decor = window.getDecorView();
		decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	@Override
	public void setImmersiveSwipeBehavior()
	{
		View decor = window.getDecorView();
		decor.setSystemUiVisibility((decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_IMMERSIVE) | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}
}
