/*
 * Runs the calibration version of the ultrasonic test, with only the light sensor registered. The
 * first volume-down schedules the start 500 ms later, which turns on the audio test mode and the
 * light check in the base class. The next volume-down turns the mode off, reads the calibration
 * result string and parses it. A value from 0 to 9999 marks the item finished and advances;
 * anything else posts a failure that includes the raw result text.
 */
package com.hihonor.mmitest.items.audio;

import android.hardware.Sensor;
import android.os.Handler;
import android.os.Message;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * UltrasonicCalibrateTest function class.
 *
 */
public class UltrasonicCalibrateTest extends UltrasonicBase {
    private static final  int MAX_LIGHT_VALUE = 10000; // Exclusive upper bound of a valid calibration result

    /**
     * Handled by mCalibrationHandler; it is delayed by START_TEST_DELAY_TIME and cancelled on
     * stop.
     */
    private static final int MSG_START_TEST = 1;

    private static final int MSG_TEST_FAILED = 2;

    private static final long START_TEST_DELAY_TIME = 500; // Delay start testing, unit: ms

    /**
     * Holds the raw string from the audio parameters so the failure message can show it; it stays
     * empty when there is no audio manager.
     */
    private String mTestResult = "";

    private Handler mCalibrationHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (null == msg) {
                MmiLog.error(mLogTag, "handleMessage fail, msg is null");
                return;
            }

            MmiLog.info(mLogTag, "handleMessage, msg id: ", msg.what);
            switch (msg.what) {
                case MSG_START_TEST:
                    startUltraCalibrate();
                    break;
                case MSG_TEST_FAILED:
                    setProcessResultFailed(MmiErrorCode.ULTRA_CALIBRATE_TEST_RESULT_ERROR,
                            "ErrorInfo: Test failed! Result: " + mTestResult);
                    break;
                default:
                    MmiLog.error(mLogTag, "Illegal message id");
                    break;
            }
        }
    };

    protected void startUltrasonicProcess() {
        MmiLog.info(mLogTag, "startUltrasonicProcess");
        // mIsUltraTesting becomes true only when the delayed start message runs, not when it is
        // queued.
        if (!mIsUltraTesting) {
            mCalibrationHandler.sendEmptyMessageDelayed(MSG_START_TEST, START_TEST_DELAY_TIME);
        } else {
            processUltraCalibrateResult();
        }
    }

    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.ULTRA_CALIBRATE_TEST_POWER_KEY_IS_PRESSED;
    }

    protected int getEnvironmentStatusErrorCode() {
        return MmiErrorCode.ULTRA_CALIBRATE_TEST_ENV_STATUS_CHECK_ERROR;
    }

    protected int getRegisterSensorFailedErrorCode() {
        return MmiErrorCode.ULTRA_CALIBRATE_TEST_SENSOR_REGISTER_FAILED;
    }

    /**
     * Only the light sensor is registered in this item, so no proximity event leads here.
     */
    protected void checkApproachResult() {
        // do nothing
    }

    private void startUltraCalibrate() {
        MmiLog.info(mLogTag, "startUltraCalibrate");

        if (null == mTextView) {
            MmiLog.error(mLogTag, "startUltraCalibrate fail, mTextView is null");
            setProcessResultFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return;
        }

        mTextView.setText(getString(R.string.ultrasonic_test_starting));
        // Setting the flag turns on the base class's light environment check for the rest of the
        // run.
        mIsUltraTesting = true;
        if (null != mMmiAudioManager) {
            mMmiAudioManager.setAudioParameters("mmi_test=on;ultrasonic_test=anti_misoperation");
        }
    }

    private void processUltraCalibrateResult() {
        if (null != mMmiAudioManager) {
            mMmiAudioManager.setAudioParameters("mmi_test=off");
            // The audio mode is switched off before the result is read, so the measurement has
            // ended before the value is taken.
            mTestResult = mMmiAudioManager.getAudioParameters("mmi_ultrasonic#misopr_calib_result", "");
        }

        MmiLog.info(mLogTag, "processUltraCalibrateResult, result: ", mTestResult);
        // -1 is the fallback passed to parseInt and is treated as an error; for example, "42"
        // passes, while "10000" or "-5" fail through the last branch.
        int results = MmiCommonUtil.parseInt(mTestResult, -1);
        if (-1 == results) {
            MmiLog.error(mLogTag, "processUltraCalibrateResult, check result error, result: ", results);
            mCalibrationHandler.sendEmptyMessage(MSG_TEST_FAILED);
        } else if (results < MAX_LIGHT_VALUE && results >= 0) {
            MmiItemManager.setTestFinished();
            startNextTestItem();
        } else {
            mCalibrationHandler.sendEmptyMessage(MSG_TEST_FAILED);
        }
    }

    /**
     * This class's own pending start or failure messages are removed too, so neither runs after
     * the item has stopped.
     */
    protected void clearMsgAndRestoreParameters() {
        super.clearMsgAndRestoreParameters();
        mCalibrationHandler.removeMessages(MSG_START_TEST);
        mCalibrationHandler.removeMessages(MSG_TEST_FAILED);
    }

    /**
     * Only the light sensor is registered; the base class would also register proximity.
     */
    protected boolean initFoolProofSensors() {
        return registerSensor(Sensor.TYPE_LIGHT);
    }
}
