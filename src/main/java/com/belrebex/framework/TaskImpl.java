/*
 * Base for tasks that are finished by setting result, exception, successful or canceled and then
 * calling notifyCompletion, which fixes the outcome and calls every listener registered so far.
 * Listeners added after that are delivered through the executor instead, so each sees the outcome
 * whichever side of completion it was added on. One follow-up task can be attached with chainTo,
 * and continueWith and continueWithTask wrap this task and the same executor in a ChainedTask.
 */
package com.belrebex.framework;

import android.app.Activity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Task whose listener lists and state are guarded by lock. Completion is delivered once through
 * notifyCompletion. The executor and activity overloads ignore their first argument.
 */
public abstract class TaskImpl extends Task
{
    /**
     * Runs listeners that arrive after completion, and is handed on to the tasks that continueWith
     * builds.
     */
    public final ExecutorService executor;
    /**
     * Each listener list stays null until its first add and is only read or changed under lock.
     */
    public ArrayList             completeListeners;
    public ArrayList             cancelListeners;
    public ArrayList             failureListeners;
    public ArrayList             successListeners;
    /**
     * Set once in notifyCompletion and never reset.
     */
    public boolean               completed;
    public boolean               canceled;
    /**
     * Before completion this holds the producer's intent; notifyCompletion overwrites it with the
     * final outcome.
     */
    public boolean               successful;
    public Exception             exception;
    public Object                result;
    public TaskImpl                 chainedTask;
    /**
     * Separate from the task's own monitor, so synchronizing on the task object does not contend
     * with completion.
     */
    public final Object          lock;

    public TaskImpl(final ExecutorService executor) {
        this.executor = executor;
        this.completed = false;
        this.canceled = false;
        this.successful = false;
        this.exception = null;
        this.result = null;
        this.lock = new Object();
    }

    @Override
    public final Task addOnCanceledListener(final OnCanceledListener onCanceledListener) {
        // A listener added after completion is submitted to the executor at once. Listeners added
        // earlier are called from notifyCompletion on its thread while lock is held.
        synchronized (this.lock) {
            if (this.cancelListeners == null) {
                this.cancelListeners = new ArrayList(1);
            }
            this.cancelListeners.add(onCanceledListener);
            if (this.completed && this.canceled) {
                final ExecutorService executor = this.executor;
                Objects.requireNonNull(onCanceledListener);
                executor.submit(new InputDeviceRunnable(onCanceledListener, 1));
            }
            return this;
        }
    }

    @Override
    public final Task addOnCompleteListener(final OnCompleteListener onCompleteListener) {
        synchronized (this.lock) {
            if (this.completeListeners == null) {
                this.completeListeners = new ArrayList(1);
            }
            // The listener stays in the list after completion. It still fires only once, because
            // notifyCompletion runs a single time.
            this.completeListeners.add(onCompleteListener);
            if (this.completed) {
                // Late delivery is only submitted here; the listener itself runs later on an
                // executor thread.
                this.executor.submit(new ActionRunnable(6, this, onCompleteListener));
            }
            return this;
        }
    }

    @Override
    public final Task addOnFailureListener(final OnFailureListener onFailureListener) {
        synchronized (this.lock) {
            if (this.failureListeners == null) {
                this.failureListeners = new ArrayList(1);
            }
            this.failureListeners.add(onFailureListener);
            // A canceled task also counts as not successful here, matching how notifyCompletion
            // treats it.
            if (this.completed && !this.successful) {
                this.executor.submit(new ActionRunnable(4, this, onFailureListener));
            }
            return this;
        }
    }

    @Override
    public final Task addOnSuccessListener(final OnSuccessListener onSuccessListener) {
        synchronized (this.lock) {
            if (this.successListeners == null) {
                this.successListeners = new ArrayList(1);
            }
            this.successListeners.add(onSuccessListener);
            if (this.completed && this.successful) {
                this.executor.submit(new ActionRunnable(5, this, onSuccessListener));
            }
            return this;
        }
    }

