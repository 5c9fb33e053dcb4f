/*
 * Static wrappers for two API 30 calls; null package, pid 0 and max 0 request every recorded exit
 * of the caller's own package.
 */
package com.belrebex.framework;

import android.app.ActivityManager;
import android.view.WindowInsetsController;

import java.util.List;

public abstract class SystemApiHelper
{
	public static List getExitReasons(ActivityManager activityManager)
	{
		return activityManager.getHistoricalProcessExitReasons(null, 0, 0);
	}

	public static void setSwipeBarsBehavior(WindowInsetsController insetsController)
	{
		insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
	}
}
