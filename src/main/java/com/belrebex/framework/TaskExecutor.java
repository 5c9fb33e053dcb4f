/*
 * Wraps an ExecutorService for submitting runnables as tasks. A null argument falls back to one
 * static single-thread executor, created on first need and shared by every such instance. Their
 * tasks therefore run one at a time in submission order.
 */
package com.belrebex.framework;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor {
  public static ExecutorService sharedExecutor;

  public TaskExecutor( ExecutorService anExecutor ) {
    if( anExecutor != null ) {
      this.executor = anExecutor;
    } else {
      if (sharedExecutor == null) {
        sharedExecutor = Executors.newSingleThreadExecutor();
      }

      this.executor = sharedExecutor;
    }
  }

  public final ExecutorService executor;

  /**
   * Returns the ExecutorTask that wraps aRunnable, already queued.
   */
  public final ExecutorTask submit(Runnable aRunnable) {
    ExecutorTask task = new ExecutorTask(executor, aRunnable, 1);
    executor.submit(task);
    return task;
  }
}
