/*
 * Checks the vibration and utility rules the engine relies on, under Robolectric with the
 * application's Vibrator, whose shadow reports whether it is vibrating or cancelled. Most cases
 * set static fields of FeralVibration and AmplitudeVibrationTask, call the static entry points,
 * then wait on the shadow, because playback may reach the vibrator from another thread. tearDown
 * stops any vibration and puts those statics back, so no case leaks into the next. Two cases cover
 * Utilities instead: how VariantData compares numbers, and that zipFiles refuses a tree it cannot
 * list.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;

import java.io.File;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The vibration rules under the engine's calls. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest
{
    /**
     * One Vibrator serves the whole case: enableVibration hands it to FeralVibration, and the
     * assertions read its shadow.
     */
    private final Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);

    @After
    public void tearDown()
    {
        // The statics outlive each case, so playback is stopped first. Then every field a case
        // changes is set back to what the other cases expect: no instance, amplitude forced off, a
        // period of 100 and a last amplitude of 0.
        FeralVibration.stopVibrate();
        FeralVibration.instance = null;
        FeralVibration.forceNoAmplitude = true;
        FeralVibration.vibrationPeriod = 100;
        AmplitudeVibrationTask.lastAmplitude = 0;
    }

    /** Makes an enabled FeralVibration on the test's vibrator the one in use. */
    private void enableVibration()
    {
        // The vibration is built, pointed at the test's vibrator and enabled before it is
        // installed as FeralVibration.instance, the instance the cases then drive through the
        // static calls.
        FeralVibration vibration = new FeralVibration();
        vibration.vibrator = vibrator;
        vibration.enabled = true;
        FeralVibration.instance = vibration;
    }

    /** Waits up to two seconds for the vibration thread to reach a state. */
    private static void await(java.util.function.BooleanSupplier state) throws InterruptedException
    {
        // At most 100 polls of 20 ms, about two seconds. It returns quietly on timeout, so each
        // caller asserts the state itself afterwards.
        for (int i = 0; i < 100 && !state.getAsBoolean(); ++i)
            Thread.sleep(20);
    }

    /** The chunk that plays gets the boost; the rest waits unchanged, even when it is shorter. */
    @Test
    public void waveformBoostsOnlyThePlayingChunk()
    {
        // Amplitude control is on and not forced off, so the task takes its amplitude path. A 2 ms
        // period and a last amplitude of 10 set up the boost the second run shows.
        shadowOf(vibrator).setHasAmplitudeControl(true);
        FeralVibration.forceNoAmplitude = false;
        FeralVibration.vibrationPeriod = 2;
        AmplitudeVibrationTask.lastAmplitude = 10;
        // Three chunks of 5 ms each, at amplitudes 100, 250 and 100.
        WaveformVibrationTask task = new WaveformVibrationTask(vibrator, null, new int[] { 100, 250, 100 }, new long[] { 5, 5, 5 });
        task.run();
        // After one run only the first chunk's amplitude, 100, is in the task's array, and the
        // vibrator is playing.
        assertArrayEquals(new int[] { 100 }, task.amplitudes);
        assertTrue(shadowOf(vibrator).isVibrating());
        task.run();
        // The second run leaves a single amplitude of 110, which is the same 100 plus the last
        // amplitude of 10.
        assertArrayEquals(new int[] { 110 }, task.amplitudes);
    }

    /** A pattern with no amplitude run in the last period, as right after start, still plays. */
    @Test
    public void patternPlaysWithNoRecentAmplitudeRun() throws Exception
    {
        enableVibration();
        // A lastRunMillis of 0 puts no amplitude run inside the current period.
        AmplitudeVibrationTask.lastRunMillis = 0;
        FeralVibration.vibratePattern(new int[] { 200 }, new long[] { 50 });
        // vibratePattern may start playback on another thread, so the case waits for the shadow
        // before asserting.
        await(() -> shadowOf(vibrator).isVibrating());
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    /** A float variant equals the same double; an integer variant is unequal to a non-number. */
    @Test
    public void variantNumbersCompareWithoutRounding()
    {
        Utilities.VariantData tenth = new Utilities.VariantData(Utilities.VariantData.TYPE_FLOAT);
        // The stored double is compared with the literal 0.1 exactly, so any rounding on either
        // side would make equals fail.
        tenth.mFloat = 0.1;
        assertTrue(tenth.equals(0.1));
        // A fresh integer variant must not equal the float variant.
        assertFalse(new Utilities.VariantData(Utilities.VariantData.TYPE_INTEGER).equals(tenth));
    }

    /** A tree with a path that can't be listed (a link to a gone file, even for root) is not zipped. */
    @Test
    public void zipOfAnUnlistableTreeFails() throws Exception
    {
        // The directory holds one symbolic link whose target, gone, is never created, so walking
        // the tree meets a path that cannot be read. zipFiles must then report false.
        File dir = java.nio.file.Files.createTempDirectory("save").toFile();
        java.nio.file.Files.createSymbolicLink(new File(dir, "link").toPath(), new File(dir, "gone").toPath());
        assertFalse(Utilities.Files.zipFiles(new File(dir, "save.zip"), new String[] { dir.getPath() }, null, null, null));
    }

    /**
     * A 200 ms vibrate through the installed instance must reach the vibrator, and stopVibrate
     * must cancel it.
     */
    @Test
    public void amplitudeRumbleStartsAndStops() throws Exception
    {
        enableVibration();
        FeralVibration.vibrate(200);
        // Both start and stop reach the vibrator asynchronously, so each is awaited before its
        // assertion.
        await(() -> shadowOf(vibrator).isVibrating());
        assertTrue(shadowOf(vibrator).isVibrating());
        FeralVibration.stopVibrate();
        await(() -> shadowOf(vibrator).isCancelled());
        assertTrue(shadowOf(vibrator).isCancelled());
    }
}
