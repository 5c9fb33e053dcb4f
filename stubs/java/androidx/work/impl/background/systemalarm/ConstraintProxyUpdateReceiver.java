// Stands in for androidx.work's ConstraintProxyUpdateReceiver as its callers see it: only the
// static tag field a (an int in the obfuscated build) is read.
package androidx.work.impl.background.systemalarm;

public final class ConstraintProxyUpdateReceiver
{
	public static int a = "ConstrntProxyUpdtRecvr".hashCode();
}
