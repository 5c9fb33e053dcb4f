// Stands in for WorkManager's WorkForegroundUpdater (obfuscated r1.r_2): its foreground processor
// and its work spec store.
package r1;

public final class r_2
{
    public interface WorkSpecDao
    {
        q1.p_2 getWorkSpec(String id);
    }

    public final p1.a_2 foregroundProcessor;
    public final WorkSpecDao workSpecDao;

    public r_2(p1.a_2 processor, WorkSpecDao specs)
    {
        this.foregroundProcessor = processor;
        this.workSpecDao = specs;
    }
}
