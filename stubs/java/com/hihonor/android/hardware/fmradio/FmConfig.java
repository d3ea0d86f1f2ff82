/*
 * A plain stand-in for the phone's vendor framework class FmConfig (FM tuner settings), used to
 * compile and run under Robolectric.
 */
package com.hihonor.android.hardware.fmradio;

/**
 * Settings handed to FmReceiver.enable. Frequencies are in kHz.
 */
public class FmConfig {
    private int mChSpacing;

    private int mEmphasis;

    private int mRadioBand;

    private int mRdsStd;

    private int mLowerLimit;

    private int mUpperLimit;

    /**
     * Sets the channel spacing.
     *
     * @param spacing the spacing type
     */
    public void setChSpacing(int spacing) {
        mChSpacing = spacing;
    }

    /**
     * Sets the de-emphasis.
     *
     * @param emphasis the emphasis type
     */
    public void setEmphasis(int emphasis) {
        mEmphasis = emphasis;
    }

    /**
     * Sets the radio band.
     *
     * @param band the band type
     */
    public void setRadioBand(int band) {
        mRadioBand = band;
    }

    /**
     * Sets the RDS standard.
     *
     * @param rdsStd the RDS standard
     */
    public void setRdsStd(int rdsStd) {
        mRdsStd = rdsStd;
    }

    /**
     * Sets the lowest frequency.
     *
     * @param lowerLimit the frequency in kHz
     */
    public void setLowerLimit(int lowerLimit) {
        mLowerLimit = lowerLimit;
    }

    /**
     * Sets the highest frequency.
     *
     * @param upperLimit the frequency in kHz
     */
    public void setUpperLimit(int upperLimit) {
        mUpperLimit = upperLimit;
    }

    int getLowerLimit() {
        return mLowerLimit;
    }

    int getUpperLimit() {
        return mUpperLimit;
    }

    @Override
    public String toString() {
        return "spacing: " + mChSpacing + ", emphasis: " + mEmphasis + ", band: " + mRadioBand
                + ", rds: " + mRdsStd + ", limits: " + mLowerLimit + ".." + mUpperLimit;
    }
}
