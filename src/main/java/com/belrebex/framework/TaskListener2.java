package com.belrebex.framework;

/**
 * Called when a Task2 this listener is chained to completes.
 */
public interface TaskListener2 {
  void onTaskCompleted(Task2 aTask);
}
