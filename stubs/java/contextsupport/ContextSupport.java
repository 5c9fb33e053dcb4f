// Stands in for androidx.core's ContextCompat (renamed contextsupport.ContextSupport): hands on to the
// platform Context.
package contextsupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;

public final class ContextSupport
{
	public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags)
	{
		return context.registerReceiver(receiver, filter, flags);
	}

	public static int checkSelfPermission(Context context, String permission)
	{
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
