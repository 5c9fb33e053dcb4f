// Stands in for WorkManager's PackageManagerHelper (obfuscated r1.j_2): turns one of the app's
// components on or off.
package r1;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class j_2
{
    public static void setComponentEnabled(Context context, Class component, boolean enabled)
    {
        // Failures propagate to the caller here, while WorkManager's helper catches and logs them.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component.getName()),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
