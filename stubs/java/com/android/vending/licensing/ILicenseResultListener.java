// Stand-in for the Play Store's licensing answer interface (AIDL com.android.vending.licensing.ILicenseResultListener).
package com.android.vending.licensing;

import android.os.IInterface;
import android.os.RemoteException;

public interface ILicenseResultListener extends IInterface
{
    void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException;
}
