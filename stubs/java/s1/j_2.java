// Stands in for WorkManager's SettableFuture (obfuscated s1.j_2): value holds the outcome once set.
package s1;

public final class j_2
{
    public volatile Object value;

    public synchronized boolean set(Object result)
    {
        if (value != null)
        {
            return false;
        }
        value = result == null ? this : result;
        // Only threads waiting on this object are woken; no listeners exist here, while
        // WorkManager's future runs the listeners added to it.
        notifyAll();
        return true;
    }

    public boolean setException(Throwable failure)
    {
        return set(new a_2(failure));
    }
}
