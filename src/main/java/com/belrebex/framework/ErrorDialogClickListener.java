/*
 * Reports startup state 3 to FeralGameActivity whichever dialog button is pressed.
 */
package com.belrebex.framework;

import android.content.DialogInterface;

public final class ErrorDialogClickListener implements DialogInterface.OnClickListener
{
	@Override
	public final void onClick(DialogInterface dialog, int button)
	{
		FeralGameActivity.startupState(3L, null);
	}
}
