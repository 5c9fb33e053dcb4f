// Stands in for WorkManager's SystemForegroundDispatcher (obfuscated p1.b_2): the intent that tells
// the foreground service to show the work's notification.
package p1;

import android.content.Context;
import android.content.Intent;

public final class b_2
{
    public static Intent createNotifyIntent(Context context, Object workId, androidx.work.i_2 info)
    {
        // info is ignored: no notification extras and no service class are set, both of which
        // WorkManager's intent carries.
        return new Intent("ACTION_NOTIFY").setPackage(context.getPackageName()).putExtra("KEY_WORKSPEC_ID", String.valueOf(workId));
    }
}
