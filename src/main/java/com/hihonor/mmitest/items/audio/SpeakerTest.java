/*
 * Configures the shared audio player test for the loudspeaker by supplying its clip, power-key
 * error code, device type and default device id to MmiAudioPlayerBase. Before multi-device setup
 * it can require a speaker consistency result from the audio service. When restoring parameters it
 * waits, sets the output to the speaker in test mode, and then turns test mode off.
 */
package com.hihonor.mmitest.items.audio;

import android.text.TextUtils;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

public class SpeakerTest extends MmiAudioPlayerBase {
    /**
     * Milliseconds slept at the start of restorePreviousParameter, before any audio command is
     * sent.
     */
    private static final long RESTORE_AUDIO_PARAMETER_DELAY_TIME = 500L;

    private static final String SPEAKER_TEST_CONTENT = "speaker_test_content";

    private static final String SPEAKER_DEVICE_ID = "speaker";

    private static final String FEATURE_SPEAKER_CONSISTENCY = "ro.mmi.check_speaker_consistency";

    private static final String SPEAKER_ID_TEST_RESULT = "speaker_id_test_result";

    /**
     * Consistency passes when the reported result begins with this text.
     */
    private static final String SPEAKER_CONSISTENCY_CHECK_OK = "P";

    @Override
    protected int getMediaDataResourceId() {
        return R.raw.speaker_test;
    }

    @Override
    protected int getPowerKeyPressedErrorCode() {
        return MmiErrorCode.SPEAKER_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected String getDeviceType() {
        return SPEAKER_TEST_CONTENT;
    }

    @Override
    protected String getDefaultDeviceId() {
        return SPEAKER_DEVICE_ID;
    }

    @Override
    protected void restorePreviousParameter() {
        MmiLog.info(mLogTag, "restorePreviousParameter");
        MmiCommonUtil.sleep(RESTORE_AUDIO_PARAMETER_DELAY_TIME);
        if (mMmiAudioManager == null) {
            MmiLog.error(mLogTag, "mAudioManager is null");
            return;
        }
        mMmiAudioManager.setAudioParameters("mmi_test=on;output_device=speaker");
        mMmiAudioManager.setAudioParameters("mmi_test=off");
    }

    /**
     * Fails the process with SPEAKER_CONSISTENCY_IS_ERROR before the base setup runs, so
     * multi-device info is built only after consistency passes.
     */
    @Override
    protected boolean initMultiDeviceInfo() {
        if (!isCheckSpeakerConsistency()) {
            MmiLog.error(mLogTag, "initMultiSpeakerInfo abort, check speaker consistency fail.");
            setProcessFailed(MmiErrorCode.SPEAKER_CONSISTENCY_IS_ERROR);
            return false;
        }
        return super.initMultiDeviceInfo();
    }

    /**
     * Returns true without a query when the property is unsupported (default false). Otherwise it
     * needs a non-empty reply starting with "P": for example, "P1" passes, while "F" or an empty
     * reply fails, as does a null manager.
     */
    private boolean isCheckSpeakerConsistency() {
        MmiLog.info(mLogTag, "isCheckSpeakerConsistency");
        if (!MmiPropertyManager.isFeatureSupported(FEATURE_SPEAKER_CONSISTENCY, false)) {
            return true;
        }

        if (mMmiAudioManager == null) {
            MmiLog.error(mLogTag, "isCheckSpeakerConsistency, mMmiAudioManager is null");
            return false;
        }
        String multiSpeakerResult = mMmiAudioManager.getAudioParameters(SPEAKER_ID_TEST_RESULT,
            "");
        MmiLog.info(mLogTag, "isCheckSpeakerConsistency, multiSpeakerResult: ",
            multiSpeakerResult);
        if (!TextUtils.isEmpty(multiSpeakerResult) && multiSpeakerResult.startsWith(
            SPEAKER_CONSISTENCY_CHECK_OK)) {
            return true;
        }

        return false;
    }
}
