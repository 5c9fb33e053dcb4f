/*
 * Ends a vibration: cancels its whole Timer, dropping tasks still scheduled on it, then stops the
 * vibrator.
 */
package com.belrebex.framework;

import android.os.Vibrator;

import java.util.Timer;

public final class VibrationStopTask extends VibrationTask
{
	public final Timer timer;

	public VibrationStopTask(Vibrator vibrator, Timer timer)
	{
		super(vibrator, null);
		this.timer = timer;
	}

	@Override
	public final void run()
	{
		this.timer.cancel();
		this.vibrator.cancel();
	}
}
