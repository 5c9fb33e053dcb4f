// Stands in for WorkManager's SettableFuture (obfuscated s1.j_2): a holds the outcome once set.
package s1;

public final class j_2
{
    public volatile Object a;

    public synchronized boolean h(Object value)
    {
        if (a != null)
        {
            return false;
        }
        a = value == null ? this : value;
        notifyAll();
        return true;
    }

    public boolean i(Throwable failure)
    {
        return h(new a_2(failure));
    }
}
