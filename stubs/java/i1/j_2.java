// Stands in for WorkManager's start/stop token (obfuscated i1.j_2): the work id.
package i1;

public final class j_2
{
    public final String workId;

    public j_2(String workId)
    {
        this.workId = workId;
    }
}
