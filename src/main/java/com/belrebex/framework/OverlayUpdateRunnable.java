package com.belrebex.framework;

import com.belrebex.framework.fragments.CommonDialogBase;

public final class OverlayUpdateRunnable implements Runnable {
    public final boolean flag;
    public final int childId;
    public final FeralGameActivity activity;
    public final int viewId;

    public OverlayUpdateRunnable(FeralGameActivity parent, int ownerId, int childId, boolean flag) {
        this.activity = parent;
        this.viewId = ownerId;
        this.childId = childId;
        this.flag = flag;
    }

    @Override
    public final void run() {
        CommonDialogBase targetView = CommonDialogBase.getInstance(this.viewId);
        // If the dialog no longer exists, the update is dropped. Otherwise the change is posted to
        // the UI thread.
        if (targetView != null) {
            this.activity.runOnUiThread(new DialogUpdateRunnable(targetView, this.childId, this.flag));
        }
    }
}
