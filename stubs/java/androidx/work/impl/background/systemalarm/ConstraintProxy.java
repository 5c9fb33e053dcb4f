// Stands in for androidx.work's ConstraintProxy receivers: the callers only use their classes to
// name the components whose enabled state they switch.
package androidx.work.impl.background.systemalarm;

/**
 * Not a BroadcastReceiver here, unlike androidx.work's ConstraintProxy.
 */
public abstract class ConstraintProxy
{
	public static class BatteryNotLowProxy extends ConstraintProxy
	{
	}

	public static class BatteryChargingProxy extends ConstraintProxy
	{
	}

	public static class StorageNotLowProxy extends ConstraintProxy
	{
	}

	public static class NetworkStateProxy extends ConstraintProxy
	{
	}
}
