// Stands in for the obfuscated androidx.work Logger (androidx.work.r_2): get() returns the one logger.
package androidx.work;

public class r_2
{
	private static final r_2 INSTANCE = new r_2();

	public static r_2 get()
	{
		return INSTANCE;
	}
}
