/*
 * Runs one purchase request for a SKU. If Play services are still pending, or the SKU has no
 * cached details, it reports straight away through the completion callback and returns true.
 * Otherwise it records this request as the current one on the shared billing services object,
 * shows progress, and builds a single product-params entry and the billing-flow params. It then
 * checks the billing client's capability flags one gate at a time, and on success starts
 * ProxyBillingActivity with the buy intent from the service. Every launch outcome ends in
 * billingResult through a labelled break, and the method then returns false.
 */
package com.belrebex.framework;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.ProxyBillingActivity;
import com.google.android.gms.internal.play_billing.zzaa;
import com.google.android.gms.internal.play_billing.zzai;
import com.google.android.gms.internal.play_billing.zzan;
import com.google.android.gms.internal.play_billing.zzb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import v1.b_2;

/**
 * Purchase request for one SKU, run as a ToggleCallable. It returns true when the request ends
 * inside this method, and false once the billing flow was launched, whatever the launch answered.
 */
public final class PurchaseFlow extends ToggleCallable
{
    /**
     * Shared with the rest of the billing code: it supplies the cached details, client, activity
     * and account id, and receives the current SKU and current request written below.
     */
    public final FeralGoogleBillingServices billingServices;
    /**
     * Key used to look up mProductDetails, and the string passed back in both early completion
     * callbacks.
     */
    public final String sku;

    /**
     * Only stores its arguments; all work happens in computeValue.
     */
    public PurchaseFlow(FeralGoogleBillingServices billingServices, String sku)
    {
        this.billingServices = billingServices;
        this.sku = sku;
    }

