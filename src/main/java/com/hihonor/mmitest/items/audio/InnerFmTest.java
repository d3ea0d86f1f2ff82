/*
 * Configures the shared FM test base for a run with the headset unplugged. It sets custom
 * frequency bounds, shows a headset-inserted dialog when a headset is present, and reports its own
 * power-key error.
 */
package com.hihonor.mmitest.items.audio;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;

public class InnerFmTest extends MmiFmBase {
    @Override
    protected String getDialogMessage() {
        return getString(R.string.headset_inserted);
    }

    @Override
    protected void initPreParameter() {
        super.initPreParameter();
        mIsHeadsetStateOk = !mIsHeadsetOn;
        mExpectHeadsetState = 0;
        // Narrows the frequency range to these bounds and starts tuning from the lower one.
        mFrequencyLow = 8900;
        mFrequencyHigh = 10600;
        mCurrentFrequency = mFrequencyLow;
    }

    @Override
    protected void initPostParameter() {
        super.initPostParameter();
        // With a headset plugged in, the dialog blocks the test; only without a headset does the
        // FM radio open immediately.
        if (!mIsHeadsetStateOk) {
            MmiCommonUtil.showDialog(mAlertDialog, true);
        } else {
            startOpenFm();
        }
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.INNER_FM_POWER_KEY_IS_PRESSED;
    }
}
