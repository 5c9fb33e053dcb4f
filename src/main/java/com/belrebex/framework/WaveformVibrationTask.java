/*
 * Plays a long waveform in slices, one per timer run: each run takes up to
 * FeralVibration.vibrationPeriod entries, plays them once and keeps the rest. When amplitude
 * control is available, each slice is first boosted by the last live amplitude through
 * AmplitudeIncrementer.
 */
package com.belrebex.framework;

import android.media.AudioAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.Arrays;
import java.util.stream.IntStream;

public final class WaveformVibrationTask extends VibrationTask
{
	public int[] amplitudes;
	public long[] timings;

	public WaveformVibrationTask(Vibrator vibrator, AudioAttributes attributes, int[] amplitudes, long[] timings)
	{
		super(vibrator, attributes);
		this.amplitudes = amplitudes;
		this.timings = timings;
	}

	@Override
	public final void run()
	{
		long[] currentTimings;
		int[] currentAmplitudes;

		// E.g. 25 entries with a period of 10 play as 10, 10, then 5, and the last run cancels the
		// task. Both arrays must stay the same length, as createWaveform requires.
		if (this.timings.length > FeralVibration.vibrationPeriod)
		{
			currentTimings = Arrays.copyOfRange(this.timings, 0, FeralVibration.vibrationPeriod);
			currentAmplitudes = Arrays.copyOfRange(this.amplitudes, 0, FeralVibration.vibrationPeriod);
			this.timings = Arrays.copyOfRange(this.timings, FeralVibration.vibrationPeriod, this.timings.length);
			this.amplitudes = Arrays.copyOfRange(this.amplitudes, FeralVibration.vibrationPeriod, this.amplitudes.length);
		}
		else
		{
			currentTimings = this.timings;
			currentAmplitudes = this.amplitudes;
			cancel();
		}

		if (this.amplitudeControl && !FeralVibration.forceNoAmplitude)
		{
			IntStream.range(0, currentAmplitudes.length).parallel().forEach(new AmplitudeIncrementer(currentAmplitudes));
		}

		VibrationEffect effect = VibrationEffect.createWaveform(currentTimings, currentAmplitudes, -1);
		this.vibrator.vibrate(effect);
	}
}
