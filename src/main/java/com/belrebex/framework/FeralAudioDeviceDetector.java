/*
 * Tracks the audio devices the system reports through AudioDeviceCallback, along with the game's
 * audio focus, and reports both to the game activity. Added and removed devices go into output and
 * input lists under one static lock, together with a set of addresses of Bluetooth and BLE type
 * devices. After any real change, notifyAudioState builds a summary from getOutputState and
 * hasInputDevice and passes it to externalAudioChanged. requestAudioFocus asks AudioManager for
 * game focus with this object as the listener, so later changes arrive in onAudioFocusChange, and
 * both paths report the focus through audioFocusChanged.
 */
package com.belrebex.framework;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FeralAudioDeviceDetector extends AudioDeviceCallback implements AudioManager.OnAudioFocusChangeListener
{
    /**
     * gameContext is used only to look up the audio service in requestAudioFocus; gameActivity
     * receives every report and may be null, which each call site checks before calling it.
     */
    public final FeralGameActivity gameContext;
    public final FeralGameActivity gameActivity;
    /**
     * Set true only by an AUDIOFOCUS_GAIN change or a granted request, and set false by every
     * other focus change; it is not guarded by deviceLock.
     */
    public boolean audioFocusGranted;

    /**
     * Static, so every detector instance shares one lock; it guards outputDevices, inputDevices
     * and connectedAddresses together.
     */
    public static final Object deviceLock = new Object();
    public ArrayList<AudioDeviceInfo> outputDevices;
    public ArrayList<AudioDeviceInfo> inputDevices;
    /**
     * Holds the address of each listed device of the four Bluetooth and BLE types; being a set,
     * one address reported by several devices is kept once.
     */
    public final HashSet<String> connectedAddresses;

    public FeralAudioDeviceDetector(FeralGameActivity context, FeralGameActivity activity)
    {
        gameContext = context;
        gameActivity = activity;
        audioFocusGranted = false;

        outputDevices = new ArrayList<>();
        inputDevices = new ArrayList<>();
        connectedAddresses = new HashSet<>();
    }


    /**
     * Each query takes the lock on its own, so the two values passed on are read at slightly
     * different moments rather than as one snapshot.
     */
    public final void notifyAudioState()
    {
        if (gameActivity != null)
        {
            boolean[] audioState = getOutputState();
            boolean hasInput = hasInputDevice();
            // Argument order is external output present, Bluetooth output present, headset input
            // present.
            gameActivity.externalAudioChanged(audioState[0], audioState[1], hasInput);
        }
    }

    /**
     * True only when a listed input is a source of the wired, USB, SCO or BLE headset type, so a
     * built-in microphone never counts; an empty list gives false.
     */
    public final boolean hasInputDevice()
    {
        synchronized(deviceLock)
        {
            for (AudioDeviceInfo dev : inputDevices)
            {
                if (dev.isSource() && (dev.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                                      dev.getType() == AudioDeviceInfo.TYPE_USB_HEADSET ||
                                      dev.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                                      dev.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET))
                {
                    return true;
                }
            }
            return false;
        }
    }

    // Returns state as [externalPresent, bluetoothPresent]
    public final boolean[] getOutputState()
    {
        synchronized(deviceLock)
        {
            for (AudioDeviceInfo dev : outputDevices)
            {
                if (dev.isSink())
                {
                    // The first listed sink of an external type ends the search, and the second
                    // flag reflects only that device's address. For example, a wired headset
                    // listed before an A2DP device gives {true, false}. Built-in speakers and
                    // types missing from this test are passed over, and with none matched the
                    // result is {false, false}.
                    if (dev.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET || dev.getType() == AudioDeviceInfo.TYPE_BLE_SPEAKER || dev.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || dev.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || dev.getType() == AudioDeviceInfo.TYPE_DOCK || dev.getType() == AudioDeviceInfo.TYPE_USB_DEVICE || dev.getType() == AudioDeviceInfo.TYPE_USB_HEADSET || dev.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || dev.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET)
                    {
                        return new boolean[] { true, connectedAddresses.contains(dev.getAddress()) };
                    }
                }
            }
        }
        return new boolean[] { false, false };
    }


    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices)
    {
        super.onAudioDevicesAdded(addedDevices);

        // Only devices not yet listed are collected here; these lists decide both what is appended
        // and whether a notification is sent.
        ArrayList<AudioDeviceInfo> addedOutputDevices = new ArrayList<AudioDeviceInfo>();
        ArrayList<AudioDeviceInfo> addedInputDevices = new ArrayList<AudioDeviceInfo>();

        synchronized(deviceLock)
        {
            for (int i = 0 ; i < addedDevices.length; i++)
            {
                AudioDeviceInfo addedInfo = addedDevices[i];
                // Device details are read but not used
                Objects.toString(addedInfo.getProductName());
                addedInfo.getId();
                addedInfo.isSink();

                // A device that is both sink and source lands in both lists and is tested
                // separately against each.
                if (addedInfo.isSink() && !outputDevices.contains(addedInfo))
                {
                    addedOutputDevices.add(addedInfo);
                }
                if (addedInfo.isSource() && !inputDevices.contains(addedInfo))
                {
                    addedInputDevices.add(addedInfo);
                }
            }

            // A device that is in both lists is visited twice, which is harmless because the
            // address set keeps one copy.
            Stream<AudioDeviceInfo> addedDevicesStream = Stream.of(addedOutputDevices, addedInputDevices).flatMap(List::stream);
            for (AudioDeviceInfo addedDevice : addedDevicesStream.collect(Collectors.toList()))
            {
                // Only these four wireless types feed the address set, so wired, USB and dock
                // devices never add an address.
                if (addedDevice.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET || addedDevice.getType() == AudioDeviceInfo.TYPE_BLE_SPEAKER || addedDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || addedDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO )
                {
                    if (!connectedAddresses.contains(addedDevice.getAddress()))
                    {
                        connectedAddresses.add(addedDevice.getAddress());
                    }
                }
            }

            // The lists are extended after the address set, all inside the same lock, so readers
            // see both updates or neither.
            outputDevices.addAll(addedOutputDevices);
            inputDevices.addAll(addedInputDevices);
        }

        // A callback that repeats already listed devices changes nothing and sends no
        // notification.
        if (addedOutputDevices.size() > 0 || addedInputDevices.size() > 0)
        {
            notifyAudioState();
        }
    }


    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices)
    {
        super.onAudioDevicesRemoved(removedDevices);

        ArrayList<AudioDeviceInfo> removedOutputDevices = new ArrayList<AudioDeviceInfo>();
        ArrayList<AudioDeviceInfo> removedInputDevices = new ArrayList<AudioDeviceInfo>();

        synchronized(deviceLock)
        {
            for (int i = 0 ; i < removedDevices.length; i++)
            {
                AudioDeviceInfo removedInfo = removedDevices[i];
                // Device details are read but not used
                Objects.toString(removedInfo.getProductName());
                removedInfo.getId();
                removedInfo.isSink();
                // Only devices that are currently listed are counted, so a removal the detector
                // never saw is ignored.
                if (removedInfo.isSink() && outputDevices.contains(removedInfo))
                {
                    removedOutputDevices.add(removedInfo);
                }
                if (removedInfo.isSource() && inputDevices.contains(removedInfo))
                {
                    removedInputDevices.add(removedInfo);
                }
            }

            Stream<AudioDeviceInfo> removedDevicesStream = Stream.of(removedOutputDevices, removedInputDevices).flatMap(List::stream);
            for (AudioDeviceInfo removedDevice : removedDevicesStream.collect(Collectors.toList()))
            {
                if (removedDevice.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET || removedDevice.getType() == AudioDeviceInfo.TYPE_BLE_SPEAKER || removedDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || removedDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO )
                {
                    if (connectedAddresses.contains(removedDevice.getAddress()))
                    {
                        // The address is dropped as soon as any one listed device with that
                        // address is removed, even if another listed device still reports it.
                        connectedAddresses.remove(removedDevice.getAddress());
                    }
                }
            }

            outputDevices.removeAll(removedOutputDevices);
            inputDevices.removeAll(removedInputDevices);
        }

        // The notification is sent after the lock is released, because notifyAudioState takes the
        // lock again in each query.
        if (removedOutputDevices.size() > 0 || removedInputDevices.size() > 0)
        {
            notifyAudioState();
        }
    }


    @Override
    public void onAudioFocusChange(int focusChange)
    {
        // AUDIOFOCUS_NONE returns before the report below, so the activity hears nothing for it.
        if (focusChange == AudioManager.AUDIOFOCUS_NONE)
        {
            return;
        }

        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
            {
                audioFocusGranted = true;
                break;
            }

            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            // Any value not matched above, including unknown future values, is treated as a loss.
            default:
            {
                audioFocusGranted = false;
                break;
            }
        }

        if (gameActivity != null)
        {
            gameActivity.audioFocusChanged(audioFocusGranted);
        }
    }


    @Keep
    public void requestAudioFocus()
    {

        // If focus is already held, nothing is requested and nothing is reported.
        boolean audioFocusRequestSucceeded = audioFocusGranted;
        if (!audioFocusRequestSucceeded)
        {
            AudioManager am = (AudioManager)(gameContext.getSystemService(Context.AUDIO_SERVICE));
            // With no AudioManager, or while other music is playing, no request is made, and the
            // block at the end reports false.
            if (am != null && !am.isMusicActive())
            {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .build();

                // Because delayed gain is accepted, the request can return
                // AUDIOFOCUS_REQUEST_DELAYED. That stores false now, and a later AUDIOFOCUS_GAIN
                // through onAudioFocusChange sets the flag true.
                AudioFocusRequest audioRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this)
                    .build();

                audioFocusGranted = (am.requestAudioFocus(audioRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);

                if (gameActivity != null)
                {
                    gameActivity.audioFocusChanged(audioFocusGranted);
                }

                // The outcome of the request has already been reported
                audioFocusRequestSucceeded = true;
            }
        }

        // Reached with false only when the request was skipped above.
        if (!audioFocusRequestSucceeded)
        {
            if (gameActivity != null)
            {
                gameActivity.audioFocusChanged(false);
            }
        }
    }
}
