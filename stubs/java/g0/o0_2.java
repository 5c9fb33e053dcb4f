// Stands in for the obfuscated androidx.core ViewCompat field holder (g0.o0_2): its static field is
// read by the caller only to force class set-up; nothing uses the value.
package g0;

import java.lang.reflect.Field;

public final class o0_2
{
	public static Field a;
}
