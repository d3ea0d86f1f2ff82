/*
 * A plain stand-in for the phone's vendor framework class HwFoldScreenManagerEx (fold screen
 * manager), used to compile and run under Robolectric. The phone is not foldable unless the Java
 * system property "hnmmi.isFoldable" is true; "hnmmi.getFoldableState" gives the fold state
 * (1 expanded, the default; 2 folded). Listeners and the display mode lock are kept.
 */
package com.hihonor.android.fsm;

import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fold state and display mode of a foldable phone.
 */
public final class HwFoldScreenManagerEx {
    private static final String TAG = "HwFoldScreenManagerEx";

    private static final List<FoldableStateListener> sListeners = new CopyOnWriteArrayList<>();

    /** 0 means no display mode, as on a phone that does not fold. */
    private static volatile int sDisplayMode = 0;

    private static volatile boolean sIsDisplayModeLocked = false;

    private HwFoldScreenManagerEx() {
    }

    /**
     * Listens for fold state changes.
     */
    public interface FoldableStateListener {
        /**
         * Called on a change.
         *
         * @param extra holds the new state under "fold_state"
         */
        void onStateChange(Bundle extra);
    }

    /**
     * Whether the phone folds.
     *
     * @return the Java system property "hnmmi.isFoldable", false if unset
     */
    public static boolean isFoldable() {
        return Boolean.getBoolean("hnmmi.isFoldable");
    }

    /**
     * The fold state.
     *
     * @return 1 expanded, 2 folded
     */
    public static int getFoldableState() {
        return Integer.getInteger("hnmmi.getFoldableState", 1);
    }

    /**
     * Registers a fold state listener.
     *
     * @param listener the listener
     * @param type the kind of state to listen to
     */
    public static void registerFoldableState(FoldableStateListener listener, int type) {
        if (listener != null && !sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    /**
     * Unregisters a fold state listener.
     *
     * @param listener the listener
     */
    public static void unregisterFoldableState(FoldableStateListener listener) {
        sListeners.remove(listener);
    }

    /**
     * The current display mode.
     *
     * @return the mode last locked, 0 if none
     */
    public static int getDisplayMode() {
        return sDisplayMode;
    }

    /**
     * Sets and locks the display mode.
     *
     * @param mode the display mode
     */
    public static void lockDisplayMode(int mode) {
        Log.i(TAG, "lockDisplayMode, mode: " + mode);
        sDisplayMode = mode;
        sIsDisplayModeLocked = true;
    }

    /**
     * Unlocks the display mode; the mode stays as it is.
     */
    public static void unlockDisplayMode() {
        Log.i(TAG, "unlockDisplayMode, locked: " + sIsDisplayModeLocked);
        sIsDisplayModeLocked = false;
    }
}
