// Stand-in for the Play Store's licensing service interface (AIDL com.android.vending.licensing.ILicensingService),
// in-process only: a local Binder, no marshalling.
package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILicensingService extends IInterface
{
    void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException;

    abstract class Stub extends Binder implements ILicensingService
    {
        public static final String DESCRIPTOR = "com.android.vending.licensing.ILicensingService";

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        // Null for a null binder or one that is not in this process.
        public static ILicensingService asInterface(IBinder binder)
        {
            if (binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gets null here, whereas AIDL's generated asInterface
            // wraps it in a Proxy.
            return local instanceof ILicensingService ? (ILicensingService) local : null;
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }
    }
}
