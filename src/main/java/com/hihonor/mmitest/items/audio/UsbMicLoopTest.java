/*
 * Supplies the USB-headset specifics to the mic loop recording flow of MmiAudioRecorderBase. These
 * are the recording directory and file names, the error codes, which key codes count as headset
 * keys, and the typec_headphone_test audio parameter. That parameter is switched on in
 * setAudioParameters and off in resetAudioPara. The main logic is isHeadsetStateNormal, which
 * accepts only a wired headset that also reports as USB digital and otherwise shows a dialog
 * saying why. Abnormal stops release the test through stopTestItem before recording the error.
 */
package com.hihonor.mmitest.items.audio;

import android.view.KeyEvent;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

public class UsbMicLoopTest extends MmiAudioRecorderBase {
    private static final String APP_RECORD_FILE_DIR_NAME = "UsbMicRecordings";
    private static final String USB_MIC_RECORD_FILE_NAME = "UsbHeadsetMicRecord";

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Power key presses go through the same abnormal stop path, using this class's power key
        // error code.
        processAbnormalStopRequest(getPowerKeyPressedErrorCode(), getString(R.string.press_power_key_failed));
    }

    @Override
    protected String getRecordDirectoryName() {
        return APP_RECORD_FILE_DIR_NAME;
    }

    @Override
    protected String getBaseRecordFileName() {
        return USB_MIC_RECORD_FILE_NAME;
    }

    @Override
    protected void processAbnormalStopRequest(int errorCode, String errorMessage) {
        stopTestItem();
        setMicProcessResult(errorCode, errorMessage);
    }

    @Override
    protected boolean isHeadsetKeyPressed(int keyCode) {
        // Either the play/pause key or the hook key from the headset control counts as a press.
        return keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK;
    }

    @Override
    protected int getInCallRingErrorCode() {
        return MmiErrorCode.USB_MIC_LOOP_TEST_PHONE_CALL_STATE_ERROR;
    }

    @Override
    protected int getPowerKeyPressedErrorCode() {
        return MmiErrorCode.MIC_LOOP_USB_HEADSET_MIC_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected void setAudioParameters() {
        MmiLog.info(mLogTag, "setAudioParameters");
        if (mMmiAudioManager == null) {
            MmiLog.error(mLogTag, "setAudioParameters error, mMmiAudioManager is null");
            return;
        }
        mMmiAudioManager.setAudioParameters("typec_headphone_test=on");
    }

    @Override
    protected boolean initPartialParameters() {
        MmiLog.info(mLogTag, "initPartialParameters");
        MmiItemManager.clearTestResult(this);
        setContentView(R.layout.mic_loop_usb_wire_control_test);
        return initHeadsetMicItemParameters(R.string.usb_headset_mic_test);
    }

    @Override
    protected void initMicItemVerifyingParameters() {
        // Clears the per-item flags before isHeadsetStateNormal recomputes mIsHeadsetOn and the
        // dialog state; its boolean result is only logged.
        mIsCurrentMicItemCompleted = false;
        mIsPowerKeyPressed = false;
        mIsHeadMicTesting = false;
        mIsHeadsetOn = false;
        showStateChangeHintInfo(0);
        boolean isHeadsetState = isHeadsetStateNormal();
        MmiLog.info(mLogTag, "initMicItemVerifyingParameters, isHeadsetState: ", isHeadsetState);
    }

    @Override
    protected void updateHintInfoLongPeriodFinished() {
        return;
    }

    @Override
    protected void resetAudioPara() {
        if (mMmiAudioManager == null) {
            MmiLog.error(mLogTag, "resetAudioPara error, mMmiAudioManager is null");
            return;
        }
        MmiLog.info(mLogTag, "resetAudioPara");
        mMmiAudioManager.setAudioParameters("typec_headphone_test=off");
    }

    @Override
    protected boolean isHeadsetStateNormal() {
        MmiLog.info(mLogTag, "isHeadsetStateNormal");
        // Both are needed to show the dialog and query the headset; without them the item fails
        // with a software error.
        if (mAlertDialog == null || mMmiAudioManager == null) {
            MmiLog.error(mLogTag, "isHeadsetStateNormal, mAlertDialog or mMmiAudioManager is null");
            setMicProcessResult(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }
        boolean isUsbDigital = false;
        // isUsbDigital ends up holding whether any wired headset is on, and mIsHeadsetOn is
        // narrowed to a USB digital one. An analog headset gives true then false, so it is
        // rejected with the not-USB-digital message.
        mIsHeadsetOn = mMmiAudioManager.isWiredHeadsetOn(false);
        if (mIsHeadsetOn) {
            // headset on does not means usb digital headset is connected!!!
            isUsbDigital = mIsHeadsetOn;
            mIsHeadsetOn = mMmiAudioManager.isUsbDigitalHeadset();
        }

        // Accepted: headset state 1 is published, the dialog is hidden and media volume is set to
        // maximum. A failed volume change is only logged and the method still returns true.
        if (mIsHeadsetOn) {
            MmiCommonUtil.setHeadsetState(1);
            MmiCommonUtil.showDialog(mAlertDialog, false);
            if (mMmiAudioManager.setMaxMediaVolume(true)) {
                MmiLog.info(mLogTag, "isHeadsetStateNormal, set headset media volume ok");
            } else {
                MmiLog.error(mLogTag, "isHeadsetStateNormal, set headset media volume fail");
            }
            return true;
        }

        // A state of -1 is left as it is; any other value is reset to 0 for no headset.
        if (MmiCommonUtil.getHeadsetState() != -1) {
            MmiCommonUtil.setHeadsetState(0);
        }

        if (isUsbDigital) {
            mAlertDialog.setMessage(getString(R.string.headset_notusbdigital));
        } else {
            mAlertDialog.setMessage(getString(R.string.headset_removed));
        }
        // The prompt is not shown once the current mic item is completed, so unplugging after
        // completion raises no dialog.
        if (!mIsCurrentMicItemCompleted) {
            MmiCommonUtil.showDialog(mAlertDialog, true);
        }
        return false;
    }
}
