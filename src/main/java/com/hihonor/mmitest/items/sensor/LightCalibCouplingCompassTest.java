/*
 * Gates a light sensor calibration on the uncalibrated compass reading and watches that reading
 * while the calibration runs. The sensor listener stores the absolute third value of each compass
 * event. Before calibration, that value must reach a limit from the native manager on three
 * readings in a row before the button is enabled. A click posts handler messages that start the
 * native calibration, poll the compass value every 50 ms and read the result after a
 * native-supplied delay. mIsCalibrateStarted is shared by the listener, the handler and the click
 * path to decide which of these checks apply.
 */
package com.hihonor.mmitest.items.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * Runs the light sensor calibration while checking that the compass raw value stays in range.
 */
public class LightCalibCouplingCompassTest extends BaseActivity {
    private static final String TAG = "LightCalibCouplingCompassTest";

    /**
     * System property flag, read with a default of false; when set, the customized layout is used
     * instead of the standard one.
     */
    private static final String FEATURE_UX_CUSTOMIZE = "ro.mmi.support_light_calib_ux_customize";

    private Button mButton = null;
    private SensorManager mSensorManager = null;
    private TextView mTextStateHint = null;

    /**
     * Latest absolute compass raw value; the sensor callback writes it, and both the
     * pre-calibration check and the in-calibration polling read it.
     */
    private float mCompassRawValue = 0;
    /**
     * Starts as STATE_INVALID so the first updateButtonState call in initTestParameter differs
     * from the current state and is applied.
     */
    private int mButtonState = STATE_INVALID;
    /**
     * Threshold from the native manager; a raw value at or above it counts as a match, and a value
     * below it is a mismatch.
     */
    private int mCompassRawValueLimit = 0;
    /**
     * Consecutive matching readings, capped at MIN_TIMES_FOR_COMPASS_VALUE_MATCH and reset to 0 by
     * any reading below the limit.
     */
    private int mCompassRawValueMatchTimes = 0;
    /**
     * Calibration failures since the last mismatch abort; it is also shown in the failure hint
     * text.
     */
    private int mFailCount = 0;

    /**
     * Set on click and cleared only by a mismatch abort; while true, sensor events skip the button
     * update and handler checks are allowed to run.
     */
    private boolean mIsCalibrateStarted = false;
    /**
     * Recorded so that unregisterCompassSensor only unregisters a listener that was actually
     * registered.
     */
    private boolean mIsCompassSensorRegisterSuccess = false;

    /**
     * Polling interval in milliseconds for the compass check during calibration.
     */
    private static final long DELAY_CHECK_COMPASS_VALUE_IN_CALIBRATING = 50;
    private static final int MSG_START_CALIBRATION = 0;
    private static final int MSG_CHECK_CALIBRATION_RESULT = 1;
    private static final int MSG_CHECK_COMPASS_VALUE_IN_CALIBRATING = 2;

    private static final int INDEX_COMPASS_RAW_DATA = 2;

    private static final int MIN_TIMES_FOR_COMPASS_VALUE_MATCH = 3;
    private static final int MAX_FAIL_TRY_TIMES = 3;

    private static final int CMD_START_CALIBRATE = 1;

    /**
     * Button states; each non-invalid one maps to an enabled flag, colours and text in
     * updateButtonState.
     */
    private static final int STATE_INVALID = -1;
    private static final int STATE_COMPASS_VALUE_MISMATCHED = 0;
    private static final int STATE_COMPASS_VALUE_MATCHED = 1;
    private static final int STATE_CALIBRATING = 2;
    private static final int STATE_CALIBRATION_FAILED = 3;
    private static final int STATE_CALIBRATION_SUCCESS = 4;

