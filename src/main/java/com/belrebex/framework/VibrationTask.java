/*
 * Base for timer-scheduled vibration tasks; amplitudeControl is fixed at construction, so a later
 * change to FeralVibration.forceNoAmplitude is not seen through it.
 */
package com.belrebex.framework;

import android.media.AudioAttributes;
import android.os.Vibrator;

import java.util.TimerTask;

public abstract class VibrationTask extends TimerTask
{
	public final AudioAttributes attributes;
	public final boolean amplitudeControl;
	public final Vibrator vibrator;

	public VibrationTask(Vibrator vibrator, AudioAttributes audioAttributes)
	{
		this.vibrator = vibrator;
		this.attributes = audioAttributes;
		this.amplitudeControl = vibrator.hasAmplitudeControl() && !FeralVibration.forceNoAmplitude;
	}
}
