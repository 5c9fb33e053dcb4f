/*
 * Turns a finished common dialog into the game activity's next step, with handlerId choosing which
 * dialog's answer is read. The Drive-sync and sign-in handlers (0 and 3) set signInResolved and
 * call continueStartup only when awaitingSignIn is set. The other handlers clear user data,
 * request storage read permission, open the store listing, or end a Drive migration.
 */
package com.belrebex.framework;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.belrebex.framework.fragments.DialogListener;
import com.belrebex.framework.fragments.FeralCommonDialog;

/**
 * handlerId selects which dialog this responds to. onDialogComplete always returns false.
 */
public final class DialogResultHandler implements DialogListener {
   public final FeralGameActivity activity;
   public final int handlerId;

   public DialogResultHandler(FeralGameActivity parent, int id) {
      this.handlerId = id;
      this.activity = parent;
   }

   @Override
   public final boolean onDialogComplete(FeralCommonDialog dialog, int which, int result, Object[] args) {
      switch (this.handlerId) {
       case 0: {
         FeralGameActivity ctx = this.activity;

         boolean useDriveSave;
         // result 1 means Drive sync was chosen.
         if (result == 1) {
            useDriveSave = true;
         } else {
            useDriveSave = false;
         }

         // The choice is saved before the network check. So with result 1 and network type 0, the
         // stored preference stays true, while this run skips the permission request and continues
         // startup.
         SharedPreferences prefs = ctx.getPrefs();
         SharedPreferences.Editor editor = prefs.edit();
         editor.putBoolean("UseDriveSaveSync", useDriveSave).apply();

         if (useDriveSave && ctx.getNetworkType() == 0) {
            useDriveSave = false;
         }

         if (useDriveSave) {
            ctx.googlePlay.requestDrivePermission();
            useDriveSave = true;
         }

         if (useDriveSave == false) {
            ctx.signInResolved = true;
            if (ctx.awaitingSignIn) {
               ctx.continueStartup(true);
            }
         }
         break;
      }
      case 1: {
         FeralGameActivity.completeUserDataClear(this.activity, which, result);
         break;
      }
      case 2: {
         FeralGameActivity ctx = this.activity;

         // Here which, not result, picks the button: 1 asks for read permission, 2 exits the
         // process with status 1, and other values do nothing.
         if (which == 1) {
            if (ctx.requestPermission(1, "android.permission.READ_EXTERNAL_STORAGE", "RequestedRead")) {
               ctx.googlePlay.checkObbFiles();
            }

            // RequestedRead is stored whether or not the request returned true.
            SharedPreferences prefs = ctx.getPrefs();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("RequestedRead", true).apply();

         } else if (which == 2) {
            System.exit(1);
         }
         break;
      }
      case 3: {
         FeralGameActivity ctx = this.activity;

         ctx.signInResolved = true;
         if (ctx.awaitingSignIn) {
            ctx.continueStartup(true);
         }
         break;
      }
      case 4: {
         FeralGameActivity ctx = this.activity;

         if (which == 1) {
            SharedPreferences prefs = ctx.getPrefs();
            SharedPreferences.Editor editor = prefs.edit();
            // HasReviewed is saved before the store is opened, and the intent is bound to the Play
            // Store app package.
            editor.putBoolean("HasReviewed", true).apply();

            Intent intent = new Intent("android.intent.action.VIEW");
            Uri storeUrl = Uri.parse("https://play.google.com/store/apps/details?id=" + ctx.getPackageName());
            intent.setData(storeUrl);
            intent.setPackage("com.android.vending");

            ctx.startActivity(intent);
         }
         break;
      }
      default: {
         FeralGameActivity ctx = this.activity;

         if (which == 2) {
            // Button 2 marks the migration finished before telling the activity to finish the
            // Drive backup.
            MigrationController webHandler = ctx.migrationController;
            webHandler.finished = true;
            webHandler.gameActivity.finishDriveBackup();
         }
         break;
      }
      }

      return false;
   }
}
