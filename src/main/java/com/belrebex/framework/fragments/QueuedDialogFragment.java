/*
 * Defers showing dialogs through a static flag and a queue shared by every instance. show queues
 * the dialog while canShowDialogs is false, and dismiss takes a queued dialog out of the queue
 * instead of going to a FragmentManager.
 */
package com.belrebex.framework.fragments;

import android.app.DialogFragment;
import android.app.FragmentManager;

import java.util.LinkedList;

/**
 * A dialog fragment whose show() waits until dialogs can be shown (the splash is up). Until then
 * it is kept in pendingDialogs, which GameActivityAction shows in order once the splash is up.
 */
public class QueuedDialogFragment extends DialogFragment
{
    public static boolean canShowDialogs = false;
    public static final LinkedList pendingDialogs = new LinkedList();
    /**
     * The tag given while queued, used when the queue shows it with a null tag.
     */
    public String pendingTag;

    @Override
    public void show(FragmentManager manager, String tag)
    {
        if (!canShowDialogs)
        {
            // The manager passed while queueing is not kept, so whatever shows the queue later
            // must supply one.
            pendingTag = tag;
            // Showing the same instance twice before the flag is set puts it in the queue twice.
            pendingDialogs.add(this);
            return;
        }

        if (tag == null)
        {
            tag = pendingTag;
        }
        super.show(manager, tag);
    }

    /**
     * A dialog still waiting in the queue is only taken out of it: it was never added to a
     * FragmentManager.
     */
    @Override
    public void dismiss()
    {
        if (pendingDialogs.remove(this))
        {
            return;
        }
        super.dismiss();
    }
}
