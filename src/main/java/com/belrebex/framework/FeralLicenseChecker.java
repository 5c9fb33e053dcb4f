/*
 * Checks the app licence against the licensing service in two passes. runChecks first binds, and
 * onServiceConnected calls it again to move each queued check from pendingChecks into
 * checksInProgress, sending it with a LicenseResponseRunnable listener. Every path that ends a
 * sent check goes through checkAccess, which unbinds once nothing is in progress, so the next
 * runChecks binds afresh. Binding failures settle queued checks without the service: a missing
 * permission reports error 6, and a refused bind records a retry answer. The queue, the set and
 * service are changed only under the checker's own monitor.
 */
package com.belrebex.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.licensing.ILicensingService;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * The licence checker: binds to the licensing service, hands it each queued validator's check and
 * lets the validator judge the answer. Answers and timeouts are handled on its own handler thread.
 */
public final class FeralLicenseChecker implements ServiceConnection
{
    public static final SecureRandom random = new SecureRandom();

    public final Context context;
    public final ServerPolicy policy;
    public final String publicKey;
    public final Handler handler;
    public final String packageName;
    public final String versionCode;
    /**
     * Checks waiting for a bound service, taken in first-in first-out order by poll.
     */
    public final Queue<LicenseResponseHandler> pendingChecks = new LinkedList<>();
    /**
     * Checks already sent and not yet ended; checkAccess empties it, and that is what releases the
     * binding.
     */
    public final Set<LicenseResponseHandler> checksInProgress = new HashSet<>();
    /**
     * Null while unbound, so runChecks uses it to choose between binding and sending; set by
     * onServiceConnected and cleared by checkAccess or onServiceDisconnected.
     */
    public ILicensingService service;

    public FeralLicenseChecker(Context context, ServerPolicy policy, String publicKey)
    {
        this.context = context;
        this.policy = policy;
        this.publicKey = publicKey;
        this.packageName = context.getPackageName();
        String version = "";
        try
        {
            // PackageInfo.versionCode is an int and is kept here as decimal text.
            version = String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The version stays empty
        }
        this.versionCode = version;
        // A dedicated looper thread, so answers and timeouts posted to handler run off both the
        // caller's thread and the binder thread.
        HandlerThread thread = new HandlerThread("background thread");
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    /**
     * Binds to the licensing service when not bound; once bound, sends every queued check to it.
     */
    public final synchronized void runChecks()
    {
        if (service == null)
        {
            boolean bound = false;
            try
            {
                // The intent is pinned to the com.android.vending package, so only that app's
                // service can satisfy the bind.
                Intent intent = new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending");
                bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            }
            catch (SecurityException e)
            {
                // Error 6: the CHECK_LICENSE permission is missing
                LicenseResponseHandler validator;
                while ((validator = pendingChecks.poll()) != null)
                    validator.callback.applicationError(6);
                // Returns without binding; the drained checks never enter checksInProgress.
                return;
            }
            // A false result means no onServiceConnected will follow, so each queued check is
            // settled now as a retry answer rather than left waiting.
            if (!bound)
                failPendingChecks();
            // After a successful bind, sending waits for onServiceConnected, which calls this
            // method again with service set.
            return;
        }
        LicenseResponseHandler validator;
        while ((validator = pendingChecks.poll()) != null)
        {
            try
            {
                // Added before the remote call so that the answer, judged later on the handler
                // thread, finds its validator still in progress.
                checksInProgress.add(validator);
                service.checkLicense(validator.nonce, validator.packageName, new LicenseResponseRunnable(this, validator));
            }
            catch (RemoteException e)
            {
                // A failed send is judged as a retry answer and then ended through checkAccess,
                // which unbinds if it was the only check in flight.
                handleServiceConnectionError(validator);
                checkAccess(this, validator);
            }
        }
    }

    /**
     * Ends a check: once none is in progress the service is released.
     */
    public static void checkAccess(FeralLicenseChecker checker, LicenseResponseHandler validator)
    {
        // The same monitor that the synchronized methods use, so removal and unbinding cannot
        // interleave with runChecks sending.
        synchronized (checker)
        {
            checker.checksInProgress.remove(validator);
            if (checker.checksInProgress.isEmpty() && checker.service != null)
            {
                try
                {
                    // unbindService throws IllegalArgumentException when nothing is bound;
                    // catching it still lets service be reset below.
                    checker.context.unbindService(checker);
                }
                catch (IllegalArgumentException e)
                {
                    // The service was not bound
                }
                // Cleared so that the next runChecks binds again instead of using a released
                // binder.
                checker.service = null;
            }
        }
    }

    // No answer from the service counts as a RETRY answer (2584).
    public final synchronized void handleServiceConnectionError(LicenseResponseHandler validator)
    {
        // The retry answer is recorded first so that allowAccess decides on the updated retry
        // count.
        policy.processServerResponse(2584, null);
        if (policy.allowAccess())
            validator.callback.allow(2584);
        else
            validator.callback.dontAllow(2584);
    }

    private synchronized void failPendingChecks()
    {
        LicenseResponseHandler validator;
        while ((validator = pendingChecks.poll()) != null)
            handleServiceConnectionError(validator);
    }

    @Override
    public final synchronized void onServiceConnected(ComponentName name, IBinder binder)
    {
        service = ILicensingService.Stub.asInterface(binder);
        // A connection that hands over no licensing service fails the queued checks.
        if (service == null)
            failPendingChecks();
        else
            runChecks();
    }

    @Override
    public final synchronized void onServiceDisconnected(ComponentName name)
    {
        // Only the reference is dropped; checks already in checksInProgress stay there.
        service = null;
    }
}
