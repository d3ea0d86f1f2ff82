package com.hihonor.mmitest.host;

import android.media.AudioManager;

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
 * {@code hnmmi.audio.<key>}), else "".
 */
@Implements(AudioManager.class)
public class ShadowVendorAudioManager extends ShadowAudioManager {
    private static final Map<String, String> PARAMETERS = new HashMap<>();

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
            return value != null ? value : System.getProperty("hnmmi.audio." + keys, "");
        }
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
