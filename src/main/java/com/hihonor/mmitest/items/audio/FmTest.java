package com.hihonor.mmitest.items.audio;

public class FmTest extends MmiFmBase {
    @Override
    protected void initPreParameter() {
        super.initPreParameter();
        mIsHeadsetStateOk = mIsHeadsetOn;
        // This item expects the headset plugged in (state 1).
        mExpectHeadsetState = 1;
    }

    @Override
    protected boolean isMaxVolumeCustomized() {
        return true;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return 702018101;
    }
}
