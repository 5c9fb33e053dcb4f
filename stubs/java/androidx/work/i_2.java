// Stands in for the obfuscated androidx.work ForegroundInfo (androidx.work.i_2); its callers only
// pass it along.
package androidx.work;

public final class i_2
{
}
