// Stands in for androidx.core's NotificationManagerCompat (renamed appsupport.NotificationManagerHelper):
// hands on to the platform NotificationManager.
package appsupport;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationManagerHelper
{
	public final NotificationManager manager;

	public NotificationManagerHelper(Context context)
	{
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void notify(int id, Notification notification)
	{
		manager.notify(id, notification);
	}
}
