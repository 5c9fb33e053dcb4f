// Stands in for androidx.window's default window-metrics settings (renamed windowmetrics.WindowMetricsDefaults).
package windowmetrics;

public final class WindowMetricsDefaults
{
	public static final WindowMetricsConfig config = new WindowMetricsConfig();
}
