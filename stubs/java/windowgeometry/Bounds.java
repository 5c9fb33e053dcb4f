// Stands in for androidx.window's Bounds (renamed windowgeometry.Bounds): a window rectangle.
package windowgeometry;

import android.graphics.Rect;

public final class Bounds
{
	public final int left;
	public final int top;
	public final int right;
	public final int bottom;

	public Bounds(Rect rect)
	{
		left = rect.left;
		top = rect.top;
		right = rect.right;
		bottom = rect.bottom;
	}
}
