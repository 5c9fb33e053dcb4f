/*
 * Runs one piece of work as a TaskImpl and records its outcome. With taskType 0, work is a
 * Callable and its return value becomes result; with any other value it is a Runnable and result
 * is null. Either way, an Exception sets successful to false and is stored in exception, and
 * notifyCompletion runs from finally, so completion is signalled on success and failure alike.
 */
package com.belrebex.framework;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public final class ExecutorTask extends TaskImpl implements Runnable
{
    public final Object work;
    public final int taskType;

    public ExecutorTask(final ExecutorService executor, final Object work, final int taskType) {
        super(executor);
        this.taskType = taskType;
        this.work = work;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0: {
                try {
                    final Callable callable = (Callable)this.work;
                    this.result = callable.call();
                    this.successful = true;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    this.successful = false;
                    this.exception = ex;
                }
                finally {
                    // This also runs when an Error escapes, since only Exception is caught here.
                    this.notifyCompletion();
                }
                break;
            }
            default: {
                try {
                    final Runnable runnable = (Runnable)this.work;
                    runnable.run();
                    this.result = null;
                    this.successful = true;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    this.successful = false;
                    this.exception = ex;
                }
                finally {
                    this.notifyCompletion();
                }
                break;
            }
        }
    }
}
