/*
 * Runs an accelerometer calibration as one step of a sequenced test, keeping the native
 * calibration calls on a worker HandlerThread and all view updates on the UI thread. A button
 * click resets the view, starts a running-time refresh loop on the UI handler and posts
 * MSG_START_CALIBRATE to the worker. The worker starts calibration and later posts itself a
 * delayed MSG_CHECK_CALIBRATE_RESULT. A passing check finishes the item; a failing one posts
 * MSG_SENSOR_CALIBRATION_NOT_PASS back to the UI handler, which shows the failure. mFailCount is
 * incremented on the worker thread and read on the UI thread when the failure is shown.
 */
package com.hihonor.mmitest.items.sensor;

import android.graphics.Color;
import android.hardware.Sensor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiSensorManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.model.ManufactureSensor;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.LinkedList;
import java.util.Locale;

/**
 * The activity only builds its layout and worker thread when reached from the previous test;
 * otherwise it just reports the result already stored for this item.
 */
public class GravitySensorCalibrateTest extends BaseActivity {
    // Log tag
    private static final String TAG = "GravitySensorCalibrateTest";

    // Command to start the G-Sensor calibration
    private static final int CMD_START_CALIBRATE = 1;

    // Message id for Handler to display the test running/failed times
    private static final int MSG_DISPLAY_RUNNING_TIME = 0;

    // Message id for Handler to display the fail reason for G-Sensor calibration
    private static final int MSG_SENSOR_CALIBRATION_NOT_PASS = 1;

    // Message id for HandlerThread to start G-Sensor calibration
    private static final int MSG_START_CALIBRATE = 2;

    // Message id for HandlerThread to check G-Sensor calibration result
    private static final int MSG_CHECK_CALIBRATE_RESULT = 3;

    // The maximum fail times of G-Sensor calibration
    private static final int MAX_FAIL_COUNT = 3;

    // The rate between second and count
    private static final int SECOND_COUNT_RATE = 10;

    // The delay time to update the view data
    private static final long UPDATE_VIEW_DATA_DELAY_TIME = 100;

    // The default running time
    private static final String RUNNING_TIME_FLAG = "00:00";

    // The flag of running times is displayed
    private boolean mIsRunTimesDisplayed = false;

    // The fail count for G-Sensor calibration
    private int mFailCount = 0;

    // The time when the G-Sensor calibration start
    private long mStartTime = 0;

    // Define view button
    private Button mButton = null;

    // Define text view to display error code
    private TextView mTextDisplayErrorCode = null;

    // Define text view to display error info
    private TextView mTextDisplayErrorInfo = null;

    // Define text view to display prompt information
    private TextView mTextPromptInfo = null;

    // Define text view to show the times
    private TextView mTextShowTimes = null;

    // Define handler for the calibration thread
    private Handler mCalibrationHandler = null;

    // Define HandlerThread for G-Sensor calibration
    private GravitySensorCalibThread mCalibrationThread = null;

    // Define sensor manager
    private MmiSensorManager mMmiSensorManager = null;

    // Define a list to store multiple sensors
    private LinkedList<ManufactureSensor> mMultiSensorList = null;

    // The flag of whether multiple G-Sensors are supported
    private boolean mIsMultiSensorSupported = false;

    // The flag of whether the test item is stopped
    private boolean mIsTestStopped = false;