    /**
     * Every true return sends the completion callback first. Play services pending gives result 2,
     * and an unknown SKU gives result 1. A false return sends no callback from here.
     */
    @Override
    public final boolean computeValue()
    {
        final String sku = this.sku;
        final FeralGoogleBillingServices billingServices = this.billingServices;

        // This check comes before the details lookup, so a pending Play services state is reported
        // with result 2 even for a SKU that has no cached details.
        if (!billingServices.mIsWaitingPlayServices)
        {
            billingServices.mProductDetails.isEmpty();
            // A SKU with no cached entry falls through to the callback with result 1, and the
            // current-purchase fields are left untouched.
            FeralBillingClientAPI.SkuDetails skuDetails = (FeralBillingClientAPI.SkuDetails) billingServices.mProductDetails.get(sku);

            if (skuDetails != null)
            {
                // Both fields are set before any launch step, so they stay set on every path that
                // returns false, including launches that fail immediately.
                billingServices.mCurrentPurchaseSKU = skuDetails.getSku();
                billingServices.mCurrentPurchaseRequest = this;
                // Progress is shown before any check can fail, and nothing in this method hides it
                // again.
                billingServices.showProgressBar(0, null);

                // Build the product details parameters for the requested SKU
                q1.e_2 paramsBuilder = new q1.e_2();
                // The builder takes the cached details object, and also its offer token when both
                // a() and that token are non-null. Otherwise paramsBuilder.b keeps whatever the
                // builder starts with.
                v1.h_2 skuProductDetails = skuDetails.details;
                paramsBuilder.a = skuProductDetails;
                if (skuProductDetails.a() != null)
                {
                    String offerToken = skuProductDetails.a().d;
                    if (offerToken != null)
                    {
                        paramsBuilder.b = offerToken;
                    }
                }
                zzaa.zzc((v1.h_2) paramsBuilder.a, "ProductDetails is required for constructing ProductDetailsParams.");
                // The offer-token requirement applies only when the details' i field is set.
                // Details with i set but no token from a() therefore fail this check with the
                // subscriptions message.
                if (((v1.h_2) paramsBuilder.a).i != null)
                {
                    zzaa.zzc((String) paramsBuilder.b, "offerToken is required for constructing ProductDetailsParams for subscriptions.");
                }
                // There is always exactly one entry. It is copied into a mutable ArrayList so the
                // checks below can index it, and so params.d can be built from it.
                List singleParams = Collections.singletonList(new v1.d_2(paramsBuilder));
                ArrayList allParams = new ArrayList<>(singleParams);
                String accountId = billingServices.mObfuscatedAccountID;
                boolean noParams = allParams.isEmpty();
                if (noParams)
                {
                    throw new IllegalArgumentException("Details of the products must be provided.");
                }
                v1.d_2 firstParams = (v1.d_2) allParams.get(0);
                // Each entry after the first must share the first entry's d string unless its own
                // d is "play_pass_subs". With the single entry here, only the null check can
                // trigger.
                for (int i = 0; i < allParams.size(); i++)
                {
                    v1.d_2 entryParams = (v1.d_2) allParams.get(i);
                    if (entryParams == null)
                    {
                        throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
                    }
                    v1.h_2 entryDetails = entryParams.a;
                    if (i != 0 && !entryDetails.d.equals(firstParams.a.d) && !entryDetails.d.equals("play_pass_subs"))
                    {
                        throw new IllegalArgumentException("All products should have same ProductType.");
                    }
                }
                // Package names must match across entries, except when either the first or the
                // current entry is "play_pass_subs". With one entry it is compared against itself.
                String packageName = firstParams.a.b.optString("packageName");
                int paramsCount = allParams.size();
                for (int i = 0; i < paramsCount; i++)
                {
                    v1.d_2 entryParams = (v1.d_2) allParams.get(i);
                    if (!firstParams.a.d.equals("play_pass_subs") && !entryParams.a.d.equals("play_pass_subs")
                            && !packageName.equals(entryParams.a.b.optString("packageName")))
                    {
                        throw new IllegalArgumentException("All products must have the same package name.");
                    }
                }

                // Build the billing flow parameters
                g0.p_2 params = new g0.p_2();
                // The flag is true when the first entry carries a non-empty packageName. Together
                // with a non-null account id, it decides whether the extra-params gate at the p
                // flag applies.
                params.a = !noParams && !((v1.d_2) allParams.get(0)).a.b.optString("packageName").isEmpty();
                // The account id may be null. It reaches the bundle only when non-empty, but any
                // non-null value, even an empty one, triggers the extra-params gate.
                params.b = accountId;
                int hasOldPurchase = TextUtils.isEmpty(null) && TextUtils.isEmpty(null) ? 0 : 1;
                boolean noExternalTransactionId = TextUtils.isEmpty(null);
                if (hasOldPurchase != 0 && !noExternalTransactionId)
                {
                    throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
                }
                params.c = new g4.h_2(17);
                // params.e starts empty, and it is what gets copied into list further down. That
                // is why the bundle is built from the product params branch and not from list.
                params.e = new ArrayList<>();
                // params.d wraps allParams and is read back as productDetailsParamsList. Its first
                // entry supplies productId and productType for the request.
                params.d = zzai.zzj(allParams);

                final BillingConnectionManager mBillingClient = billingServices.mBillingClient;
                final Activity activity = billingServices.mActivity;
                final b_2 mBillingClient2 = mBillingClient.client;
                v1.e_2 billingResult;

                // Launches the billing flow; every path leaves its result in billingResult
                launch:
                {
                    // Without e and e.b, the result is q, logged with code 12. This is the only
                    // failure here that does not also pass its result to z.
                    if (mBillingClient2.e != null && mBillingClient2.e.b != null)
                    {
                        // When x() is false, the result is j, logged with code 2 and passed to z.
                        if (!mBillingClient2.x())
                        {
                            billingResult = v1.v_2.j;
                            mBillingClient2.C(v1.t_2.a(2, 2, billingResult));
                            mBillingClient2.z(billingResult);
                        }
                        else
                        {
                            final ArrayList list = new ArrayList<>();
                            list.addAll((ArrayList) params.e);
                            final List productDetailsParamsList = (zzai) params.d;
                            if (zzan.zza(list, null) != null)
                            {
                                throw new ClassCastException();
                            }
                            final v1.d_2 productDetailsParams = (v1.d_2) zzan.zza(productDetailsParamsList, null);
                            final v1.h_2 productDetails = productDetailsParams.a;
                            final String productId = productDetails.c;
                            final String productType = productDetails.d;
                            // The gates run in this order, and the first one that fails sets
                            // billingResult, logs its code through C and passes the result to z.
                            // For example, productType "subs" with n false gives l with code 9,
                            // before the account or package gate is ever checked.
                            if (productType.equals("subs") && !mBillingClient2.n)
                            {
                                zzb.zzk("BillingClient", "Current client doesn't support subscriptions.");
                                billingResult = v1.v_2.l;
                                mBillingClient2.C(v1.t_2.a(9, 2, billingResult));
                                mBillingClient2.z(billingResult);
                            }
                            else if (((String) params.b != null || params.a) && !mBillingClient2.p)
                            {
                                zzb.zzk("BillingClient", "Current client doesn't support extra params for buy intent.");
                                billingResult = v1.v_2.f;
                                mBillingClient2.C(v1.t_2.a(18, 2, billingResult));
                                mBillingClient2.z(billingResult);
                            }
                            else if (list.size() > 1 && !mBillingClient2.t)
                            {
                                zzb.zzk("BillingClient", "Current client doesn't support multi-item purchases.");
                                billingResult = v1.v_2.m;
                                mBillingClient2.C(v1.t_2.a(19, 2, billingResult));
                                mBillingClient2.z(billingResult);
                            }
                            else if (productDetailsParamsList.isEmpty() || mBillingClient2.u)
                            {
                                Future future;
                                int n3;
                                // The p flag selects the request type. The bundle-carrying q_2
                                // request records 78 in n3, and the plain p_2 request records 80.
                                // n3 is the code logged when an error response arrives with a null
                                // bundle.
                                if (mBillingClient2.p)
                                {
                                    final boolean enablePendingPurchases = mBillingClient2.q;
                                    final boolean enableAlternativeBilling = mBillingClient2.z;
                                    final String libraryVersion = mBillingClient2.c;
                                    final Bundle bundle = new Bundle();
                                    // The library version string is always sent. Every other key
                                    // depends on the values and flags checked below.
                                    bundle.putString("playBillingLibraryVersion", libraryVersion);
                                    if (!TextUtils.isEmpty((String) params.b))
                                    {
                                        bundle.putString("accountId", (String) params.b);
                                    }
                                    if (!TextUtils.isEmpty(null))
                                    {
                                        bundle.putString("obfuscatedProfileId", null);
                                    }
                                    if (!TextUtils.isEmpty(null))
                                    {
                                        bundle.putStringArrayList("skusToReplace", new ArrayList<>(Arrays.asList(new String[]{null})));
                                    }
                                    if (!TextUtils.isEmpty(null))
                                    {
                                        bundle.putString("oldSkuPurchaseToken", null);
                                    }
                                    if (!TextUtils.isEmpty(null))
                                    {
                                        bundle.putString("oldSkuPurchaseId", null);
                                    }
                                    if (!TextUtils.isEmpty(null))
                                    {
                                        bundle.putString("originalExternalTransactionId", null);
                                    }
                                    if (!TextUtils.isEmpty(null))
                                    {
                                        bundle.putString("paymentsPurchaseParams", null);
                                    }
                                    // Both flags are copied from the client's q and z fields and
                                    // are added only when true. They are never written as false.
                                    if (enablePendingPurchases)
                                    {
                                        bundle.putBoolean("enablePendingPurchases", true);
                                    }
                                    if (enableAlternativeBilling)
                                    {
                                        bundle.putBoolean("enableAlternativeBilling", true);
                                    }
                                    // Always taken here, because list is a copy of the empty
                                    // params.e.
                                    if (list.isEmpty())
                                    {
                                        final ArrayList<String> list2 = new ArrayList<>(productDetailsParamsList.size() - 1);
                                        final ArrayList<String> list3 = new ArrayList<>(productDetailsParamsList.size() - 1);
                                        final ArrayList<String> list4 = new ArrayList<>();
                                        final ArrayList<String> list5 = new ArrayList<>();
                                        final ArrayList<String> list6 = new ArrayList<>();
                                        // For each entry: a non-empty g is added to
                                        // skuDetailsTokens, b is added to the offer-token list
                                        // even when null, and a non-empty h is added to the doc-id
                                        // list. Entries after the first also add c and d to the
                                        // additional SKU lists. With one entry, the additional
                                        // lists stay empty and are left out of the bundle.
                                        for (int i = 0; i < productDetailsParamsList.size(); ++i)
                                        {
                                            final v1.d_2 productDetailsParams2 = (v1.d_2) productDetailsParamsList.get(i);
                                            final v1.h_2 productDetails3 = productDetailsParams2.a;
                                            if (!productDetails3.g.isEmpty())
                                            {
                                                list4.add(productDetails3.g);
                                            }
                                            list5.add(productDetailsParams2.b);
                                            if (!TextUtils.isEmpty(productDetails3.h))
                                            {
                                                list6.add(productDetails3.h);
                                            }
                                            if (i > 0)
                                            {
                                                list2.add(((v1.d_2) productDetailsParamsList.get(i)).a.c);
                                                list3.add(((v1.d_2) productDetailsParamsList.get(i)).a.d);
                                            }
                                        }
                                        // This key is always written on this path, so the gate on
                                        // r below is always applied.
                                        bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", list5);
                                        if (!list4.isEmpty())
                                        {
                                            bundle.putStringArrayList("skuDetailsTokens", list4);
                                        }
                                        if (!list6.isEmpty())
                                        {
                                            bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", list6);
                                        }
                                        if (!list2.isEmpty())
                                        {
                                            bundle.putStringArrayList("additionalSkus", list2);
                                            bundle.putStringArrayList("additionalSkuTypes", list3);
                                        }
                                    }
                                    else
                                    {
                                        final ArrayList<String> list7 = new ArrayList<>();
                                        new ArrayList<>();
                                        new ArrayList<>();
                                        new ArrayList<>();
                                        new ArrayList<>();
                                        Iterator iterator = list.iterator();
                                        if (iterator.hasNext())
                                        {
                                            iterator.next();
                                            throw new ClassCastException();
                                        }
                                        if (!list7.isEmpty())
                                        {
                                            bundle.putStringArrayList("skuDetailsTokens", list7);
                                        }
                                        if (list.size() > 1)
                                        {
                                            ArrayList<String> list12 = new ArrayList<>(list.size() - 1);
                                            final ArrayList<String> list13 = new ArrayList<>(list.size() - 1);
                                            if (1 < list.size())
                                            {
                                                list.get(1);
                                                throw new ClassCastException();
                                            }
                                            bundle.putStringArrayList("additionalSkus", list12);
                                            bundle.putStringArrayList("additionalSkuTypes", list13);
                                        }
                                    }
                                    // If the bundle carries offer tokens and r is false, the
                                    // result is n with code 21. The break skips the service call
                                    // entirely.
                                    if (bundle.containsKey("SKU_OFFER_ID_TOKEN_LIST") && !mBillingClient2.r)
                                    {
                                        billingResult = v1.v_2.n;
                                        mBillingClient2.C(v1.t_2.a(21, 2, billingResult));
                                        mBillingClient2.z(billingResult);
                                        break launch;
                                    }
                                    // b2 records whether a package name was sent. Together with s,
                                    // it can select request type 15.
                                    boolean b2 = false;
                                    if (!TextUtils.isEmpty(productDetailsParams.a.b.optString("packageName")))
                                    {
                                        bundle.putString("skuPackageName", productDetailsParams.a.b.optString("packageName"));
                                        b2 = true;
                                    }
                                    if (!TextUtils.isEmpty(null))
                                    {
                                        bundle.putString("accountName", null);
                                    }
                                    // A null activity intent is only logged and the launch
                                    // continues. A PROXY_PACKAGE extra is forwarded together with
                                    // its installed version name, or the fixed text "package not
                                    // found" when the package manager cannot find it.
                                    final Intent intent = activity.getIntent();
                                    if (intent == null)
                                    {
                                        zzb.zzk("BillingClient", "Activity's intent is null.");
                                    }
                                    else if (!TextUtils.isEmpty(intent.getStringExtra("PROXY_PACKAGE")))
                                    {
                                        final String stringExtra = intent.getStringExtra("PROXY_PACKAGE");
                                        bundle.putString("proxyPackage", stringExtra);
                                        try
                                        {
                                            bundle.putString("proxyPackageVersion", mBillingClient2.f.getPackageManager().getPackageInfo(stringExtra, 0).versionName);
                                        }
                                        catch (PackageManager.NameNotFoundException ex2)
                                        {
                                            bundle.putString("proxyPackageVersion", "package not found");
                                        }
                                    }
                                    int n2;
                                    // The first matching case wins. For example, with u false, s
                                    // true and a package name sent, n2 is 15. With u, s and q all
                                    // false, n2 is 6.
                                    if (mBillingClient2.u && !productDetailsParamsList.isEmpty())
                                    {
                                        n2 = 17;
                                    }
                                    else if (mBillingClient2.s && b2)
                                    {
                                        n2 = 15;
                                    }
                                    else if (mBillingClient2.q)
                                    {
                                        n2 = 9;
                                    }
                                    else
                                    {
                                        n2 = 6;
                                    }
                                    // The request is submitted through B with a 5000 ms limit on
                                    // executor d. B may return null, which is handled just below
                                    // as result j with code 25.
                                    future = mBillingClient2.B(new v1.q_2(mBillingClient2, n2, productId, productType, params, bundle), 5000L, null, mBillingClient2.d);
                                    n3 = 78;
                                }
                                else
                                {
                                    future = mBillingClient2.B(new v1.p_2(mBillingClient2, productId, productType, 2), 5000L, null, mBillingClient2.d);
                                    n3 = 80;
                                }
                                try
                                {
                                    if (future == null)
                                    {
                                        billingResult = v1.v_2.j;
                                        mBillingClient2.C(v1.t_2.a(25, 2, billingResult));
                                        mBillingClient2.z(billingResult);
                                        break launch;
                                    }
                                    // The service bundle is awaited for up to 5000 ms. A timeout
                                    // or cancellation gives k with code 4, and any other exception
                                    // gives j with code 5.
                                    final Bundle bundle3 = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                                    // A non-zero response code is turned into a result that keeps
                                    // the service's code and message. The logged code is 23 when
                                    // the bundle is non-null, and n3 (78 or 80) otherwise.
                                    final int errorCode = zzb.zzb(bundle3, "BillingClient");
                                    final String zzg = zzb.zzg(bundle3, "BillingClient");
                                    if (errorCode != 0)
                                    {
                                        zzb.zzk("BillingClient", "Unable to buy item, Error response code: " + errorCode);
                                        final v1.e_2 a = v1.v_2.a(errorCode, zzg);
                                        mBillingClient2.C(v1.t_2.a(bundle3 != null ? 23 : n3, 2, a));
                                        mBillingClient2.z(a);
                                        billingResult = a;
                                        break launch;
                                    }
                                    // On success, the service's BUY_INTENT is handed to
                                    // ProxyBillingActivity, which is started from the game
                                    // activity. Unlike the failures, this path does not pass its
                                    // result to z.
                                    final Intent intent2 = new Intent(activity, ProxyBillingActivity.class);
                                    intent2.putExtra("BUY_INTENT", (PendingIntent) bundle3.getParcelable("BUY_INTENT"));
                                    activity.startActivity(intent2);
                                }
                                catch (TimeoutException | CancellationException ex3)
                                {
                                    zzb.zzl("BillingClient", "Time out while launching billing flow. Try to reconnect", ex3);
                                    billingResult = v1.v_2.k;
                                    mBillingClient2.C(v1.t_2.a(4, 2, billingResult));
                                    mBillingClient2.z(billingResult);
                                    break launch;
                                }
                                catch (Exception ex4)
                                {
                                    zzb.zzl("BillingClient", "Exception while launching billing flow. Try to reconnect", ex4);
                                    billingResult = v1.v_2.j;
                                    mBillingClient2.C(v1.t_2.a(5, 2, billingResult));
                                    mBillingClient2.z(billingResult);
                                    break launch;
                                }
                                // Result i is reached only when startActivity returns without
                                // throwing.
                                billingResult = v1.v_2.i;
                            }
                            else
                            {
                                zzb.zzk("BillingClient", "Current client doesn't support purchases with ProductDetails.");
                                billingResult = v1.v_2.o;
                                mBillingClient2.C(v1.t_2.a(20, 2, billingResult));
                                mBillingClient2.z(billingResult);
                            }
                        }
                    }
                    else
                    {
                        billingResult = v1.v_2.q;
                        mBillingClient2.C(v1.t_2.a(12, 2, billingResult));
                    }
                }

                // Nothing is reported here: a failed launch is answered by the library's
                // onPurchasesUpdated with its result, which ends this request while it is current.
                billingServices.getBillingResultDebugMsg(billingResult);
                // The method returns false even when the launch succeeded, because the request
                // completes later through the purchase-update path.
                return false;
            }
            // Result 1 tells the caller that the requested SKU had no cached details.
            billingServices.triggerPurchaseCompletedCallback(1, sku);
            return true;
        }
        billingServices.triggerPurchaseCompletedCallback(2, sku);
        return true;
    }
}
