// Stands in for WorkManager's WorkForegroundUpdater (obfuscated r1.r_2): its foreground processor b
// and its work spec store c.
package r1;

public final class r_2
{
    public interface WorkSpecDao
    {
        q1.p_2 i(String id);
    }

    public final p1.a_2 b;
    public final WorkSpecDao c;

    public r_2(p1.a_2 processor, WorkSpecDao specs)
    {
        this.b = processor;
        this.c = specs;
    }
}
