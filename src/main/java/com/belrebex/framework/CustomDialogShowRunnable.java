package com.belrebex.framework;

import android.app.FragmentManager;

import com.belrebex.framework.fragments.GameDialogFragment;

/**
 * Builds a dialog fragment and shows it. Every field is copied into the fragment before show so it
 * is present when the fragment is created.
 */
public final class CustomDialogShowRunnable implements Runnable {
    public final FeralGameActivity activity;
    public final int styleType;
    public final int dialogId;
    public final boolean cancelable;
    public final java.lang.String tag;
    public final boolean finishOnDismiss;

    public CustomDialogShowRunnable(FeralGameActivity parent, int style, int id, boolean canCancel, boolean endSession, java.lang.String tagId) {
        this.activity = parent;
        this.styleType = style;
        this.dialogId = id;
        this.cancelable = canCancel;
        this.finishOnDismiss = endSession;
        this.tag = tagId;
    }

    @Override
    public final void run() {
        FeralGameActivity ctx = this.activity;

        GameDialogFragment railroadDialog = new GameDialogFragment(0);
        railroadDialog.style = this.styleType;
        railroadDialog.activity = ctx;
        railroadDialog.dialogId = this.dialogId;
        railroadDialog.cancelable = this.cancelable;
        railroadDialog.finishOnDismiss = this.finishOnDismiss;

        FragmentManager frm = ctx.getFragmentManager();
        // The tag identifies the fragment within the FragmentManager.
        railroadDialog.show(frm, this.tag);
    }
}
