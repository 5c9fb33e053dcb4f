/*
 * Creates a GameDialogFragment from stored settings and shows it through the activity's
 * FragmentManager. Each run makes a new fragment.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.GameDialogFragment;

/**
 * Builds a dialog fragment and shows it. Every field is copied into the fragment before show so it
 * is present when the fragment is created.
 */
public final class CustomDialogShowRunnable implements Runnable {
    public final FeralGameActivity activity;
    public final int layoutId;
    public final int dialogId;
    public final boolean cancelable;
    public final String tag;
    public final boolean finishOnDismiss;

    /**
     * endSession is stored as finishOnDismiss, and tagId is kept for show rather than set on the
     * fragment.
     */
    public CustomDialogShowRunnable(FeralGameActivity parent, int layoutId, int id, boolean canCancel, boolean endSession, String tagId) {
        this.activity = parent;
        this.layoutId = layoutId;
        this.dialogId = id;
        this.cancelable = canCancel;
        this.finishOnDismiss = endSession;
        this.tag = tagId;
    }

    @Override
    public final void run() {
        // A new fragment on every run means running this twice shows two dialogs under the same
        // tag.
        GameDialogFragment dialog = new GameDialogFragment();
        dialog.layoutId = this.layoutId;
        dialog.activity = this.activity;
        dialog.dialogId = this.dialogId;
        dialog.cancelable = this.cancelable;
        dialog.finishOnDismiss = this.finishOnDismiss;

        // The tag identifies the fragment within the FragmentManager.
        dialog.show(this.activity.getFragmentManager(), this.tag);
    }
}
