// Stands in for WorkManager's WorkSpec (obfuscated q1.p_2): the work's id and its state b, as
// WorkInfo.State ordinals (0 enqueued, 1 running, 2 succeeded, 3 failed, 4 blocked, 5 cancelled).
package q1;

public final class p_2
{
    public final String a;
    public int b;

    public p_2(String id, int state)
    {
        this.a = id;
        this.b = state;
    }
}