    /**
     * Runs the calibration steps as queued messages, so each step can be delayed and
     * removeMessages can cancel all pending steps at once.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }

            MmiLog.info(TAG, "handleMessage, msg id: ", msg.what);
            switch (msg.what) {
                case MSG_START_CALIBRATION:
                    startCalibration();
                    break;
                case MSG_CHECK_CALIBRATION_RESULT:
                    checkCalibrateResult();
                    break;
                case MSG_CHECK_COMPASS_VALUE_IN_CALIBRATING:
                    // A check left queued after a mismatch abort reaches this path and is dropped.
                    if (!mIsCalibrateStarted) {
                        MmiLog.warn(TAG, "handleMessage, calibration has not been started, "
                            + "just return");
                        break;
                    }

                    // A reading below the limit aborts the calibration; otherwise the check
                    // reposts itself, so it repeats every 50 ms until an abort or removeMessages
                    // ends the loop.
                    if (mCompassRawValue < mCompassRawValueLimit) {
                        updateStateWhenRawValueMismatch();
                    } else {
                        mHandler.sendEmptyMessageDelayed(MSG_CHECK_COMPASS_VALUE_IN_CALIBRATING,
                            DELAY_CHECK_COMPASS_VALUE_IN_CALIBRATING);
                    }
                    break;
                default:
                    MmiLog.error(TAG, "handleMessage fail, invalid message");
                    break;
            }
        }
    };

    private final SensorEventListener mEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Requires at least three values, because index 2 is read below.
            if (event == null || event.sensor == null || event.values == null
                || event.values.length <= INDEX_COMPASS_RAW_DATA) {
                MmiLog.error(TAG, "onSensorChanged fail, event is invalid");
                return;
            }

            // for compass sensors, event.values[2] is raw data.
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED) {
                // For uncalibrated magnetic field events, index 2 is the uncalibrated z-axis
                // reading; the absolute value lets a strong negative field count as a match too.
                mCompassRawValue = Math.abs(event.values[INDEX_COMPASS_RAW_DATA]);
            }

            // The raw value is still stored above, so the handler's polling loop sees fresh
            // readings during calibration.
            if (mIsCalibrateStarted) {
                // when calibration is started, have no need to check compass value matched
                return;
            }

            // Example with a limit of 40: readings 45, 50 and 42 give counts 1, 2 and 3, and only
            // the third enables the button; a reading of 30 resets the count to 0 and disables it.
            if (checkCompassRawValue()) {
                updateButtonState(STATE_COMPASS_VALUE_MATCHED);
            } else {
                updateButtonState(STATE_COMPASS_VALUE_MISMATCHED);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private final View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MmiLog.info(TAG, "onClick");
            // The flag is set before the message is posted, so the polling and result checks that
            // follow are not rejected as stale.
            MmiItemManager.clearTestResult(LightCalibCouplingCompassTest.this);
            mIsCalibrateStarted = true;
            updateButtonState(STATE_CALIBRATING);
            mHandler.sendEmptyMessage(MSG_START_CALIBRATION);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears any earlier result before setup; on a failed setup, the error paths that call
        // setErrorCodeText have already recorded a result.
        MmiItemManager.clearTestResult(this);
        if (!initTestParameter()) {
            MmiLog.error(TAG, "onCreate, init test parameter fail");
            return;
        }

        MmiLog.info(TAG, "onCreate, init test parameter ok");
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Stops sensor updates and pending messages before the power key failure is recorded, so
        // no later step can overwrite it.
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.LIGHT_CALIB_COUPLING_COMPASS_POWER_KEY_IS_PRESSED,
            getString(R.string.press_power_key_failed));
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        unregisterCompassSensor();
        removeMessages();
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // The item is closed with RESULT_OK only once the manager reports it finished; otherwise a
        // toast tells the user the test is incomplete.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, LightCalibCouplingCompassTest is finished.");
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    private boolean initTestParameter() {
        MmiLog.info(TAG, "initTestParameter");

        if (MmiPropertyManager.isFeatureSupported(FEATURE_UX_CUSTOMIZE, false)) {
            setContentView(R.layout.light_calib_coupling_compass_customize);
        } else {
            setContentView(R.layout.light_calib_coupling_compass_test);
        }

        mTextStateHint = findViewById(R.id.light_calib_test_state_hint);
        if (mTextStateHint == null) {
            MmiLog.error(TAG, "initTestParameter fail, mTextStateHint is null");
            setErrorCodeText(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        // Stays hidden until a failure or an abort mid-calibration shows a hint.
        mTextStateHint.setVisibility(View.INVISIBLE);

        mButton = findViewById(R.id.btn_start_calibrate);
        if (mButton == null) {
            MmiLog.error(TAG, "initTestParameter fail, mButton is null");
            setErrorCodeText(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        mButton.setOnClickListener(mListener);
        // Starts disabled until the sensor callback sees three matching readings.
        updateButtonState(STATE_COMPASS_VALUE_MISMATCHED);
        mCompassRawValueLimit = MmiNativeManager.getCompassRawValueLimit();
        MmiLog.info(TAG, "initTestParameter, mCompassRawValueLimit: ", mCompassRawValueLimit);

        // The setup result is whether the listener registered; a false return from
        // registerListener sets no error code.
        return registerCompassSensor();
    }

    private boolean registerCompassSensor() {
        MmiLog.info(TAG, "registerCompassSensor");
        mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager == null) {
            MmiLog.error(TAG, "registerCompassSensor fail, mSensorManager is null");
            setErrorCodeText(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        // getDefaultSensor returns null when the device has no uncalibrated magnetometer, and that
        // ends the test as a software error.
        Sensor compassSensor =  mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
        if (compassSensor == null) {
            MmiLog.error(TAG, "registerCompassSensor fail, compass sensor is null");
            setErrorCodeText(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        // SENSOR_DELAY_UI sets the event rate that drives both the match counting and the values
        // seen by the 50 ms polling.
        mIsCompassSensorRegisterSuccess = mSensorManager.registerListener(mEventListener, compassSensor,
            SensorManager.SENSOR_DELAY_UI);
        MmiLog.info(TAG, "registerCompassSensor, result: ", mIsCompassSensorRegisterSuccess);
        return mIsCompassSensorRegisterSuccess;
    }

    private void unregisterCompassSensor() {
        if (!mIsCompassSensorRegisterSuccess) {
            MmiLog.info(TAG, "unregisterCompassSensor abort, sensor is not registered before");
            return;
        }

        if (mSensorManager == null) {
            MmiLog.info(TAG, "unregisterCompassSensor abort, mSensorManager is null");
            return;
        }

        MmiLog.info(TAG, "unregisterCompassSensor");
        mSensorManager.unregisterListener(mEventListener);
    }

    private boolean checkCompassRawValue() {
        MmiLog.info(TAG, "checkCompassRawValue, compass raw value: ", mCompassRawValue);
        // The cap keeps the counter from growing without bound while the value stays in range, and
        // keeps the result true on every later matching reading.
        if (mCompassRawValue >= mCompassRawValueLimit) {
            mCompassRawValueMatchTimes++;
            if (mCompassRawValueMatchTimes >= MIN_TIMES_FOR_COMPASS_VALUE_MATCH) {
                mCompassRawValueMatchTimes = MIN_TIMES_FOR_COMPASS_VALUE_MATCH;
                return true;
            }
        } else {
            mCompassRawValueMatchTimes = 0;
        }
        return false;
    }

    private void removeMessages() {
        MmiLog.info(TAG, "removeMessages");
        mHandler.removeMessages(MSG_START_CALIBRATION);
        mHandler.removeMessages(MSG_CHECK_CALIBRATION_RESULT);
        mHandler.removeMessages(MSG_CHECK_COMPASS_VALUE_IN_CALIBRATING);
    }

    private void updateButtonState(int state) {
        // Repeated requests for the current state are ignored; the sensor callback asks for a
        // state on every event, so most calls end here.
        if (state == mButtonState || mButton == null) {
            MmiLog.error(TAG, "updateButtonState abort, target state: ", state,
                ", current state: ", mButtonState);
            return;
        }

        MmiLog.info(TAG, "updateButtonState, state: ", state, ", mButtonState: ", mButtonState);
        mButtonState = state;

        boolean isButtonEnable;
        int backgroundColor;
        // Black applies to every state except the mismatch state, which switches the text to red.
        int textColor = 0xFF000000; // black
        String hintText;

        switch (state) {
            case STATE_COMPASS_VALUE_MISMATCHED:
                isButtonEnable = false;
                backgroundColor = 0xFF888888; // grey
                textColor = 0xFFFF0000;       // red
                hintText = getString(R.string.light_calib_test_position_mismatch);
                break;
            case STATE_COMPASS_VALUE_MATCHED:
                isButtonEnable = true;
                backgroundColor = 0xFF0000FF; // blue
                hintText = getString(R.string.start_calibrate);
                break;
            case STATE_CALIBRATING:
                isButtonEnable = false;
                backgroundColor = 0xFFFFFF00; // yellow
                hintText = getString(R.string.light_calibrating);
                break;
            case STATE_CALIBRATION_FAILED:
                isButtonEnable = false;
                backgroundColor = 0xFFFF0000; //red
                // The failure text appends the error code that the manager stored under this
                // activity's title.
                hintText = getString(R.string.error_code)
                    + MmiItemManager.getErrorCode(getTitle().toString());
                break;
            case STATE_CALIBRATION_SUCCESS:
                isButtonEnable = false;
                backgroundColor = 0xFF00FF00; // green
                hintText = getString(R.string.test_pass);
                break;
            default:
                MmiLog.error(TAG, "updateButtonState fail, illegal button state");
                return;
        }

        mButton.setEnabled(isButtonEnable);
        mButton.setBackgroundColor(backgroundColor);
        mButton.setTextColor(textColor);
        mButton.setText(hintText);
    }

    private void displayTestStateHint(String hint, int color) {
        if (mTextStateHint  == null) {
            MmiLog.error(TAG, "displayTestStateHint failed, mTextStateHint is null");
            return;
        }

        MmiLog.info(TAG, "displayTestStateHint");
        mTextStateHint.setVisibility(View.VISIBLE);
        mTextStateHint.setTextColor(color);
        mTextStateHint.setText(hint);
    }

    private void updateStateWhenRawValueMismatch() {
        MmiLog.error(TAG, "updateStateWhenRawValueMismatch, compass raw value : ",
            mCompassRawValue);

        // Clearing the flag lets sensor events drive the button again, the zeroed counters mean
        // three fresh matches are needed, and removing the queued result check stops a stale
        // result from being read.
        mIsCalibrateStarted = false;
        mFailCount = 0;
        mCompassRawValueMatchTimes = 0;
        mHandler.removeMessages(MSG_CHECK_CALIBRATION_RESULT);
        updateButtonState(STATE_COMPASS_VALUE_MISMATCHED);

        String hintText = getString(R.string.light_calib_test_position_mismatch_in_calibrating);
        displayTestStateHint(hintText, 0xFFFFFF00);
    }

    private void startCalibration() {
        MmiLog.info(TAG, "startCalibration");
        // A return of 0 means the native calibration started; the polling loop and the result
        // check are then both scheduled, the check after the delay the native manager reports.
        int ret = MmiNativeManager.startSensorCalibrate(5, CMD_START_CALIBRATE);
        if (ret == 0) {
            MmiLog.info(TAG, "startCalibration, check compass raw value in calibrating process");
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_COMPASS_VALUE_IN_CALIBRATING,
                DELAY_CHECK_COMPASS_VALUE_IN_CALIBRATING);
            int delayTime = MmiNativeManager.getSensorCalibrateDelayTime(5);
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_CALIBRATION_RESULT, delayTime);
        } else {
            // A start failure ends the test as a software error instead of retrying.
            setErrorCodeText(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
        }
    }

    private void checkCalibrateResult() {
        // Guards against a result check that was queued before a mismatch abort.
        if (!mIsCalibrateStarted) {
            MmiLog.warn(TAG, "checkCalibrateResult, calibration has not been started, just "
                + "return");
            return;
        }

        int result = MmiNativeManager.getSensorCalibrateResult(5);
        MmiLog.info(TAG, "checkCalibrateResult result: ", result);
        // A result of 0 is success: the item is marked finished before startNextTestItem, so that
        // method closes the activity.
        if (result == 0) {
            updateButtonState(STATE_CALIBRATION_SUCCESS);
            MmiItemManager.setTestFinished();
            startNextTestItem();
        } else {
            mFailCount++;
            MmiLog.error(TAG, "checkCalibrateResult fail, count: ", mFailCount);
            // Example: failures 1 and 2 show the fail count in red and restart calibration at
            // once; the third records the result error and ends the test.
            if (mFailCount == MAX_FAIL_TRY_TIMES) {
                setErrorCodeText(MmiErrorCode.LIGHT_CALIB_COUPLING_COMPASS_RESULT_ERROR);
            } else {
                displayTestStateHint(getString(R.string.fail_times) + mFailCount, 0xFFFF0000);
                mHandler.sendEmptyMessage(MSG_START_CALIBRATION);
            }
        }
    }

    private void setErrorCodeText(int errorCode) {
        MmiLog.error(TAG, "setErrorCodeText, errorCode: ", errorCode);
        // Sensors and messages are stopped first, so no later event or queued step can change the
        // state after the error code is set.
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode);
        updateButtonState(STATE_CALIBRATION_FAILED);
        displayTestStateHint(getString(R.string.fail_times) + mFailCount, 0xFFFF0000);
    }
}
