// Stands in for the obfuscated helper that tells whether a WorkInfo state is final (succeeded,
// failed or cancelled; see q1.p_2 for the ordinals).
package androidx.concurrent.futures;

public final class a_2
{
    public static boolean isFinished(int state)
    {
        return state == 2 || state == 3 || state == 5;
    }
}
