/*
 * Sign-in completion handler whose behaviour depends on mType and whose owner type depends on it
 * too. Type 0 passes a signed-in account to the helper, or launches the interactive sign-in intent
 * on failure. Type 1 reports the player's display name, or null, to the activity. All other types
 * complete a cloud drive sync whatever the task's outcome.
 */
package com.belrebex.framework;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class SignInCompleteListener
    implements OnCompleteListener {
  public final Object owner;

  public SignInCompleteListener(Object theOwner, int type) {
    mType = type;
    owner = theOwner;
  }

  @Override
  public void onComplete(Task task) {
    switch (mType) {
      case 0:
        {
        GoogleSignInHelper helper = (GoogleSignInHelper) owner;
        if (task.isSuccessful()) {
          // The signed in account is stored in the result.
          helper.onSignedIn((GoogleSignInAccount) task.getResult());
        } else {
          // Player will need to sign in explicitly via UI
          helper.services.activity.startActivityForResult(helper.signInClient.getSignInIntent(), 1001);
        }
        }
        break;
      case 1:
        {
        GoogleSignInHelper helper = (GoogleSignInHelper) owner;
        String googlePlayPlayerName = null;
        Player player = null;
        if (task.isSuccessful()) {
          // Retrieve player
          player = (Player) task.getResult();
        }
        if (player != null) {
          googlePlayPlayerName = player.getDisplayName();
        }

        // This is called on failure too, with a null name, and always passes true.
        helper.services.activity.onGooglePlayConnected(googlePlayPlayerName, true);
        }
        break;
      default:
        // Here the owner must be a FeralCloudDrive; completeSync runs even when the task failed.
        FeralCloudDrive.completeSync((FeralCloudDrive) owner);
        break;
    }
  }

  public final int mType;
}
