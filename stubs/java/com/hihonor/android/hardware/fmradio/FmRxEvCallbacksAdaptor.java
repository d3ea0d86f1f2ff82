/*
 * A plain stand-in for the phone's vendor framework class FmRxEvCallbacksAdaptor (FM tuner event
 * callbacks), used to compile and run under Robolectric.
 */
package com.hihonor.android.hardware.fmradio;

/**
 * Receives tuner events; subclasses override the events they need.
 */
public class FmRxEvCallbacksAdaptor {
    /**
     * The tuner settled on a frequency.
     *
     * @param frequency the frequency in kHz
     */
    public void FmRxEvRadioTuneStatus(int frequency) {
    }
}
