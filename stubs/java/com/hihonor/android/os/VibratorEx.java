/*
 * A plain stand-in for the phone's vendor framework class VibratorEx (vibrator parameters), used
 * to compile and run under Robolectric. Parameters set as "key=value" are kept and answered.
 */
package com.hihonor.android.os;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets and reads vibrator hardware parameters.
 */
public class VibratorEx {
    private static final String TAG = "VibratorEx";

    /** One vibrator hardware, so the parameters are shared by all instances. */
    private static final Map<String, String> sParameters = new HashMap<>();

    /**
     * Reads a parameter.
     *
     * @param key the parameter name
     * @return the value last set, or "" if none
     */
    public String getHwParameter(String key) {
        synchronized (sParameters) {
            String value = sParameters.get(key);
            return value == null ? "" : value;
        }
    }

    /**
     * Sets a parameter.
     *
     * @param parameter "key=value"; a text without "=" is kept with an empty value
     */
    public void setHwParameter(String parameter) {
        if (parameter == null) {
            return;
        }
        Log.i(TAG, "setHwParameter, " + parameter);
        int index = parameter.indexOf('=');
        synchronized (sParameters) {
            if (index < 0) {
                sParameters.put(parameter, "");
            } else {
                sParameters.put(parameter.substring(0, index), parameter.substring(index + 1));
            }
        }
    }
}
