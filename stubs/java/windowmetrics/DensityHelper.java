// Stands in for androidx.window's DensityCompatHelper: the display density of a context.
package windowmetrics;

import android.content.Context;

public final class DensityHelper
{
	public float density(Context context)
	{
		return context.getResources().getDisplayMetrics().density;
	}
}
