// Stands in for the billing library's service connection (obfuscated v1.s_2): once the store's
// service is bound it asks what the store supports, marks the client connected and tells the
// listener c, unless b (the client ended the connection) is set. a guards b and c.
package v1;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.gms.internal.play_billing.InAppBillingService;
import com.google.android.gms.internal.play_billing.zzb;

public final class s_2 implements ServiceConnection
{
    // The store API versions that turn on each feature, highest first.
    private static final int[] VERSIONS = {20, 19, 17, 15, 14, 12, 9, 8, 6, 3};

    public final Object a = new Object();
    public boolean b;
    public BillingClientStateListener c;
    private final b_2 client;

    public s_2(b_2 client, BillingClientStateListener listener)
    {
        this.client = client;
        this.c = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        zzb.zzj("BillingClient", "Billing service connected.");
        client.i = binder != null ? (InAppBillingService) binder.queryLocalInterface(InAppBillingService.DESCRIPTOR) : null;
        if (client.B(() ->
        {
            report(setUp());
            return null;
        }, 30000L, () ->
        {
            client.b = 0;
            client.i = null;
            report(v_2.k);
        }, client.y()) == null)
        {
            report(client.A());
        }
    }

    private e_2 setUp()
    {
        InAppBillingService service = client.i;
        if (service == null)
        {
            client.b = 0;
            return v_2.c;
        }
        try
        {
            String packageName = client.f.getPackageName();
            int version = 0;
            for (int candidate : VERSIONS)
            {
                if (service.isBillingSupported(candidate, packageName, "inapp") == 0)
                {
                    version = candidate;
                    break;
                }
            }
            if (version < 3)
            {
                client.b = 0;
                client.i = null;
                return v_2.c;
            }
            client.n = service.isBillingSupported(version, packageName, "subs") == 0;
            client.p = version >= 8;
            client.q = version >= 9;
            client.t = version >= 12;
            client.r = version >= 14;
            client.s = version >= 15;
            client.u = version >= 17;
            client.v = version >= 19;
            client.b = 2;
            return v_2.i;
        }
        catch (RemoteException e)
        {
            zzb.zzl("BillingClient", "Exception while checking if billing is supported; try to reconnect", e);
            client.b = 0;
            client.i = null;
            return v_2.j;
        }
    }

    private void report(e_2 result)
    {
        client.d.post(() ->
        {
            synchronized (a)
            {
                if (!b && c != null)
                {
                    c.onBillingSetupFinished(result);
                }
            }
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        zzb.zzk("BillingClient", "Billing service disconnected.");
        client.i = null;
        client.b = 0;
        synchronized (a)
        {
            if (c != null)
            {
                c.onBillingServiceDisconnected();
            }
        }
    }
}
