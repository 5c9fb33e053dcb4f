/*
 * Callback through which a TaskImpl reports its completion to the task chained after it.
 */
package com.belrebex.framework;

/**
 * Called when a TaskImpl this listener is chained to completes.
 */
public interface TaskCompletionListener {
  void onTaskCompleted(TaskImpl aTask);
}
