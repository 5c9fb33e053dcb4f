/*
 * Runnable that sends a progress update (title, message, progress and result code) to the common
 * dialog registered under dialogId.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.CommonDialogBase;
import com.belrebex.framework.fragments.FeralCommonDialog;

public final class DialogRunnable implements Runnable {
  public DialogRunnable(int dialogId, String title, String message, float progress, int resultCode) {
    this.dialogId = dialogId;
    this.title = title;
    this.message = message;
    this.progress = progress;
    this.resultCode = resultCode;
  }
  
  @Override
  public void run() {
    // The lookup result is cast to FeralCommonDialog; when no dialog is registered under the id,
    // the update is dropped.
    FeralCommonDialog dialog = (FeralCommonDialog) CommonDialogBase.getInstance(dialogId);
    
    if( dialog != null ) {
      dialog.updateProgress(title, message, progress, resultCode);
    }
  }
  
  public final int dialogId;
  public final String title;
  public final String message;
  public final float progress;
  public final int resultCode;
}
