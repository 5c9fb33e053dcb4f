// Stands in for WorkManager's Processor (obfuscated i1.e_2): it keeps the ids of the work it has
// started; startWork() starts the token's work, false when that work is already running.
package i1;

import java.util.HashSet;
import java.util.Set;

public class e_2 implements p1.a_2
{
    private final Set<String> running = new HashSet<>();
    private final Set<String> foreground = new HashSet<>();

    /**
     * Only records the id: no work runs and ids are never dropped, unlike WorkManager's Processor,
     * which frees them when work ends.
     */
    public boolean startWork(j_2 token, androidx.lifecycle.s0_2 runtimeExtras)
    {
        synchronized (running)
        {
            return running.add(token.workId);
        }
    }

    // Cloud side (DeferredWorkTask): marks started work as foreground work.
    @Override
    public void startForeground(String workSpecId, androidx.work.i_2 info)
    {
        synchronized (running)
        {
            foreground.add(workSpecId);
        }
    }
}
