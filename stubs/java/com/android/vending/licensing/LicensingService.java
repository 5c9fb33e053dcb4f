// Stand-in for the Play Store's licence server (the service bound with the action
// "com.android.vending.licensing.ILicensingService"). It ALWAYS refuses: every check is answered NOT_LICENSED (1),
// with no signature, since no key exists here to sign with. A test hands its binder to the app through Robolectric's
// ShadowApplication.setComponentNameAndServiceForBindService.
package com.android.vending.licensing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

public class LicensingService extends Service
{
    public static final int NOT_LICENSED = 1;

    private final ILicensingService.Stub binder = new ILicensingService.Stub()
    {
        @Override
        public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException
        {
            // The version code and user id fields are left empty, whereas the Play Store fills
            // both.
            String signedData = NOT_LICENSED + "|" + nonce + "|" + packageName + "||" + "|" + System.currentTimeMillis();
            listener.verifyLicense(NOT_LICENSED, signedData, "");
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }
}
