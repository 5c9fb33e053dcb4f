/*
 * Runnable that shows the create-or-sync save profile dialog, built from strings of the activity
 * held by the owning MigrationController. Its two buttons, sync and keep, carry the values 1 and
 * 2, and the owner is passed to showChoiceDialog as the receiver of the choice.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.railroads_android.R;

public final class SaveProfileDialogTask implements Runnable {
    public final MigrationController owner;

    public SaveProfileDialogTask(MigrationController migrationCtrl) {
        this.owner = migrationCtrl;
    }

    @Override
    public final void run() {
        FeralGameActivity activity = this.owner.activity;
        String title = activity.getString(R.string.GenericUI_CreateOrSyncSaveProfile_Title);
        String message = activity.getString(R.string.GenericUI_CreateOrSyncSaveProfile_Body);
        String[] strings = new String[2];
        strings[0] = activity.getString(R.string.GenericUI_GoogleDriveFileDeletion_SyncButton);
        strings[1] = activity.getString(R.string.GenericUI_iCloudFileDeletion_KeepButton);
        FeralCommonDialog.showChoiceDialog(0, activity, this.owner, null, title, message, strings, new int[]{1, 2}, null);
    }
}
