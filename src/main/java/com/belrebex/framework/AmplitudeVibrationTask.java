/*
 * Timer task that turns the latest requested amplitude into a repeating vibration. A value is
 * handed over through pendingAmplitude under lock, and each run takes it. The static lastAmplitude
 * it records is read by AmplitudeIncrementer to boost waveform playback.
 */
package com.belrebex.framework;

import android.media.AudioAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;

public final class AmplitudeVibrationTask extends VibrationTask
{
	public int currentAmplitude;
	public final Object lock;
	/**
	 * -1 means nothing new is pending; run resets it to -1 after taking a value.
	 */
	public int pendingAmplitude;

	public AmplitudeVibrationTask(Vibrator vibrator, AudioAttributes attributes)
	{
		super(vibrator, attributes);
		this.lock = new Object();
		this.pendingAmplitude = -1;
	}

	@Override
	public final boolean cancel()
	{
		synchronized (this.lock)
		{
			this.pendingAmplitude = 0;
		}

		return super.cancel();
	}

	@Override
	public final void run()
	{
		AmplitudeVibrationTask.lastRunMillis = System.currentTimeMillis();
		int amplitude;
		synchronized (this.lock)
		{
			amplitude = this.pendingAmplitude;
			if (amplitude >= 0)
			{
				this.pendingAmplitude = -1;
			}
			else
			{
				amplitude = -1;
			}
		}

		// Only a pending value that differs from the one now playing changes anything.
		if (amplitude >= 0 && amplitude != this.currentAmplitude)
		{
			if (amplitude > 0 || this.currentAmplitude > 0)
			{
				VibrationEffect effect = null;

				// A value of 32 or less leaves effect null, which cancels the vibrator. From 33 to
				// 63 the value is scaled by (a - 32) / 32, so 48 becomes 24 and 40 becomes 10.
				if (amplitude > 32)
				{
					if (amplitude < 64)
					{
						amplitude = (int) (amplitude * ((amplitude - 32) / 32.0f));
					}

					if (!this.amplitudeControl && amplitude != VibrationEffect.MAX_AMPLITUDE)
					{
						// Without amplitude control, approximate the strength with a pulse of full intensity
						int activePhase = (int) (FeralVibration.vibrationPeriod * ((float) amplitude / VibrationEffect.MAX_AMPLITUDE));
						// E.g. a period of 100 and amplitude 128 give 50 ms active and 50
						// inactive. The delay is 0 to 37 and the remainder fills the rest, so the
						// pulse moves within a fixed-length cycle.
						int inactivePhase = FeralVibration.vibrationPeriod - activePhase;
						int delay = (int) Math.floor(Math.random() * inactivePhase * 0.75);
						int remaining = inactivePhase - delay;
						effect = VibrationEffect.createWaveform(new long[] {0L, delay, activePhase, remaining}, new int[] {0, 0, VibrationEffect.MAX_AMPLITUDE, 0}, 0);
					}
					else
					{
						effect = VibrationEffect.createWaveform(new long[] {0L, FeralVibration.vibrationPeriod}, new int[] {amplitude, amplitude}, 0);
					}
				}

				if (effect != null)
				{
					this.vibrator.vibrate(effect, this.attributes);
				}
				else
				{
					this.vibrator.cancel();
				}
			}
			// The scaled value is stored, so a repeated request of 48 compares unequal to 24 and
			// replays the effect.
			this.currentAmplitude = amplitude;
			AmplitudeVibrationTask.lastAmplitude = amplitude;
		}
	}

	public static long lastAmplitude;
	public static long lastRunMillis;
}
