package com.google.firebase.installations;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Hands a finished listing on as a task result (ChildrenLookup's non-recursive case).
 */
public final class b_2 implements Callable
{
    public final ArrayList list;

    public b_2(final ArrayList list, final int kind)
    {
        this.list = list;
    }

    @Override
    public final Object call()
    {
        return list;
    }
}
