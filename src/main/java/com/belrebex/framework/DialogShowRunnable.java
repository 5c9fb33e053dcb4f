/*
 * Runnable that shows a common dialog for a game activity. It first closes the activity's overlay
 * if that overlay is open, then shows the dialog while holding the shared dialog lock. If
 * delaySeconds is positive, it also schedules a type 2 DelayedAction for the same dialog id.
 */
package com.belrebex.framework;

import android.os.Handler;

import com.belrebex.framework.fragments.FeralCommonDialog;

public final class DialogShowRunnable implements Runnable {
  public DialogShowRunnable(
      FeralGameActivity activity,
      int dialogId,
      String title,
      String content,
      String explanation,
      String[] options,
      int[] optionIds,
      FeralCommonDialog.Component[] components,
      float seconds) {
    this.activity = activity;
    this.id = dialogId;
    this.title = title;
    this.message = content;
    this.explanation = explanation;
    this.options = options;
    this.optionIds = optionIds;
    this.components = components;
    this.delaySeconds = seconds;
  }

  @Override
  public void run() {
    // A null overlay is skipped; an open overlay is closed with animation before the dialog
    // appears.
    if (activity.overlay != null) {
      if (activity.overlay.isOverlayOpened()) {
        activity.overlay.animateOpen(false);
      }
    }

    synchronized (FeralGameActivity.dialogLock) {
      FeralCommonDialog.show(id, activity, activity, title, message, explanation, options, optionIds, components);
      if (delaySeconds > 0.0F) {
        // Seconds become rounded milliseconds, so 1.5 seconds posts after 1500 ms. The no-argument
        // Handler binds to the current thread's Looper, so run must execute on a thread that has
        // one.
        new Handler().postDelayed(new DelayedAction(activity, id, 2), Math.round(delaySeconds * 1000.0F));
      }
    }
  }
  
  public final FeralGameActivity activity;
  public final int id;
  public final String title;
  public final String message;
  public final String explanation;
  public final String[] options;
  public final int[] optionIds;
  public final FeralCommonDialog.Component[] components;
  public final float delaySeconds;
}
