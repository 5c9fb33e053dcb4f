/*
 * Runs one of several deferred actions chosen by kind, casting owner and argument to the types
 * that kind expects. Kinds 0 to 3 hand work to the game activity or the billing services, and kind
 * 1 shows a confirmation dialog. Kinds 4, 5 and every other value pass a TaskImpl to a failure,
 * success or completion listener. A kind paired with objects of the wrong type fails with a
 * ClassCastException when it runs.
 */
package com.belrebex.framework;

import android.content.res.Resources;

import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.railroads_android.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch in run. Values above 5, and negative values, take the completion-listener
     * branch.
     */
    public final int kind;
    public final Object owner;
    public final Object argument;

    public ActionRunnable(int kind, Object owner, Object argument) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: {
            FeralGameActivity activity = (FeralGameActivity) owner;
            Runnable task = (Runnable) argument;
            FeralGameActivity.runSafely(activity, task);
            break;
        }
        case 1: {
            FeralGameActivity activity = (FeralGameActivity) owner;
            DialogResultHandler handler = (DialogResultHandler) argument;
            Resources res = activity.getResources();
            // The dialog is shown while holding the activity's shared dialog lock, so it cannot
            // interleave with other code that synchronizes on the same lock.
            synchronized (FeralGameActivity.dialogLock) {
                // Two labels and two ints are passed side by side: Continue is first with 1, and
                // Cancel is second with 2.
                FeralCommonDialog.showDialog(0, activity, handler, null, 
                    res.getString(R.string.StockSpecificationAlerts_ClearSaveData_Title),
                    res.getString(R.string.StockSpecificationAlerts_ClearSaveData_Body),
                    new String[]{
                        res.getString(R.string.GenericUI_Continue),
                        res.getString(R.string.GenericUI_Cancel)
                    }, new int[]{1, 2}, null);
            }
            break;
        }
        case 2: {
            FeralGoogleBillingServices parent = (FeralGoogleBillingServices) owner;
            String productId = (String) argument;
            FeralGoogleBillingServices.invokeRequestPurchase(parent, productId);
            break;
        }
        case 3: {
            FeralGoogleBillingServices parent = (FeralGoogleBillingServices) owner;
            FeralBillingClientAPI.Purchase purchase = (FeralBillingClientAPI.Purchase) argument;
            FeralGoogleBillingServices.invokeStartBackgroundPurchasesUpdate(parent, purchase);
            break;
        }
        case 4: {
            // Kinds 4 and 5 read whatever exception or result the task holds when this runs,
            // without checking its state.
            TaskImpl taskRef = (TaskImpl) owner;
            ((OnFailureListener) argument).onFailure(taskRef.exception);
            break;
        }
        case 5: {
            TaskImpl taskRef = (TaskImpl) owner;
            ((OnSuccessListener) argument).onSuccess(taskRef.result);
            break;
        }
        default: {
            TaskImpl taskRef = (TaskImpl) owner;
            ((OnCompleteListener) argument).onComplete(taskRef);
            break;
        }
        }
    }
}
