// Stands in for the Play Store's in-app billing service interface as the billing library's
// internals call it (getPurchases under the library's names zzi/zzj). A store binds it by
// returning a Binder whose queryLocalInterface(DESCRIPTOR) is the service.
package com.google.android.gms.internal.play_billing;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface InAppBillingService extends IInterface
{
    String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) throws RemoteException;

    Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String payload, Bundle extraParams) throws RemoteException;

    // getPurchases
    Bundle zzi(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    // getPurchases with extra params
    Bundle zzj(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) throws RemoteException;

    Bundle consumePurchase(int apiVersion, String packageName, String purchaseToken, Bundle extraParams) throws RemoteException;

    Bundle acknowledgePurchase(int apiVersion, String packageName, String purchaseToken, Bundle extraParams) throws RemoteException;
}
