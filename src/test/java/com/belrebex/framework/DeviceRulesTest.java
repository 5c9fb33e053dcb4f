package com.belrebex.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The vibration rules under the engine's calls. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest
{
    private final Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);

    @After
    public void tearDown()
    {
        FeralVibration.stopVibrate();
        FeralVibration.instance = null;
        FeralVibration.forceNoAmplitude = true;
        FeralVibration.vibrationPeriod = 100;
        AmplitudeVibrationTask.lastAmplitude = 0;
    }

    /** The chunk that plays gets the boost; the rest waits unchanged, even when it is shorter. */
    @Test
    public void waveformBoostsOnlyThePlayingChunk()
    {
        shadowOf(vibrator).setHasAmplitudeControl(true);
        FeralVibration.forceNoAmplitude = false;
        FeralVibration.vibrationPeriod = 2;
        AmplitudeVibrationTask.lastAmplitude = 10;
        WaveformVibrationTask task = new WaveformVibrationTask(vibrator, null, new int[] { 100, 250, 100 }, new long[] { 5, 5, 5 });
        task.run();
        assertArrayEquals(new int[] { 100 }, task.amplitudes);
        assertTrue(shadowOf(vibrator).isVibrating());
        task.run();
        assertArrayEquals(new int[] { 110 }, task.amplitudes);
    }

    @Test
    public void amplitudeRumbleStartsAndStops() throws Exception
    {
        FeralVibration vibration = new FeralVibration();
        vibration.vibrator = vibrator;
        vibration.enabled = true;
        FeralVibration.instance = vibration;
        FeralVibration.vibrate(200);
        for (int i = 0; i < 100 && !shadowOf(vibrator).isVibrating(); ++i)
            Thread.sleep(20);
        assertTrue(shadowOf(vibrator).isVibrating());
        FeralVibration.stopVibrate();
        for (int i = 0; i < 100 && !shadowOf(vibrator).isCancelled(); ++i)
            Thread.sleep(20);
        assertTrue(shadowOf(vibrator).isCancelled());
    }
}
