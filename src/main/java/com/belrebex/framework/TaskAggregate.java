/*
 * Chains itself to each member, drops members as they finish, and folds their canceled, successful
 * and exception values into its own.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.Task;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

// Completes once every task in the collection has completed
public final class TaskAggregate extends TaskImpl implements TaskCompletionListener
{
    public boolean registering;
    public final Collection tasks;

    public TaskAggregate(final ExecutorService executor, final Collection tasks) {
        super(executor);
        // successful starts true and is only ever cleared by a member's result, so it ends true
        // only if every member succeeded.
        this.successful = true;
        if (tasks.size() > 0) {
            final Iterator<Task> iterator = tasks.iterator();
            // Every member is type-checked before any is chained, so a non-TaskImpl throws before
            // any listener is attached.
            while (iterator.hasNext()) {
                if (!(iterator.next() instanceof TaskImpl)) {
                    throw new UnsupportedOperationException();
                }
            }

            // While registering is true, onTaskCompleted leaves the collection alone, since
            // removing during the iteration below would break it. Members already completed are
            // swept afterwards by removeIf on their completed flag.
            this.registering = true;
            this.tasks = tasks;
            final Iterator<TaskImpl> iterator2 = tasks.iterator();
            while (iterator2.hasNext()) {
                iterator2.next().chainTo(this);
            }
            this.registering = false;

            this.tasks.removeIf(new TaskFlagPredicate());

            if (this.tasks.isEmpty()) {
                this.notifyCompletion();
            }

        } else {
            this.tasks = null;
            // With an empty collection, tasks stays null and an InputDeviceRunnable with mode 2 is
            // submitted to the executor instead.
            this.executor.submit(new InputDeviceRunnable(this, 2));
        }
    }

    @Override
    public final void onTaskCompleted(final TaskImpl task) {
        final Collection tasks = this.tasks;
        if (tasks.contains(task)) {
            if (!this.registering) {
                tasks.remove(task);
            }
            if (task.canceled) {
                this.canceled = true;
            }
            if (!task.isSuccessful()) {
                this.successful = false;
            }
            final Exception exception = task.exception;
            // The last non-null exception reported wins. Worked case with three members where the
            // second fails with E: successful becomes false, exception is E, and completion fires
            // once the third is removed.
            if (exception != null) {
                this.exception = exception;
            }
            if (tasks.isEmpty()) {
                this.notifyCompletion();
            }
        }
    }
}
