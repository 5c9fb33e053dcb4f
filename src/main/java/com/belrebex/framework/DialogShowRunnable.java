package com.belrebex.framework;

import android.os.Handler;

import com.belrebex.framework.fragments.FeralCommonDialog;

/**
 * Shows a common dialog and, when delaySeconds is positive, posts DelayedAction type 2 for that
 * dialog after the delay.
 */
public final class DialogShowRunnable implements Runnable {
  public DialogShowRunnable(
      FeralGameActivity activity,
      int dialogId,
      String title,
      String content,
      String dialogClass,
      String[] options,
      int[] optionIds,
      FeralCommonDialog.Component[] components,
      float seconds) {
    this.activity = activity;
    this.id = dialogId;
    this.title = title;
    this.message = content;
    this.footer = dialogClass;
    this.options = options;
    this.optionIds = optionIds;
    this.components = components;
    this.delaySeconds = seconds;
  }

  @Override
  public void run() {
    FeralGameActivity fa = activity;
    int dialogId = id;
    String title = this.title;
    String content = message;
    String dialogClass = footer;
    String[] options = this.options;
    int[] optionIds = this.optionIds;
    com.belrebex.framework.fragments.FeralCommonDialog.Component[] components = this.components;
    float seconds = delaySeconds;
    // An open overlay is animated shut before the dialog appears.
    if (fa.overlay != null) {
      if (fa.overlay.isOverlayOpened()) {
        fa.overlay.animateOpen(false);
      }
    }

    synchronized (FeralGameActivity.dialogLock) {
      FeralCommonDialog.show(dialogId, fa, fa, title, content, dialogClass, options, optionIds, components);
      // Only positive delays schedule anything; 1.5 seconds becomes 1500 ms.
      if (seconds > 0.0F) {
        // new Handler() binds to the current thread's Looper, so run() must execute on a Looper
        // thread.
        Handler handlerTmp = new Handler();
        handlerTmp.postDelayed(new DelayedAction(fa, dialogId,
                2), Math.round(seconds * 1000.0F));
      }
    }
  }
  
  public final FeralGameActivity activity;
  public final int id;
  public final String title;
  public final String message;
  public final String footer;
  public final String[] options;
  public final int[] optionIds;
  public final FeralCommonDialog.Component[] components;
  public final float delaySeconds;
}
