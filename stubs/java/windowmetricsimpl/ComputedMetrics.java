// Stands in for androidx.window's WindowMetrics: the window bounds and density computed for an activity.
package windowmetricsimpl;

import windowgeometry.Bounds;

public final class ComputedMetrics
{
	public final Bounds bounds;
	public final float density;

	public ComputedMetrics(Bounds bounds, float density)
	{
		this.bounds = bounds;
		this.density = density;
	}
}
