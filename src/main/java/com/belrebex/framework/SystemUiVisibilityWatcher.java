/*
 * Tracks system bar visibility for FeralGameActivity and keeps the game immersive. Each change is
 * reported to the activity and stored, and the hide check (DelayedTaskRunner mode 3) is posted 2 s
 * later on the main looper. Above API 30 it listens through window insets, otherwise through the
 * legacy visibility flags.
 */
package com.belrebex.framework;

import android.os.Build;
import android.os.Handler;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import g0.i0_2;

public final class SystemUiVisibilityWatcher implements OnApplyWindowInsetsListener, View.OnSystemUiVisibilityChangeListener
{
	public final FeralGameActivity activity;
	public final Handler handler;
	public final DelayedTaskRunner hideRunnable;
	public WindowInsetsCompat lastInsets;
	public int visibility;

	public SystemUiVisibilityWatcher(FeralGameActivity activity)
	{
		this.activity = activity;
		this.visibility = 0;
		this.handler = new Handler(activity.getMainLooper());
		this.hideRunnable = new DelayedTaskRunner(this, 3);
		if (Build.VERSION.SDK_INT > 30)
		{
			View decorView = activity.getWindow().getDecorView();
			i0_2.h(decorView, this);
		}
		else
		{
			activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
		}
	}

	@Override
	public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets)
	{
		// This path reports 1 or 0, while the legacy path passes the raw flag bits.
		FeralGameActivity.notifySystemUiVisibility(insets.isVisible(519) ? 1 : 0);
		this.lastInsets = insets;
		this.handler.postDelayed(this.hideRunnable, 2000L);
		return insets;
	}

	@Override
	public final void onSystemUiVisibilityChange(int visibility)
	{
		FeralGameActivity.notifySystemUiVisibility(visibility);
		this.visibility = visibility;
		this.handler.postDelayed(this.hideRunnable, 2000L);
	}
}
