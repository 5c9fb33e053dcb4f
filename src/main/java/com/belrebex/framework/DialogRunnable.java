package com.belrebex.framework;

import com.belrebex.framework.fragments.CommonDialogBase;
import com.belrebex.framework.fragments.FeralCommonDialog;

/**
 * Updates a dialog that is already shown; does nothing if no dialog with that id exists.
 */
public final class DialogRunnable implements Runnable {
  public DialogRunnable(int dialogId, String title, String message, float seconds, int status) {
    this.dialogId = dialogId;
    this.title = title;
    this.message = message;
    this.delay = seconds;
    this.style = status;
  }
  
  @Override
  public void run() {
    FeralCommonDialog gdCommon = (FeralCommonDialog) CommonDialogBase.getInstance(dialogId);
    
    if( gdCommon != null ) {
      gdCommon.updateProgress(title, message, delay, style);
    }
  }
  
  public final int dialogId;
  public final String title;
  public final String message;
  public final float delay;
  public final int style;
}
