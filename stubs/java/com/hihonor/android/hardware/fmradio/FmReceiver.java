/*
 * A plain stand-in for the phone's vendor framework class FmReceiver (FM tuner), used to compile
 * and run under Robolectric. A healthy tuner: a station inside the enabled band is tuned at once
 * and reported to the callbacks on the caller's thread, before setStation returns. The Java system
 * property "hnmmi.FmReceiver.enable" set to false makes the tuner fail to turn on, and
 * "hnmmi.FmReceiver.open" set to false makes its device fail to open.
 */
package com.hihonor.android.hardware.fmradio;

import android.util.Log;

/**
 * The FM tuner.
 */
public class FmReceiver {
    private static final String TAG = "FmReceiver";

    private final FmRxEvCallbacksAdaptor mCallbacks;

    private FmConfig mConfig = null;

    private int mFrequency = 0;

    /**
     * Opens the tuner device.
     *
     * @param devicePath the device node
     * @param callbacks receives the tuner events
     * @throws InstantiationException if the device cannot be opened
     */
    public FmReceiver(String devicePath, FmRxEvCallbacksAdaptor callbacks) throws InstantiationException {
        if (devicePath == null || devicePath.isEmpty()
                || !Boolean.parseBoolean(System.getProperty("hnmmi.FmReceiver.open", "true"))) {
            throw new InstantiationException("cannot open the FM device " + devicePath);
        }
        mCallbacks = callbacks;
    }

    /**
     * Turns the tuner on.
     *
     * @param config the band and tuning settings
     * @return true on success
     */
    public synchronized boolean enable(FmConfig config) {
        if (config == null || !Boolean.parseBoolean(System.getProperty("hnmmi.FmReceiver.enable", "true"))) {
            return false;
        }
        mConfig = config;
        Log.i(TAG, "enable, " + config);
        return true;
    }

    /**
     * Turns the tuner off.
     *
     * @return true if it was on
     */
    public synchronized boolean disable() {
        boolean wasEnabled = mConfig != null;
        mConfig = null;
        return wasEnabled;
    }

    /**
     * Sets which RDS groups are processed.
     *
     * @param groupMask the RDS group mask
     * @return true if the tuner is on
     */
    public synchronized boolean registerRdsGroupProcessing(int groupMask) {
        return mConfig != null;
    }

    /**
     * Tunes to a frequency and reports it through FmRxEvRadioTuneStatus.
     *
     * @param frequency the frequency in kHz
     * @return true if the tuner is on and the frequency is inside its band
     */
    public boolean setStation(int frequency) {
        synchronized (this) {
            if (mConfig == null || frequency < mConfig.getLowerLimit() || frequency > mConfig.getUpperLimit()) {
                Log.e(TAG, "setStation fail, frequency: " + frequency);
                return false;
            }
            mFrequency = frequency;
            Log.i(TAG, "setStation, frequency: " + mFrequency);
        }
        if (mCallbacks != null) {
            mCallbacks.FmRxEvRadioTuneStatus(frequency);
        }
        return true;
    }
}
