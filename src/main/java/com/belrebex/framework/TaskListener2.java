package com.belrebex.framework;

/**
 * Called when a TaskImpl this listener is chained to completes.
 */
public interface TaskListener2 {
  void onTaskCompleted(TaskImpl aTask);
}
