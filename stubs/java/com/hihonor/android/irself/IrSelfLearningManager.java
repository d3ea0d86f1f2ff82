/*
 * A plain stand-in for the phone's vendor framework class IrSelfLearningManager (infrared
 * transmitter with a learning receiver), used to compile and run under Robolectric. Learning
 * completes as soon as it starts and gives back the last code transmitted, or a fixed code if
 * none was.
 */
package com.hihonor.android.irself;

import android.util.Log;

/**
 * Infrared transmit and self learning.
 */
public final class IrSelfLearningManager {
    private static final String TAG = "IrSelfLearningManager";

    private static final int DEFAULT_FREQUENCY = 38000;

    /** A short NEC-like burst: header mark and space, then mark/space pairs, in microseconds. */
    private static final int[] DEFAULT_CODE = {9000, 4500, 560, 560, 560, 1690, 560, 560};

    private static final IrSelfLearningManager INSTANCE = new IrSelfLearningManager();

    private boolean mIsLearning = false;

    private int mFrequency = DEFAULT_FREQUENCY;

    private int[] mCode = DEFAULT_CODE.clone();

    private IrSelfLearningManager() {
    }

    /**
     * The manager.
     *
     * @return the one instance
     */
    public static IrSelfLearningManager getDefault() {
        return INSTANCE;
    }

    /**
     * Opens the infrared device.
     *
     * @return true on success
     */
    public boolean deviceInit() {
        return true;
    }

    /**
     * Closes the infrared device.
     *
     * @return true on success
     */
    public synchronized boolean deviceExit() {
        mIsLearning = false;
        return true;
    }

    /**
     * Whether the device can learn codes.
     *
     * @return true
     */
    public boolean hasIrSelfLearning() {
        return true;
    }

    /**
     * Starts learning; the code is learned at once.
     *
     * @return true on success
     */
    public synchronized boolean startLearning() {
        mIsLearning = true;
        return true;
    }

    /**
     * Stops learning.
     *
     * @return true on success
     */
    public synchronized boolean stopLearning() {
        mIsLearning = false;
        return true;
    }

    /**
     * Whether a code has been learned since learning started.
     *
     * @return true while learning is on
     */
    public synchronized boolean getLearningStatus() {
        return mIsLearning;
    }

    /**
     * The carrier frequency of the learned code.
     *
     * @return the frequency in Hz
     */
    public synchronized int readIRFrequency() {
        return mFrequency;
    }

    /**
     * The learned code.
     *
     * @return mark and space durations in microseconds
     */
    public synchronized int[] readIRCode() {
        return mCode.clone();
    }

    /**
     * Sends a code; the learning receiver keeps it.
     *
     * @param frequency the carrier frequency in Hz
     * @param pattern mark and space durations in microseconds
     * @return true if there was a code to send
     */
    public synchronized boolean transmit(int frequency, int[] pattern) {
        if (pattern == null || pattern.length == 0) {
            Log.e(TAG, "transmit fail, pattern is empty");
            return false;
        }
        mFrequency = frequency;
        mCode = pattern.clone();
        Log.i(TAG, "transmit, frequency: " + frequency + ", length: " + pattern.length);
        return true;
    }
}
