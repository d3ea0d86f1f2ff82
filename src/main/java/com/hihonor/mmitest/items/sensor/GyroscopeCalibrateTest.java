/*
 * Drives gyroscope calibration on a background HandlerThread and reports the outcome.
 * initTestParameter clears the old result, starts the thread, binds mCalibrationHandler to its
 * looper and queues MSG_CALIBRATE_START. On that thread startSensorCalibration sends the calibrate
 * command, then schedules MSG_CALIBRATE_CHECK_RESULT after a delay scaled by the sensor count. A
 * zero result finishes the item; any other result is passed to mUiHandler, which builds the error
 * code and text on the main thread. stopTestItem is guarded by mIsTestStopped so cancelling
 * pending messages and quitting the thread happen only once.
 */
package com.hihonor.mmitest.items.sensor;

import android.app.Activity;
import android.hardware.Sensor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Pair;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiSensorManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.model.ManufactureSensor;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.LinkedList;

/**
 * This class is used to do the gyroscope calibration.
 */
public class GyroscopeCalibrateTest extends BaseActivity {
    private static final String TAG = "GyroscopeCalibrateTest";

    /**
     * Command value sent to both the multi-sensor and the native calibration calls to start
     * calibration.
     */
    private static final int GYROSCOPE_CALIB_START_CMD = 1;

    private static final int MSG_CALIBRATE_START = 0;
    private static final int MSG_CALIBRATE_CHECK_RESULT = 1;
    private static final int MSG_SHOW_TEST_FAILED = 2;

