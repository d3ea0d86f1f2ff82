/*
 * A plain stand-in for the phone's vendor framework class ManufactureNativeUtils (device info),
 * used to compile and run under Robolectric. Info n comes from the Java system property
 * "hnmmi.deviceInfo.<n>", else a fixed SN-like default.
 */
package com.hihonor.android.manufacture;

/**
 * Reads manufacturing device info.
 */
public final class ManufactureNativeUtils {
    private static final String KEY_DEVICE_INFO = "hnmmi.deviceInfo.";

    private static final String DEFAULT_DEVICE_INFO = "ROBO0000000000SN";

    private ManufactureNativeUtils() {
    }

    /**
     * Reads one device info entry.
     *
     * @param type the entry (1 is the SN)
     * @return the entry, never null
     */
    public static String getDeviceInfo(int type) {
        return System.getProperty(KEY_DEVICE_INFO + type, DEFAULT_DEVICE_INFO);
    }
}