    /**
     * Runs once; later calls do nothing. Callbacks go in this order: canceled, then success or
     * failure, then complete, then the chained task.
     */
    public final void notifyCompletion() {
        synchronized (this.lock) {
            if (!this.completed) {
                // For example, successful true with an exception set becomes a failure. A canceled
                // task therefore also reaches the failure listeners.
                final boolean successful = this.successful;
                // Success only counts when the task was neither canceled nor failed
                this.successful = (successful & !this.canceled & this.exception == null);
                // Set before any callback, so a listener that adds another listener during
                // delivery takes the after-completion path, and the loop bounds are read before
                // iterating, so that listener is not also called directly.
                this.completed = true;
                if (this.canceled && this.cancelListeners != null) {
                    for (int size = this.cancelListeners.size(), i = 0; i < size; ++i) {
                        ((OnCanceledListener)this.cancelListeners.get(i)).onCanceled();
                    }
                }
                if (this.successful) {
                    if (this.successListeners != null) {
                        for (int size2 = this.successListeners.size(), j = 0; j < size2; ++j) {
                            ((OnSuccessListener)this.successListeners.get(j)).onSuccess(this.result);
                        }
                    }
                }
                else {
                    // Failure listeners always get a non-null exception; a plain Exception stands
                    // in when none was set.
                    if (this.exception == null) {
                        this.exception = new Exception();
                    }
                    if (this.failureListeners != null) {
                        for (int size3 = this.failureListeners.size(), k = 0; k < size3; ++k) {
                            ((OnFailureListener)this.failureListeners.get(k)).onFailure(this.exception);
                        }
                    }
                }
                if (this.completeListeners != null) {
                    for (int size4 = this.completeListeners.size(), l = 0; l < size4; ++l) {
                        ((OnCompleteListener)this.completeListeners.get(l)).onComplete(this);
                    }
                }
                // The chained task is notified once and then dropped, so a later notifyCompletion
                // cannot reach it again.
                if (this.chainedTask != null) {
                    ((TaskCompletionListener)this.chainedTask).onTaskCompleted(this);
                    this.chainedTask = null;
                }
            }
        }
    }

    /**
     * Only one chained task is allowed; a second call throws. If the task is already complete, it
     * is notified immediately under lock.
     */
    public final void chainTo(final TaskCompletionListener chainedTask) {
        synchronized (this.lock) {
            if (this.chainedTask != null) {
                throw new InvalidParameterException();
            }
            // The listener must also be a TaskImpl, or this cast throws.
            this.chainedTask = (TaskImpl)chainedTask;
            if (this.completed) {
                // Called while lock is held, so the chained task handles the completion under this
                // task's lock.
                chainedTask.onTaskCompleted(this);
            }
        }
    }

    @Override
    public final Task continueWith(final Continuation continuation) {
        // The last argument tells ChainedTask whether the continuation returns a value (0) or a
        // Task (1).
        return new ChainedTask(this.executor, this, continuation, 0);
    }

    @Override
    public final Task continueWithTask(final Continuation continuation) {
        return new ChainedTask(this.executor, this, continuation, 1);
    }

    @Override
    public final Exception getException() {
        // Null until a failure; after a completion without success, notifyCompletion has put in a
        // plain Exception if none was set.
        return this.exception;
    }

    @Override
    public final Object getResult() {
        // Returned whatever the outcome, with no check that the task completed or succeeded.
        return this.result;
    }

    @Override
    public final boolean isCanceled() {
        return this.canceled;
    }

    @Override
    public final boolean isComplete() {
        return this.completed;
    }

    @Override
    public final boolean isSuccessful() {
        // Needs completed and not canceled as well, so a set successful flag alone reports false
        // before completion.
        return this.completed && !this.canceled && this.successful;
    }

    @Override
    public final Object getResult(final Class clazz) {
        // The class argument is ignored; the result is returned as stored.
        return this.result;
    }

    @Override
    public final Task addOnFailureListener(final Executor executor, final OnFailureListener onFailureListener) {
        return this.addOnFailureListener(onFailureListener);
    }

    @Override
    public final Task addOnSuccessListener(final Executor executor, final OnSuccessListener onSuccessListener) {
        return this.addOnSuccessListener(onSuccessListener);
    }

    @Override
    public final Task addOnFailureListener(final Activity activity, final OnFailureListener onFailureListener) {
        return this.addOnFailureListener(onFailureListener);
    }

    @Override
    public final Task addOnSuccessListener(final Activity activity, final OnSuccessListener onSuccessListener) {
        return this.addOnSuccessListener(onSuccessListener);
    }
}
