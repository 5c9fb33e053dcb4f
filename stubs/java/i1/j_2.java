// Stands in for WorkManager's start/stop token (obfuscated i1.j_2): a = the work id.
package i1;

public final class j_2
{
    public final String a;

    public j_2(String workId)
    {
        this.a = workId;
    }
}
