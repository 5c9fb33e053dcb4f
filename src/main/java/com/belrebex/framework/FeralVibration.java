/*
 * Vibration is driven through static methods that act on one shared instance holding a Vibrator
 * and a Timer. A steady vibration is one repeating AmplitudeVibrationTask run every
 * vibrationPeriod ms, and later calls can only raise its pending amplitude. A pattern is split
 * into WaveformVibrationTasks lined up with that period. stopVibrate hands the timer to a stop
 * task and forgets it, so the next call builds a new timer, and every static method does nothing
 * while instance is null.
 */
package com.belrebex.framework;

import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.os.Vibrator;

import androidx.annotation.Keep;

import java.util.Arrays;
import java.util.Timer;

class FeralVibration {
    public static FeralVibration instance;
    /**
     * Milliseconds between runs of the repeating tasks; it is read when a task is scheduled, so a
     * change applies only to tasks scheduled afterwards.
     */
    public static int vibrationPeriod = 100;
    public static boolean forceNoAmplitude = true;
    public Vibrator vibrator;
    public AmplitudeVibrationTask vibrationTask;
    public Timer timer;
    public AudioAttributes audioAttributes;
    /**
     * Gate for all vibration calls; when it is false, vibrate and vibratePattern only create the
     * timer.
     */
    public boolean enabled;

    @SuppressLint("NewApi")
    @Keep
    public static boolean isAmplitudeSupported() {
        if (!isSupported())
            return false;
        // Reached only after isSupported, so instance and its vibrator are non-null.
        return instance.vibrator.hasAmplitudeControl();
    }

    @Keep
    public static boolean isSupported() {
        return (instance != null) && (instance.vibrator != null) && instance.vibrator.hasVibrator();
    }

    @Keep
    public static void setForceNoAmplitude(boolean noAmplitude) {
        forceNoAmplitude = noAmplitude;
    }

    @Keep
    public static void setVibrationPeriod(int period) {
        // Zero or negative periods are ignored and the old value stays, which is 100 by default.
        if (period > 0)
            vibrationPeriod = period;
    }

    @Keep
    public static void stopVibrate() {
        if (instance != null && (instance.timer != null) && (instance.vibrator != null)) {
            // The stop task runs at once on the timer being dropped, and then both fields are
            // cleared.
            instance.timer.schedule(new VibrationStopTask(instance.vibrator, instance.timer), 0);
            instance.timer = null;
            instance.vibrationTask = null;
        }
    }

    @Keep
    public static void vibrate(int amplitude) {
        if (instance != null) {
            if (instance.timer == null) {
                // Created lazily because stopVibrate leaves the timer null.
                instance.timer = new Timer("FeralVibration");
            }

            instance.vibrateWithAmplitude(amplitude);
        }
    }

    @Keep
    public static void vibratePattern(int[] amplitudes, long[] timings) {
        if (instance != null) {
            if (instance.timer == null) {
                instance.timer = new Timer("FeralVibration");
            }

            final FeralVibration inst = instance;
            AudioAttributes attrs = inst.audioAttributes;

            if (inst.enabled && inst.vibrator != null) {
                // delay is the time left in the current period; with a period of 100 and the last
                // run 30 ms ago, delay is 70. With 5 timings and delay 3, entries 0 to 2 play now
                // and the rest repeat every period starting 3 ms later. When no run came within the
                // last period, as right after start, the time since it counts modulo the period.
                int delay = (int) (vibrationPeriod - (System.currentTimeMillis() - AmplitudeVibrationTask.lastRunMillis) % vibrationPeriod);
                // Empty timings give firstCount 0, and then nothing is scheduled. Otherwise delay
                // lies between 1 and vibrationPeriod, so at least one entry plays at once.
                // amplitudes is expected to be at least as long as timings.
                int firstCount = Math.min(timings.length, delay);
                if (firstCount > 0) {
                    int[] amps = Arrays.copyOfRange(amplitudes, 0, firstCount);
                    long[] times = Arrays.copyOfRange(timings, 0, firstCount);
                    WaveformVibrationTask task = new WaveformVibrationTask(inst.vibrator, attrs, amps, times);
                    inst.timer.schedule(task, 0);
                    if (timings.length - firstCount > 0) {
                        amps = Arrays.copyOfRange(amplitudes, firstCount, amplitudes.length);
                        times = Arrays.copyOfRange(timings, firstCount, timings.length);
                        task = new WaveformVibrationTask(inst.vibrator, attrs, amps, times);
                        // The remainder task repeats every period with no end of its own.
                        inst.timer.schedule(task, delay, vibrationPeriod);
                    }
                }
            }
        }
    }

    public final void vibrateWithAmplitude(int amplitude) {
        AmplitudeVibrationTask newTask;

        if (!enabled || (vibrator == null))
            return;

        // While a task is already running, the call only raises that task's pending amplitude
        // under its lock; for example, pending 80 and a call with 50 leaves 80.
        if (vibrationTask != null) {
            synchronized (vibrationTask.lock) {
                if (amplitude > vibrationTask.pendingAmplitude)
                    vibrationTask.pendingAmplitude = amplitude;
            }
            return;
        }

        newTask = new AmplitudeVibrationTask(vibrator, audioAttributes);
        if (vibrationTask != null)
            vibrationTask.cancel();

        synchronized (newTask.lock) {
            // The same keep-the-larger rule sets the first amplitude of the new task.
            if (amplitude > newTask.pendingAmplitude)
                newTask.pendingAmplitude = amplitude;
        }

        vibrationTask = newTask;
        // Runs at once and then every vibrationPeriod ms; it expects timer to be set, as vibrate
        // and setVibrator arrange.
        timer.schedule(newTask, 0, vibrationPeriod);
    }

    public final void setVibrator(Vibrator vibrator) {
        // The old vibrator is stopped, and its repeating task is cancelled and purged, before the
        // swap.
        if (this.vibrator != null && this.vibrator.hasVibrator()) {
            this.vibrator.cancel();
        }

        if (vibrationTask != null) {
            vibrationTask.cancel();
            vibrationTask = null;
        }

        if (timer != null) {
            timer.purge();
        }

        // Acts on the static instance while the old vibrator is still in place, since stopVibrate
        // needs a non-null vibrator.
        stopVibrate();
        this.vibrator = vibrator;

        if (vibrator != null) {
            if (timer == null) {
                timer = new Timer("FeralVibration");
            }
            // Starts the repeating task at amplitude 0, so later vibrate calls only raise its
            // amplitude; this does nothing while enabled is false.
            vibrateWithAmplitude(0);
        }
    }

    public FeralVibration() {}
}
