/*
 * A plain stand-in for the phone's vendor framework class HwSideTouchManagerEx (side touch volume
 * keys), used to compile and run under Robolectric. The mode is kept; 0 (off) at first.
 */
package com.hihonor.android.hardware.input;

/**
 * Side touch volume mode.
 */
public final class HwSideTouchManagerEx {
    private static volatile int sSideTouchVolumeMode = 0;

    private HwSideTouchManagerEx() {
    }

    /**
     * Reads the side touch volume mode.
     *
     * @return the mode last set, 0 (off) if none
     */
    public static int getSideTouchVolumeMode() {
        return sSideTouchVolumeMode;
    }

    /**
     * Sets the side touch volume mode.
     *
     * @param mode the mode
     */
    public static void setSideTouchVolumeMode(int mode) {
        sSideTouchVolumeMode = mode;
    }
}
