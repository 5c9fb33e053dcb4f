package com.belrebex.framework;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.ExecutorService;

/**
 * Task that runs once mTask completes. Type 0 completes with the continuation's return value.
 * Other types expect the continuation to return a TaskImpl and complete with that task's outcome.
 */
public final class ChainedTask extends TaskImpl implements Runnable, TaskCompletionListener {
  public ChainedTask( ExecutorService anExecutor, TaskImpl aTask, Continuation aContinuation, final int typeSwitch) {
    super(anExecutor);

    mTypeSwitch = typeSwitch;
    switch (mTypeSwitch)
    {
      case 1:
        mTask = aTask;
        mContinuation = aContinuation;
        mTask.chainTo(this);
        break;

      default:
        mTask = aTask;
        mContinuation = aContinuation;
        mTask.chainTo(this);
        break;
    }
  }

  @Override
  public void onTaskCompleted(TaskImpl aTask) {
    // Completion of mTask schedules run() on the executor. Type 0 ignores completions from any
    // other task.
    switch (mTypeSwitch)
    {
      case 0:
        if (aTask == mTask) {
              this.executor.submit(this);
            }
        break;

      default:
        if (aTask == mTask) {
          this.executor.submit(this);
        } else {
          // The exception is copied only when set, so an earlier one is not cleared.
          canceled = aTask.canceled;

          Exception lException = aTask.exception;
          if (lException != null) {
            exception = lException;
          }
          result = aTask.result;
          successful = aTask.isSuccessful();
          notifyCompletion();
        }
        break;
    }
  }

  @Override
  public void run() {
    switch (mTypeSwitch)
    {
      case 0:
        {
          TaskImpl lTask = mTask;

          try {
            result = mContinuation.then(lTask);
            successful = true;
          } catch (Exception exception) {
            exception.printStackTrace();
            successful = false;
            this.exception = exception;
          } finally {
            // Listeners are notified even when the continuation throws.
            notifyCompletion();
          }
        }
        break;

      default:
        {
          TaskImpl lTask = mTask;

          Task tmpTask = null;
          try {
            tmpTask = (Task) (mContinuation.then(lTask));
          } catch (Exception exception) {
            exception.printStackTrace();
            // A continuation that throws fails this task, as type 0 does.
            this.exception = exception;
            notifyCompletion();
            return;
          }
          // A continuation that returns anything but a TaskImpl ends here, and this task never
          // completes.
          if (!(tmpTask instanceof TaskImpl))
          {
            throw new UnsupportedOperationException();
          }

          TaskImpl taskToChainTo = ( (TaskImpl) tmpTask );
          taskToChainTo.chainTo(this);
        }
        break;
    }
  }


  public final int mTypeSwitch;
  public final TaskImpl mTask;
  public final Continuation mContinuation;
}
