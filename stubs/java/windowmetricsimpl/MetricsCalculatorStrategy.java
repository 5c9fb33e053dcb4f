// Stands in for androidx.window's WindowMetricsCalculator per API level (renamed
// windowmetricsimpl.MetricsCalculatorStrategy): from API 30 the platform's current window metrics,
// before that the default display's size.
package windowmetricsimpl;

import android.app.Activity;
import android.graphics.Rect;

import windowgeometry.Bounds;
import windowmetrics.DensityHelper;

public enum MetricsCalculatorStrategy
{
	API_34,
	API_30,
	LEGACY;

	public ComputedMetrics computeCurrentWindowMetrics(Activity activity, DensityHelper densityHelper)
	{
		Rect rect;
		if (this == LEGACY)
		{
			rect = new Rect();
			activity.getWindowManager().getDefaultDisplay().getRectSize(rect);
		}
		else
		{
			rect = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
		}
		return new ComputedMetrics(new Bounds(rect), densityHelper.density(activity));
	}
}
