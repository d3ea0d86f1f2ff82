/*
 * A plain stand-in for the phone's vendor framework class LayoutParamsEx (vendor window flags),
 * used to compile and run under Robolectric. The flags added are kept in this object.
 */
package com.hihonor.android.view;

import android.util.Log;
import android.view.WindowManager;

/**
 * Vendor flags of a window's layout params.
 */
public class LayoutParamsEx {
    private static final String TAG = "LayoutParamsEx";

    private final WindowManager.LayoutParams mAttrs;

    private int mHwFlags = 0;

    /**
     * Wraps layout params.
     *
     * @param attrs the window's layout params
     */
    public LayoutParamsEx(WindowManager.LayoutParams attrs) {
        mAttrs = attrs;
    }

    /**
     * Adds vendor flags.
     *
     * @param flags the flags
     */
    public void addHwFlags(int flags) {
        mHwFlags |= flags;
        Log.i(TAG, "addHwFlags, hwFlags: 0x" + Integer.toHexString(mHwFlags) + ", window: " + mAttrs);
    }
}
