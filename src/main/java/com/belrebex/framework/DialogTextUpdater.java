/*
 * Runs one of two unrelated jobs, fixed by the constructor used. The four-string constructor sets
 * mode 0, which pushes new title, message and explanation text into the FeralCommonDialog
 * registered under dialogId. The Uploader constructor sets mode 1, which passes its four arguments
 * on to Uploader.i.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.CommonDialogBase;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;

public final class DialogTextUpdater implements Runnable
{
    /**
     * Only 0 or 1 are ever set, and run treats anything but 0 as the Uploader case.
     */
    public final int mode;
    public final int dialogId;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;

    public DialogTextUpdater(final Uploader uploader, final TransportContext transportContext, final int dialogId, final Runnable runnable) {
        super();
        this.mode = 1;
        this.arg1 = uploader;
        this.arg2 = transportContext;
        this.dialogId = dialogId;
        this.arg3 = runnable;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                String title = (String) arg1;
                String message = (String) arg2;
                String explanation = (String) arg3;

                // When no dialog is registered under dialogId, nothing happens.
                FeralCommonDialog dialog = (FeralCommonDialog)CommonDialogBase.getInstance(dialogId);

                if (dialog != null) {
                    // Each text is applied only when non-null, so null keeps the current text. The
                    // dialog field is written even when its view does not exist yet, and the view,
                    // when present, goes through setTextOrHide.
                    if (title != null) {
                        dialog.title = title;
                        if (dialog.titleView != null) {
                            CommonDialogBase.setTextOrHide(dialog.titleView, title);
                        }
                    }
                    if (message != null) {
                        dialog.message = message;
                        if (dialog.messageView != null) {
                            CommonDialogBase.setTextOrHide(dialog.messageView, message);
                        }
                    }
                    if (explanation != null) {
                        dialog.explanation = explanation;
                        if (dialog.explanationView != null) {
                            CommonDialogBase.setTextOrHide(dialog.explanationView, explanation);
                            // Only an explanation change with a live view triggers updateLayout;
                            // title and message changes never do.
                            dialog.updateLayout();
                        }
                    }
                }
                break;
            }
            default:
                Uploader.i((Uploader) this.arg1, (TransportContext) this.arg2, this.dialogId, (Runnable) this.arg3);
        }
    }

    public DialogTextUpdater(final int dialogId, final String arg1, final String arg2, final String arg3) {
        super();
        this.mode = 0;
        this.dialogId = dialogId;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }
}