    // Handler to run in UI thread
    private Handler mUiHandler = new Handler() {
        // Runs on the main looper and owns the running-time refresh and the failure display, so
        // every view change made by the worker is routed through here.
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }
            MmiLog.info(TAG, "UI handleMessage, message id: ", msg.what);
            switch (msg.what) {
                case MSG_DISPLAY_RUNNING_TIME:
                    displayRunningTime();
                    // The running-time refresh reposts itself every 100 ms only while this flag is
                    // set. MSG_SENSOR_CALIBRATION_NOT_PASS clears the flag and removes the pending
                    // message on this thread, which ends the loop.
                    if (mIsRunTimesDisplayed) {
                        sendEmptyMessageDelayed(MSG_DISPLAY_RUNNING_TIME, UPDATE_VIEW_DATA_DELAY_TIME);
                    }
                    break;
                case MSG_SENSOR_CALIBRATION_NOT_PASS:
                    // The failure code travels in arg1; the timer is stopped before the failure
                    // view is drawn so a queued refresh cannot overwrite the fail-count text.
                    int result = msg.arg1;
                    mIsRunTimesDisplayed = false;
                    removeMessages(MSG_DISPLAY_RUNNING_TIME);
                    showTestFailed(result);
                    break;
                default:
                    MmiLog.error(TAG, "do not support this message");
                    break;
            }
        }
    };

    // Button's event listener for calibration
    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MmiLog.info(TAG, "onClick");
            // Clears any failure recorded by an earlier attempt, since showTestFailed stores the
            // result and marks the item finished below the retry limit.
            MmiItemManager.clearTestResult(GravitySensorCalibrateTest.this);
            // State -2 is the calibrating view: it disables the button so a second start cannot be
            // queued while one is running.
            updateTestView(-2, 0, "");
            // The start time is taken before the refresh loop begins because displayRunningTime
            // measures elapsed time from this value.
            mStartTime = SystemClock.elapsedRealtime();
            mIsRunTimesDisplayed = true;
            mUiHandler.sendEmptyMessage(MSG_DISPLAY_RUNNING_TIME);
            // The calibration handler stays null when the worker thread could not be started in
            // initTestParameter, so the click only updates the view in that case.
            if (mCalibrationHandler == null) {
                MmiLog.error(TAG, "mCalibrationHandler is null");
                return;
            }
            mCalibrationHandler.sendEmptyMessage(MSG_START_CALIBRATE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh run builds the view and worker; initTestParameter is skipped when any view is
        // missing, because setTestFailed has already ended the item.
        if (MmiItemManager.isFromPreviousTest()) {
            MmiItemManager.clearTestResult(this);
            if (initTestLayout()) {
                initTestParameter();
            } else {
                MmiLog.error(TAG, "init test layout fail");
            }
        } else {
            // Not a fresh run: a nonzero stored error code for this item's title reports failure,
            // and zero shows the pass layout.
            int errorCode = MmiItemManager.getErrorCode(getString(R.string.gsensor_calibrate_test));
            if (errorCode != 0) {
                MmiLog.error(TAG, "onCreate, G-sensor calibrate test fail");
                setTestFailed(errorCode, null);
            } else {
                MmiItemManager.setTestFinished();
                setContentView(R.layout.test_pass);
            }
        }
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Pressing the power key during the item counts as a failure with its own error code.
        setTestFailed(MmiErrorCode.SENSOR_CALIBRATE_FAIL_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // stopTestItem can be reached more than once, through setTestFailed, startNextTestItem and
        // the base class, so the flag makes later calls no-ops.
        if (mIsTestStopped) {
            MmiLog.warn(TAG, "stopTestItem, the test item has been stopped");
            return;
        }
        mIsTestStopped = true;
        // Pending messages on both handlers are removed first so no refresh, failure display,
        // start or check runs after the item stops.
        mUiHandler.removeMessages(MSG_DISPLAY_RUNNING_TIME);
        mUiHandler.removeMessages(MSG_SENSOR_CALIBRATION_NOT_PASS);
        if (mCalibrationHandler != null) {
            mCalibrationHandler.removeMessages(MSG_START_CALIBRATE);
            mCalibrationHandler.removeMessages(MSG_CHECK_CALIBRATE_RESULT);
        }
        if (mCalibrationThread != null && mCalibrationThread.isAlive()) {
            // quitSafely lets the looper finish messages already due, then ends the worker thread;
            // the removals above leave none of this class's messages queued.
            mCalibrationThread.quitSafely();
        }
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // The finished flag is set by a passing check or by showTestFailed below the retry limit;
        // until then leaving is refused with a toast.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, GravitySensorCalibrateTest is finished.");
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    /**
     * Each view is looked up in turn and the first missing one fails the item with a software
     * error; the click listener is attached only after all five are found.
     */
    private boolean initTestLayout() {
        MmiLog.info(TAG, "initTestLayout");
        setContentView(R.layout.gsensor_calibration_test);
        mTextDisplayErrorCode = findViewById(R.id.tv_display_error_code);
        if (mTextDisplayErrorCode == null) {
            MmiLog.error(TAG, "initTestLayout fail, mTextDisplayErrorCode is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }
        mTextDisplayErrorInfo = findViewById(R.id.tv_display_error_info);
        if (mTextDisplayErrorInfo == null) {
            MmiLog.error(TAG, "initTestLayout fail, mTextDisplayErrorInfo is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }

        mTextPromptInfo = findViewById(R.id.tv_prompt_info);
        if (mTextPromptInfo == null) {
            MmiLog.error(TAG, "initTestLayout fail, mTextPromptInfo is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }
        mTextShowTimes = findViewById(R.id.tv_runningtime_failtimes);
        if (mTextShowTimes == null) {
            MmiLog.error(TAG, "initTestLayout fail, mTextShowTimes is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }
        mButton = findViewById(R.id.btn_start_calibrate);
        if (mButton == null) {
            MmiLog.error(TAG, "initTestLayout fail, mButton is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }
        mButton.setOnClickListener(mListener);
        return true;
    }

    private void initTestParameter() {
        MmiLog.info(TAG, "initTestParameter");
        // The thread must be started before getLooper is called, since the Handler below needs its
        // looper.
        mCalibrationThread = new GravitySensorCalibThread("MMIGSensorCalibration");
        try {
            mCalibrationThread.start();
        } catch (IllegalThreadStateException e) {
            MmiLog.error(TAG, "initTestParameter fail, G-Sensor calibration thread state is illegal");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return;
        }
        // The thread object is also the Handler callback, so every message posted to
        // mCalibrationHandler reaches GravitySensorCalibThread.handleMessage on the worker thread.
        mCalibrationHandler = new Handler(mCalibrationThread.getLooper(), mCalibrationThread);
        mMmiSensorManager = new MmiSensorManager(this);
        // The multi-sensor flag decided here selects the path used by startSensorCalibration,
        // checkSensorCalibrationResult and showTestFailed.
        mMultiSensorList = mMmiSensorManager.getManufactureSensorList(Sensor.TYPE_ACCELEROMETER);
        mIsMultiSensorSupported = mMmiSensorManager.isMultiSensorSupported(mMultiSensorList);
    }

    /**
     * Runs on the worker thread; result 0 means the calibration command was accepted.
     */
    private void startSensorCalibration() {
        MmiLog.info(TAG, "startSensorCalibration");
        int result;
        // The single-sensor path keeps a count of 1, so the check delay is the plain native delay.
        int sensorCount = 1;
        if (mIsMultiSensorSupported) {
            result = mMmiSensorManager.startMultiSensorTest(
                    0, mMultiSensorList, CMD_START_CALIBRATE);
            sensorCount = mMmiSensorManager.getMultiSensorCount(mMultiSensorList);
        } else {
            result = MmiNativeManager.startSensorCalibrate(Sensor.TYPE_ACCELEROMETER, CMD_START_CALIBRATE);
        }
        if (result == 0) {
            // The check delay grows with the number of sensors, e.g. a native delay of 2000 ms
            // with 2 sensors posts the check after 4000 ms.
            int msgDelayTime = MmiNativeManager.getSensorCalibrateDelayTime(CMD_START_CALIBRATE);
            mCalibrationHandler.sendEmptyMessageDelayed(MSG_CHECK_CALIBRATE_RESULT,
                    msgDelayTime * sensorCount);
        } else {
            // A refused start schedules no check and does not increment mFailCount, so it does not
            // count toward MAX_FAIL_COUNT.
            Message msg = mUiHandler.obtainMessage(MSG_SENSOR_CALIBRATION_NOT_PASS, result, 0);
            mUiHandler.sendMessage(msg);
        }
    }

    /**
     * Runs on the worker thread once the delay posted by startSensorCalibration has passed; result
     * 0 is a pass.
     */
    private void checkSensorCalibrationResult() {
        int result;
        if (mIsMultiSensorSupported) {
            result = mMmiSensorManager.checkMultiSensorTestResult(0, mMultiSensorList);
        } else {
            result = MmiNativeManager.getSensorCalibrateResult(CMD_START_CALIBRATE);
        }
        MmiLog.info(TAG, "checkSensorCalibrationResult, result: ", result);
        if (result == 0) {
            // Marking the item finished first lets startNextTestItem stop the item and close the
            // activity instead of showing the uncompleted toast.
            MmiItemManager.setTestFinished();
            startNextTestItem();
        } else {
            mFailCount++;
            // MSG_SENSOR_CALIBRATION_NOT_PASS stops the timer on the UI thread, so no pending
            // refresh overwrites the fail count shown by state -3.
            Message msg = mUiHandler.obtainMessage(MSG_SENSOR_CALIBRATION_NOT_PASS, result, 0);
            mUiHandler.sendMessage(msg);
        }
    }

    /**
     * Shows elapsed time as seconds and centiseconds, both wrapping: for 65432 ms, 65432 % 60000 /
     * 1000 gives 5 and 65432 % 1000 / 10 gives 43, shown as 05:43.
     */
    private void displayRunningTime() {
        if (mTextShowTimes == null) {
            MmiLog.error(TAG, "mTextShowTimes is null");
            return;
        }
        long diff = SystemClock.elapsedRealtime() - mStartTime;
        long centisecondCount = (diff % 1000L)
                / SECOND_COUNT_RATE;
        long secondCount = (diff % 60000L)
                / 1000L;
        String runningTime = getString(R.string.running_time)
                + String.format(Locale.ROOT, "%02d", secondCount) + ":"
                + String.format(Locale.ROOT, "%02d", centisecondCount);
        mTextShowTimes.setText(runningTime);
    }

    /**
     * Applies one of two states, and does nothing when any view is missing. State -3 is a
     * retryable failure: red enabled button, error code and info shown, fail count in red. State
     * -2 is calibrating: grey disabled button, errors hidden, time reset to 00:00. Any other state
     * is logged and ignored.
     */
    private void updateTestView(int state, int errorCode, String errorInfo) {
        if (mTextPromptInfo == null
                || mTextShowTimes == null
                || mTextDisplayErrorCode == null
                || mTextDisplayErrorInfo == null) {
            MmiLog.error(TAG, "updateTestView fail, text view is invalid");
            return;
        }
        if (mButton == null) {
            MmiLog.error(TAG, "updateTestView fail, action button is null");
            return;
        }
        MmiLog.info(TAG, "updateTestView, state: ", state);
        switch (state) {
            case -3:
                mTextPromptInfo.setText(getString(R.string.prompt_info));
                mButton.setEnabled(true);
                mButton.setBackgroundColor(Color.RED);
                mButton.setText(getString(R.string.click_to_recalibrate));
                mTextDisplayErrorCode.setVisibility(View.VISIBLE);
                mTextDisplayErrorCode.setText(getString(R.string.error_code) + Integer.toString(errorCode));
                mTextDisplayErrorInfo.setVisibility(View.VISIBLE);
                mTextDisplayErrorInfo.setText(errorInfo);
                mTextShowTimes.setTextColor(Color.RED);
                mTextShowTimes.setText(getString(R.string.fail_times) + mFailCount);
                break;
            case -2:
                mTextPromptInfo.setText(getString(R.string.calibrating));
                mButton.setEnabled(false);
                mButton.setBackgroundColor(Color.GRAY);
                mButton.setText(getString(R.string.click_to_calibrate));
                mTextDisplayErrorCode.setVisibility(View.INVISIBLE);
                mTextDisplayErrorCode.setText("");
                mTextDisplayErrorInfo.setVisibility(View.INVISIBLE);
                mTextDisplayErrorInfo.setText("");
                mTextShowTimes.setTextColor(Color.WHITE);
                mTextShowTimes.setText(getString(R.string.running_time) + RUNNING_TIME_FLAG);
                break;
            default:
                MmiLog.error(TAG, "Illegal state, ignore it");
                break;
        }
    }

    /**
     * Builds the stored error code and text shown for a failure. By default these are
     * SENSOR_CALIBRATE_TEST_ERROR and the raw result; with multiple sensors the sensor manager
     * supplies a per-sensor code and text derived from the gravity multi-sensor base code.
     */
    private void showTestFailed(int result) {
        MmiLog.error(TAG, "showTestFailed, result: ", result);
        int fileErrorCode = MmiErrorCode.SENSOR_CALIBRATE_TEST_ERROR;
        String displayErrorInfo = getString(R.string.error_info) + "result = " + result;
        if (mIsMultiSensorSupported) {
            Pair<Integer, String> errorInfo = mMmiSensorManager.getMultiSensorErrorInfo(
                    mMultiSensorList, MmiErrorCode.GRAVITY_MULTI_SENSOR_CALIBRATE_FAILED_BASE);
            fileErrorCode = errorInfo.first;
            displayErrorInfo = getString(R.string.error_info) + errorInfo.second;
        }
        // Only the MAX_FAIL_COUNT-th failed check shows the error screen and stops the item.
        // mFailCount rises by one per failed check, so it reaches 3 exactly.
        if (mFailCount == MAX_FAIL_COUNT) {
            // setTestFailed stops the thread and handlers before storing the result, so no further
            // attempt can start.
            setTestFailed(fileErrorCode, displayErrorInfo);
        } else {
            updateTestView(-3, fileErrorCode, displayErrorInfo);
            // Below the limit the failure is recorded and the item marked finished, so
            // startNextTestItem closes the activity with the failure kept; recalibrating clears it.
            MmiItemManager.setTestResult(fileErrorCode, getTitle().toString(), displayErrorInfo);
            MmiItemManager.setTestFinished();
        }
    }

    /**
     * Stopping comes before recording the result so no worker or UI message can change the view or
     * state after the failure is stored.
     */
    private void setTestFailed(int fileErrorCode, String displayErrorInfo) {
        MmiLog.error(TAG, "setTestFailed, errorCode: ", fileErrorCode);
        stopTestItem();
        MmiItemManager.setTestResult(this, fileErrorCode, displayErrorInfo);
    }

    /**
     * This class is designed to do G-Sensor Calibration.
     *
     */
    private class GravitySensorCalibThread extends HandlerThread implements Handler.Callback {
        /**
         * @param name Thread name
         */
        private GravitySensorCalibThread(String name) {
            // The name given here is used as the worker thread's name.
            super(name);
        }

        @Override
        /**
         * This function is for HandlerThread to handle message
         *
         * @param msg Message to be handled
         */
        public boolean handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return true;
            }
            MmiLog.info(TAG, "handleMessage, G-Sensor calibration thread handle message id: ", msg.what);
            switch (msg.what) {
                case MSG_START_CALIBRATE:
                    startSensorCalibration();
                    break;
                case MSG_CHECK_CALIBRATE_RESULT:
                    checkSensorCalibrationResult();
                    break;
                default:
                    MmiLog.error(TAG, "Invalid message id");
                    break;
            }
            return true;
        }
    }
}
