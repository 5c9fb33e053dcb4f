/*
 * Runs one of three deferred UI actions on a game activity, chosen by mode, with code as the
 * action's argument.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.railroads_android.R;

public final class DelayedAction implements Runnable
{
    public final int               mode;
    public final FeralGameActivity activity;
    public final int               code;
    
    public DelayedAction(final FeralGameActivity activity, final int code, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.code = code;
    }

    @Override
    public final void run() {
        final int mode = this.mode;
        final FeralGameActivity activity = this.activity;
        final int code = this.code;
        switch (mode) {
            case 0: {
                // Code 1 asks for data-access permission, with the game's name put in place of the
                // #{game_name} placeholder. The two buttons are grant and quit, and the choice
                // goes to a DialogResultHandler in mode 2.
                if (code == 1) {
                    FeralCommonDialog.showDialog(activity, new DialogResultHandler(activity, 2), activity.getResources().getString(R.string.GenericUI_RequestAndroidDataPermission_Header), activity.getResources().getString(R.string.GenericUI_RequestAndroidDataReadPermission_Body).replace("#{game_name}", activity.getGameName()), activity.getResources().getString(R.string.GenericUI_GrantAccess), activity.getResources().getString(R.string.Startup_Quit));
                    return;
                }
                // Any other code shows a notice with no title and a single continue button,
                // answered by a DialogDismissHandler in mode 0.
                FeralCommonDialog.showDialog(activity, new DialogDismissHandler(0), (String)null, activity.getResources().getString(R.string.GenericUI_RequireCorrectData).replace("#{game_name}", activity.getGameName()), activity.getResources().getString(R.string.GenericUI_Continue), (String)null);
                break;
            }
            case 1: {
                final FeralOffscreenWebView offscreenWebView = activity.offscreenWebView;
                if (offscreenWebView != null) {
                    // The snapshot callback runs once the web view's current content is ready to
                    // draw. With no offscreen view the request is dropped silently.
                    offscreenWebView.postVisualStateCallback(0L, new WebViewSnapshotCallback(offscreenWebView, code));
                    return;
                }
                break;
            }
            default: {
                // Every mode other than 0 and 1 lands here. For example, mode 2 with code 5 calls
                // hideAlertDialog(5, 0).
                activity.hideAlertDialog(code, 0);
                break;
            }
        }
    }
}
