/*
 * Continuation that wakes a thread waiting on a shared lock. Type 0 notifies directly. Other types
 * read a list of drive operations from the task; on success with a non-empty list, they delete the
 * first entry and notify only after that delete finishes.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

import app.drive.DeleteFileCall;
import app.drive.DriveOperation;

public final class NotifyContinuation implements Continuation {
  public NotifyContinuation(Object aLock, final int typeSwitch)
  {
    mTypeSwitch = typeSwitch;
    switch (mTypeSwitch)
    {
      case 0:
        lock = aLock;
        break;

      default:
        lock = aLock;
        break;
    }
  }

  @Override
  public Object then(Task task) {
    switch (mTypeSwitch)
    {
      case 0:
        task.isSuccessful();
        synchronized (lock) {
          // notify wakes a single thread, so the waiter must be blocked in wait on this same lock
          // object.
          lock.notify();
        }
        break;

      default:
        ArrayList<DriveOperation> list = (ArrayList)task.getResult();
        if (task.isSuccessful() && list != null && list.size() > 0) {
          DriveOperation oper = list.get(0);
          DeleteFileCall aCall = new DeleteFileCall(oper);
          // Only the first operation is deleted. The returned task completes after the delete and
          // the type 0 notification that follows it.
          return oper.service.submit(aCall).continueWithTask(new NotifyContinuation(lock, 0));
        }

        // notify so that waiting thread can continue
        synchronized (lock) {
          // A failed task, a null list and an empty list all notify right away, so the waiter is
          // never left blocked.
          lock.notify();
        }
        break;
    }
    return null;
  }

  public final Object lock;
  public final int mTypeSwitch;
}
