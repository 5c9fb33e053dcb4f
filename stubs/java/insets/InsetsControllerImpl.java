// Stands in for androidx.core's WindowInsetsControllerCompat.Impl (renamed insets.InsetsControllerImpl):
// the two calls the game makes to hide the system bars in immersive mode.
package insets;

public abstract class InsetsControllerImpl
{
	public abstract void hideSystemBars();

	public abstract void setImmersiveSwipeBehavior();
}
