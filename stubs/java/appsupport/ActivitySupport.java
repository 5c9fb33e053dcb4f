// Stands in for androidx.core's ActivityCompat (renamed appsupport.ActivitySupport): hands on to the
// platform Activity.
package appsupport;

import android.app.Activity;

public final class ActivitySupport
{
	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission)
	{
		return activity.shouldShowRequestPermissionRationale(permission);
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode)
	{
		activity.requestPermissions(permissions, requestCode);
	}
}
