// Stands in for the billing library's client (obfuscated v1.b_2, the BillingClientImpl), with the
// fields and helpers the billing code reads: b = state (0 disconnected, 1 connecting, 2 connected,
// 3 closed), c = library version, d = main-thread handler, e = broadcast manager, f = context,
// i = the bound store service, j = the service connection, n..z = what the store supports,
// A = the worker threads.
package v1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.internal.play_billing.InAppBillingService;
import com.google.android.gms.internal.play_billing.zzb;
import com.google.android.gms.internal.play_billing.zzhe;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class b_2
{
    public volatile int b;
    public final String c = "6.2.1";
    public final Handler d;
    public y_2 e;
    public final Context f;
    public volatile InAppBillingService i;
    public s_2 j;
    public boolean n;
    public boolean p;
    public boolean q;
    public boolean r;
    public boolean s;
    public boolean t;
    public boolean u;
    public boolean v;
    public boolean z;
    public ExecutorService A;

    public b_2(Context context, PurchasesUpdatedListener listener)
    {
        this.f = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.d = new Handler(Looper.getMainLooper());
        this.e = new y_2(this.f, listener);
        this.e.c();
    }

    // isReady
    public boolean x()
    {
        return b == 2 && i != null && j != null;
    }

    public Handler y()
    {
        return Looper.myLooper() == null ? d : new Handler(Looper.myLooper());
    }

    // The result for a task that could not be started.
    public e_2 A()
    {
        return (b == 0 || b == 3) ? v_2.j : v_2.h;
    }

    // Runs the task on the worker threads; when it is not done in time it is cancelled and
    // onTimeout runs. Null when the task could not be started.
    public Future B(Callable task, long timeoutMillis, Runnable onTimeout, Handler handler)
    {
        try
        {
            if (A == null)
            {
                A = Executors.newFixedThreadPool(4, runnable ->
                {
                    Thread thread = new Thread(runnable, "billing-client");
                    thread.setDaemon(true);
                    return thread;
                });
            }
            final Future future = A.submit(task);
            handler.postDelayed(() ->
            {
                if (!future.isDone() && !future.isCancelled())
                {
                    future.cancel(true);
                    zzb.zzk("BillingClient", "Async task is taking too long, cancel it!");
                    if (onTimeout != null)
                    {
                        onTimeout.run();
                    }
                }
            }, (long) (timeoutMillis * 0.95d));
            return future;
        }
        catch (Exception e)
        {
            zzb.zzl("BillingClient", "Async task throws exception!", e);
            return null;
        }
    }

    public void C(zzhe event)
    {
        Log.d("BillingLogger", "failure: " + event);
    }

    public void D(zzhe event)
    {
        Log.d("BillingLogger", "call: " + event);
    }

    // Tells the PurchasesUpdatedListener of a failed purchase flow, on the main thread.
    public void z(e_2 result)
    {
        if (Thread.interrupted())
        {
            return;
        }
        final y_2 receivers = this.e;
        if (receivers != null && receivers.b != null)
        {
            d.post(() -> receivers.b.onPurchasesUpdated(result, null));
        }
    }
}
