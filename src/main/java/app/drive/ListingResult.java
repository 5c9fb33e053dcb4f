/*
 * Wraps a list that is already built in a Callable, so it can be submitted and come back as a task
 * result. call returns the same list object every time.
 */
package app.drive;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Hands a finished listing on as a task result (ChildrenLookup's non-recursive case).
 */
public final class ListingResult implements Callable
{
    public final ArrayList list;

    public ListingResult(final ArrayList list, final int kind)
    {
        this.list = list;
    }

    @Override
    public final Object call()
    {
        return list;
    }
}
