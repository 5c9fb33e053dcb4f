/*
 * Runnable that does one of two UI jobs, chosen by mode. For mode 0 it closes a common dialog
 * found by id and hands that dialog and a result to a DialogCallback run on a TaskExecutor. For
 * any other mode it resizes the activity's offscreen web view. The value and extra fields change
 * meaning with mode: they are the dialog id and result for mode 0, and the width and height
 * otherwise.
 */
package com.belrebex.framework;

import android.view.ViewGroup;

import com.belrebex.framework.fragments.CommonDialogBase;
import com.belrebex.framework.fragments.FeralCommonDialog;

public final class ActivityUiAction implements Runnable {
    public final int mode;
    public final FeralGameActivity activity;
    public final int value;
    public final int extra;

    public ActivityUiAction(FeralGameActivity activity, int value, int extra, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public final void run() {
        if (this.mode == 0) {
            FeralGameActivity activity = this.activity;
            int dialogId = this.value;
            int result = this.extra;
            // The lookup and the dismiss run under FeralGameActivity.dialogLock, so they do not
            // interleave with other code that holds the same lock.
            synchronized (FeralGameActivity.dialogLock) {
                FeralCommonDialog alertDialog = (FeralCommonDialog) CommonDialogBase.getInstance(dialogId);
                // An id with no registered dialog is ignored: nothing is dismissed and no callback
                // is submitted.
                if (alertDialog != null) {
                    alertDialog.dismiss();
                    new TaskExecutor(null).submit(new DialogCallback(activity, alertDialog, result));
                }
            }
            return;
        }
        FeralGameActivity activity = this.activity;
        int width = this.value;
        int height = this.extra;
        FeralOffscreenWebView webView = activity.offscreenWebView;
        if (webView != null) {
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = width;
                layoutParams.height = height;
            } else {
                layoutParams = new ViewGroup.LayoutParams(width, height);
            }
            webView.setLayoutParams(layoutParams);
            webView.width = width;
            webView.height = height;
            // Sets the view's bounds to the new size at once instead of waiting for a parent
            // layout pass; for example, 1280 and 720 give bounds (0,0)-(1280,720).
            webView.layout(0, 0, webView.width, webView.height);
        }
    }
}
