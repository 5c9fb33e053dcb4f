/*
 * Raises each element of an amplitude array by AmplitudeVibrationTask.lastAmplitude, capped at
 * MAX_AMPLITUDE (255); each call writes only its own index, so parallel calls never touch the same
 * slot.
 */
package com.belrebex.framework;

import android.os.VibrationEffect;

import java.util.function.IntConsumer;

public final class AmplitudeIncrementer implements IntConsumer
{
	public final int[] amplitudes;

	public AmplitudeIncrementer(int[] amplitudes)
	{
		this.amplitudes = amplitudes;
	}

	@Override
	public final void accept(int index)
	{
		long newAmplitude = amplitudes[index] + AmplitudeVibrationTask.lastAmplitude;
		// E.g. 200 plus a last amplitude of 100 gives 300, stored as 255.
		if (newAmplitude < VibrationEffect.MAX_AMPLITUDE)
		{
			amplitudes[index] = (int) newAmplitude;
		}
		else
		{
			amplitudes[index] = VibrationEffect.MAX_AMPLITUDE;
		}
	}
}
