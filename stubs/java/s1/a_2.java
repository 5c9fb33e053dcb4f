// Stands in for WorkManager's future failure/cancellation holder (obfuscated s1.a_2): the cause.
package s1;

public final class a_2
{
    public final Throwable cause;

    public a_2(Throwable cause)
    {
        this.cause = cause;
    }
}
