/*
 * Plays a receiver test clip through the shared audio-player base, which calls the hooks below. It
 * saves the speakerphone state when the layout is set up and turns the speakerphone off before the
 * checks. It supplies the clip, power-key error code, content key and default device id. On
 * restore, it puts the saved speakerphone state back and sends "mmi_test=off".
 */
package com.hihonor.mmitest.items.audio;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

public class ReceiverTest extends MmiAudioPlayerBase {
    private static final String RECEIVER_DEVICE_ID = "receiver";
    private static final String RECEIVER_TEST_CONTENT = "receiver_test_content";

    private boolean mIsSpeakerPhoneOn = false;

    @Override
    protected boolean initContentViewLayout() {
        boolean result = super.initContentViewLayout();
        // Read after the base layout setup; restorePreviousParameter uses this value to put the
        // state back.
        mIsSpeakerPhoneOn = mMmiAudioManager.isSpeakerphoneOn(false);
        return result;
    }

    @Override
    protected boolean initCheckingParameters() {
        // Resets the result, turns speakerphone off and clears mIsPressAllowed before the base
        // checks run; the base result is then returned unchanged.
        MmiItemManager.setTestUnfinished();
        mMmiAudioManager.setSpeakerphoneOn(false);
        mIsPressAllowed = false;
        return super.initCheckingParameters();
    }

    @Override
    protected int getMediaDataResourceId() {
        return R.raw.receiver_test;
    }

    @Override
    protected int getPowerKeyPressedErrorCode() {
        return MmiErrorCode.RECEIVER_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected String getDeviceType() {
        return RECEIVER_TEST_CONTENT;
    }

    @Override
    protected String getDefaultDeviceId() {
        return RECEIVER_DEVICE_ID;
    }

    @Override
    protected void restorePreviousParameter() {
        if (mMmiAudioManager == null) {
            MmiLog.error(mLogTag, "restorePreviousParameter abort, mMmiAudioManager is null");
            return;
        }

        MmiLog.info(mLogTag, "restorePreviousParameter");
        // If initContentViewLayout never ran, the field's default false is applied here.
        mMmiAudioManager.setSpeakerphoneOn(mIsSpeakerPhoneOn);
        mMmiAudioManager.setAudioParameters("mmi_test=off");
    }
}