    /**
     * Bound to the calibration thread's looper, so both calibration steps run off the main thread.
     */
    private Handler mCalibrationHandler = null;
    private GyroscopeCalibThread mCalibrationThread = null;
    private MmiSensorManager mMmiSensorManager = null;
    private LinkedList<ManufactureSensor> mMultiSensorList = null;
    private boolean mIsMultiSensorSupported = false;
    /**
     * Makes stopTestItem run its cleanup only once, even though it is reached from power-key
     * handling, completion and failure paths.
     */
    private boolean mIsTestStopped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (initTestParameter()) {
            MmiLog.info(TAG, "init test parameter ok");
        } else {
            MmiLog.error(TAG, "init test parameter fail");
        }
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        if (mIsTestStopped) {
            MmiLog.warn(TAG, "stopTestItem abort, the test item has been stopped");
            return;
        }
        mIsTestStopped = true;
        // Dropping pending failure and calibration messages keeps a stopped item from later
        // reporting another result.
        mUiHandler.removeMessages(MSG_SHOW_TEST_FAILED);
        if (mCalibrationHandler != null) {
            mCalibrationHandler.removeMessages(MSG_CALIBRATE_START);
            mCalibrationHandler.removeMessages(MSG_CALIBRATE_CHECK_RESULT);
        }
        if (mCalibrationThread != null && mCalibrationThread.isAlive()) {
            // quitSafely lets messages already due finish before the looper stops, while the
            // removals above drop the still-pending steps.
            mCalibrationThread.quitSafely();
        }
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Stopping first prevents a queued calibration check from overwriting the power-key result
        // recorded next.
        stopTestItem();
        MmiItemManager.setTestResult(
                this, MmiErrorCode.GYROSCOPE_CALIBRATE_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // Only a finished item returns RESULT_OK and closes; otherwise the user is told the item
        // is not complete.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, GyroscopeCalibrateTest is finished.");
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    private boolean initTestParameter() {
        MmiLog.info(TAG, "initTestParameter");
        MmiItemManager.clearTestResult(this);
        setContentView(R.layout.gyroscope_calibrate_test);
        mCalibrationThread = new GyroscopeCalibThread("MMIGyroscopeCalibration");
        try {
            // The thread must be running before getLooper is called below, since a thread that was
            // never started yields no looper.
            mCalibrationThread.start();
        } catch (IllegalThreadStateException exp) {
            MmiLog.error(TAG, "initTestParameter fail, gyroscope calibration thread state is illegal");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }
        // The thread itself is the Handler callback, so its handleMessage processes every message
        // sent through mCalibrationHandler.
        mCalibrationHandler = new Handler(mCalibrationThread.getLooper(), mCalibrationThread);

        mMmiSensorManager = new MmiSensorManager(this);
        mMultiSensorList = mMmiSensorManager.getManufactureSensorList(Sensor.TYPE_GYROSCOPE);
        mIsMultiSensorSupported = mMmiSensorManager.isMultiSensorSupported(mMultiSensorList);

        if (mCalibrationHandler == null) {
            MmiLog.error(TAG, "mHandler is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }
        // Calibration starts only after the sensor list and multi-sensor flag are set, because
        // startSensorCalibration reads both.
        mCalibrationHandler.sendEmptyMessage(MSG_CALIBRATE_START);
        return true;
    }

    private void startSensorCalibration() {
        MmiLog.info(TAG, "startSensorCalibration");
        // Defaults to one sensor so the single-sensor path waits exactly one calibration delay.
        int sensorNum = 1;
        if (mIsMultiSensorSupported) {
            mMmiSensorManager.startMultiSensorTest(
                    0, mMultiSensorList, GYROSCOPE_CALIB_START_CMD);
            sensorNum = mMmiSensorManager.getMultiSensorCount(mMultiSensorList);
        } else {
            MmiNativeManager.startSensorCalibrate(Sensor.TYPE_GYROSCOPE, GYROSCOPE_CALIB_START_CMD);
        }
        // Each sensor gets its own calibration delay before the result is checked
        int delayTime = MmiNativeManager.getSensorCalibrateDelayTime(Sensor.TYPE_GYROSCOPE);
        // Example: a per-sensor delay of 3000 ms with 2 sensors schedules the check 6000 ms later;
        // the delay is in milliseconds as the Handler API expects.
        mCalibrationHandler.sendEmptyMessageDelayed(MSG_CALIBRATE_CHECK_RESULT, delayTime * sensorNum);
    }

    private void checkSensorCalibrationResult() {
        int result;
        if (mIsMultiSensorSupported) {
            result = mMmiSensorManager.checkMultiSensorTestResult(
                    0, mMultiSensorList);
        } else {
            result = MmiNativeManager.getSensorCalibrateResult(Sensor.TYPE_GYROSCOPE);
        }
        MmiLog.info(TAG, "checkSensorCalibrationResult, result: ", result);
        // Zero is the only success value; any other result is sent with the failure message as
        // arg1.
        if (result == 0) {
            MmiItemManager.setTestFinished();
            startNextTestItem();
        } else {
            // The failure is handed to the UI thread rather than shown from the calibration
            // thread.
            Message msg = mUiHandler.obtainMessage(MSG_SHOW_TEST_FAILED, result, 0);
            mUiHandler.sendMessage(msg);
        }
    }

    private void showTestFailed(int result) {
        int errorCode;
        String errorInfo;
        if (mIsMultiSensorSupported) {
            // In multi-sensor mode the manager supplies both the error code, built from the
            // calibrate-failed base, and the detail text, so the raw result is not used.
            Pair<Integer, String> errorInfoPair = mMmiSensorManager.getMultiSensorErrorInfo(
                    mMultiSensorList, MmiErrorCode.GYROSCOPE_MULTI_SENSOR_CALIBRATE_FAILED_BASE);
            errorCode = errorInfoPair.first;
            errorInfo = getString(R.string.error_info) + errorInfoPair.second;
        } else {
            errorCode = MmiErrorCode.GYROSCOPE_CALIBRATE_FAIL;
            // Single-sensor failures use one fixed code and append the raw result to the error
            // text.
            errorInfo = getString(R.string.error_info) + "result = " + result;
        }
        setTestFailed(errorCode, errorInfo);
    }

    private void setTestFailed(int errorCode, String errorInfo) {
        MmiLog.error(TAG, "setTestFailed, errorCode: ", errorCode);
        // Stopping before recording the result cancels pending calibration work so no later
        // message reports again.
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode, errorInfo);
    }

    private class GyroscopeCalibThread extends HandlerThread implements Handler.Callback {
        private GyroscopeCalibThread(String name) {
            super(name);
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage thread fail, msg is null");
                // Returning true marks every message as handled, so the Handler does not process
                // it further.
                return true;
            }
            MmiLog.info(TAG, "handleMessage thread, message id: ", msg.what);
            switch (msg.what) {
                case MSG_CALIBRATE_START:
                    startSensorCalibration();
                    break;
                case MSG_CALIBRATE_CHECK_RESULT:
                    checkSensorCalibrationResult();
                    break;
                default:
                    MmiLog.error(TAG, "handleMessage thread fail, invalid message id");
                    break;
            }
            return true;
        }
    }

    /**
     * Field initializers run during construction, so this UI handler exists before onCreate queues
     * any calibration work.
     */
    private Handler mUiHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage UI fail, msg is null");
                return;
            }
            MmiLog.info(TAG, "handleMessage UI, message id: ", msg.what);
            if (msg.what == MSG_SHOW_TEST_FAILED) {
                showTestFailed(msg.arg1);
            }
        }
    };

}
