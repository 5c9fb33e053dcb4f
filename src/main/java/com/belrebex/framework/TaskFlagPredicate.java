package com.belrebex.framework;

import java.util.function.Predicate;

// remove completed tasks from a list
public final class TaskFlagPredicate implements Predicate
{
    /**
     * True for tasks already flagged completed, so removeIf drops them.
     */
    @Override
    public final boolean test(Object task) {
        return ((TaskImpl) task).completed;
    }
}
