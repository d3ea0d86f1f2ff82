/*
 * A plain stand-in for the phone's vendor framework class WindowManagerEx (vendor window
 * settings), used to compile and run under Robolectric. The display side mode set is kept.
 */
package com.hihonor.android.view;

import android.util.Log;
import android.view.WindowManager;

/**
 * Vendor window settings.
 */
public final class WindowManagerEx {
    private WindowManagerEx() {
    }

    /**
     * Vendor settings of a window's layout params.
     */
    public static class LayoutParamsEx {
        private static final String TAG = "WindowManagerEx";

        private final WindowManager.LayoutParams mAttrs;

        private int mDisplaySideMode = 0;

        /**
         * Wraps layout params.
         *
         * @param attrs the window's layout params
         */
        public LayoutParamsEx(WindowManager.LayoutParams attrs) {
            mAttrs = attrs;
        }

        /**
         * Sets how the window uses the curved display sides.
         *
         * @param mode the side mode
         */
        public void setDisplaySideMode(int mode) {
            mDisplaySideMode = mode;
            Log.i(TAG, "setDisplaySideMode, mode: " + mDisplaySideMode + ", window: " + mAttrs);
        }
    }
}
