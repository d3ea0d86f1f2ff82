/*
 * Configures the shared FM test base to require a plugged-in headset, mark maximum volume as
 * customized, and report an FM-specific power-key error.
 */
package com.hihonor.mmitest.items.audio;

import com.hihonor.mmitest.utils.MmiErrorCode;

public class FmTest extends MmiFmBase {
    @Override
    protected void initPreParameter() {
        super.initPreParameter();
        mIsHeadsetStateOk = mIsHeadsetOn;
        mExpectHeadsetState = 1;
    }

    @Override
    protected boolean isMaxVolumeCustomized() {
        return true;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.FM_POWER_KEY_IS_PRESSED;
    }
}
