// Stands in for androidx.core's NotificationCompat.BigTextStyle (renamed appsupport.BigTextStyle).
package appsupport;

public final class BigTextStyle
{
	public CharSequence bigText;
}
