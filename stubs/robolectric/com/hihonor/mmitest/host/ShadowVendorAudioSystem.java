/*
 * Stand-in for the phone's audio policy device states under Robolectric: AudioSystem's native
 * getDeviceConnectionState answers 0 (unavailable) for every device there. This one answers the phone's state of
 * the device (system property hnmmi.getDeviceConnectionState.<device type>, 1 when a wired or USB headset of that
 * type is plugged in), else unavailable.
 */
package com.hihonor.mmitest.host;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * AudioSystem with device connection states.
 */
@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class ShadowVendorAudioSystem extends ShadowAudioSystem {
    /**
     * The connection state of an output device, whatever its address.
     *
     * @param device the AudioSystem.DEVICE_OUT_* type
     * @param address the device address (ignored)
     * @return the phone's state of the device, else DEVICE_STATE_UNAVAILABLE
     */
    @Implementation
    protected static int getDeviceConnectionState(int device, String address) {
        return Integer.getInteger("hnmmi.getDeviceConnectionState." + device, AudioSystem.DEVICE_STATE_UNAVAILABLE);
    }
}
