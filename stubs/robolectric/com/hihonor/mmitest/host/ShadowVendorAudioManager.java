package com.hihonor.mmitest.host;

import android.media.AudioManager;
import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the phone's audio HAL parameters under Robolectric: Robolectric's own shadow refuses a parameter
 * string without ';' and answers every query with null. This one keeps each key=value the app sets and answers a
 * query key with its bare value: what the app set last, else the phone's answer (system property
 * {@code hnmmi.audio.<key>}, else the healthy phone's answer in {@link #DEFAULTS}), else "". A wired headset is
 * on when AudioSystem reports a wired or USB headset plugged in (as on the phone).
 */
@Implements(AudioManager.class)
public class ShadowVendorAudioManager extends ShadowAudioManager {
    private static final Map<String, String> PARAMETERS = new HashMap<>();

    /** The healthy phone's answers: one speaker and receiver, two mics, calibrated SmartPA and ultrasonic. */
    private static final Map<String, String> DEFAULTS = Map.of(
            "speaker_test_content", "speaker",
            "receiver_test_content", "receiver",
            "mic_test_content", "mainmic,submic",
            "mic_volume_threshold", "20 10 20 10 10",
            "speaker_id_test_result", "P",
            "getSmartPANV", "0",
            "SmartPA_coef", "0P-1P-2P",
            "mmi_ultrasonic#misopr_calib_result", "1200",
            "usb_host_test_result", "pass");

    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        synchronized (PARAMETERS) {
            for (String pair : keyValuePairs.split(";")) {
                int split = pair.indexOf('=');
                if (split > 0) {
                    PARAMETERS.put(pair.substring(0, split), pair.substring(split + 1));
                }
            }
        }
    }

    @Implementation
    @Override
    protected String getParameters(String keys) {
        synchronized (PARAMETERS) {
            String value = PARAMETERS.get(keys);
            return value != null ? value : System.getProperty("hnmmi.audio." + keys, DEFAULTS.getOrDefault(keys, ""));
        }
    }

    @Implementation
    @Override
    protected boolean isWiredHeadsetOn() {
        return AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_WIRED_HEADSET, "")
                != AudioSystem.DEVICE_STATE_UNAVAILABLE
                || AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_WIRED_HEADPHONE, "")
                != AudioSystem.DEVICE_STATE_UNAVAILABLE
                || AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_USB_HEADSET, "")
                != AudioSystem.DEVICE_STATE_UNAVAILABLE;
    }

    /** The value the app set last for a key, or null. */
    public static String getSetParameter(String key) {
        synchronized (PARAMETERS) {
            return PARAMETERS.get(key);
        }
    }

    @Resetter
    public static void reset() {
        synchronized (PARAMETERS) {
            PARAMETERS.clear();
        }
    }
}
