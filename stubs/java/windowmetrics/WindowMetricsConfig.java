// Stands in for androidx.window's window-metrics settings object (renamed windowmetrics.WindowMetricsConfig).
package windowmetrics;

public final class WindowMetricsConfig
{
	public final DensityHelper densityHelper = new DensityHelper();
}
