/*
 * A plain stand-in for the phone's vendor framework class SystemPropertiesEx, used to compile and
 * run under Robolectric. It hands on to android.os.SystemProperties.
 */
package com.hihonor.android.os;

import android.os.SystemProperties;

/**
 * Reads system properties.
 */
public final class SystemPropertiesEx {
    private SystemPropertiesEx() {
    }

    /**
     * Reads a boolean system property.
     *
     * @param key the property name
     * @param def the value when unset
     * @return the property value
     */
    public static boolean getBoolean(String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }
}
