// Stands in for androidx.core's NotificationCompat.Builder (renamed appsupport.NotificationBuilder):
// the fields its caller sets, handed on to the platform Notification.Builder by build().
package appsupport;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.graphics.drawable.IconCompat;

public final class NotificationBuilder
{
	private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

	public final Context context;
	public final String channelId;
	public final Notification notification = new Notification();
	public IconCompat largeIcon;
	public CharSequence contentTitle;
	public CharSequence contentText;
	public PendingIntent contentIntent;
	public int priority;
	public BigTextStyle style;

	public NotificationBuilder(Context context, String channelId)
	{
		this.context = context;
		this.channelId = channelId;
	}

	public static CharSequence limitCharSequenceLength(CharSequence text)
	{
		if (text != null && text.length() > MAX_CHARSEQUENCE_LENGTH)
		{
			return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
		}
		return text;
	}

	/**
	 * Returns void, whereas NotificationCompat.Builder.setStyle returns the builder and binds the
	 * style to it.
	 */
	public void setStyle(BigTextStyle style)
	{
		this.style = style;
	}

	public void setAutoCancel(boolean autoCancel)
	{
		if (autoCancel)
		{
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}
		else
		{
			notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
		}
	}

	@SuppressWarnings("deprecation")
	public Notification build()
	{
		// Only icon and the auto-cancel flag are taken from notification, whereas
		// NotificationCompat's build copies its other fields too.
		Notification.Builder builder = new Notification.Builder(context, channelId)
			.setSmallIcon(notification.icon)
			.setContentTitle(contentTitle)
			.setContentText(contentText)
			.setContentIntent(contentIntent)
			.setPriority(priority)
			.setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		if (largeIcon != null)
		{
			builder.setLargeIcon(largeIcon.toIcon(context));
		}
		if (style != null)
		{
			builder.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
		}
		return builder.build();
	}
}
