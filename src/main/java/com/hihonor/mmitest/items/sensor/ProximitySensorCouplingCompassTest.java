/*
 * Runs a factory check in two stages. The uncalibrated magnetometer must first give three readings
 * in a row whose third value is large enough. After that, volume-down presses step the proximity
 * sensor through a near check, a far check and a result. onCreate registers the magnetometer, and
 * onSensorChanged counts the readings that qualify, then drops the listener once three arrive in a
 * row. Each accepted key press calls checkPsensor, which posts one step message to mHandler. Any
 * failure goes through setProcessFailed, which stops the test and records an error code.
 */
package com.hihonor.mmitest.items.sensor;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

public class ProximitySensorCouplingCompassTest extends BaseActivity {
    private static final String TAG = "ProximitySensorCouplingCompassTest";

    /**
     * Step messages handled by mHandler; checkPsensor posts them in the order set by mTestIndex.
     */
    private static final int MSG_START_NEAR_TEST = 0;
    private static final int MSG_START_FAR_TEST = 1;
    private static final int MSG_PSENSOR_SHOW_RESULT = 2;

    /**
     * Command passed to the native proximity calibration for the near check.
     */
    private static final int PSENSOR_NEAR_CMD = 3;
    /**
     * Holds -1 until a native IR mode call returns a value.
     */
    private static final int PSENSOR_DEFAULT_EXTERNAL_IR_MODE = -1;
    private static final int PSENSOR_OPEN_EXTERNAL_IR_MODE = 1;
    private static final int PSENSOR_CLOSE_EXTERNAL_IR_MODE = 0;
    private static final int PSENSOR_VALUE_INDEX = 0;
    /**
     * Index 2 of an uncalibrated magnetic field event is the Z-axis reading; only its absolute
     * value is compared.
     */
    private static final int COMPASS_VALUE_INDEX = 2;
    private static final int MIN_TIMES_FOR_COMPASS_VALUE_MATCH = 3;
    /**
     * The far check passes only when a proximity reading is exactly this value.
     */
    private static final float PSENSOR_FAR_STATUS_VALUE = 5.0f;
    /**
     * Values of mTestIndex; each accepted volume-down press runs the step for the current value.
     */
    private static final int PSENSOR_NEAR_TEST = 0;
    private static final int PSENSOR_FAR_TEST = 1;
    private static final int PSENSOR_SHOW_RESULT = 2;

    private SensorManager mSensorManager = null;
    private TextView mTextStateHint = null;
    private float mCompassRawValue = 0;
    private int mCompassRawValueLimit = 0;
    /**
     * Count of qualifying readings in a row, capped at 3; onKeyDown also uses it to decide whether
     * key presses count.
     */
    private int mCompassRawValueMatchTimes = 0;
    /**
     * Goes up by one per accepted press, except when the far step is refused.
     */
    private int mTestIndex = 0;
    private int mExternalIrMode = PSENSOR_DEFAULT_EXTERNAL_IR_MODE;

    /**
     * Holds only the result of the latest registerListener call, so after the proximity sensor is
     * registered it no longer describes the magnetometer.
     */
    private boolean mIsSensorRegisterSuccess = false;
    private boolean mIsFarStateTestPass = false;
    private boolean mIsNearStateTestPass = false;
    /**
     * Makes the cleanup in stopTestItem run once, even though it is reached from the power key,
     * failures and finishing.
     */
    private boolean mIsTestStopped = false;

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage, msg is null");
                return;
            }
            MmiLog.info(TAG, "handleMessage, message id: ", msg.what);
            switch (msg.what) {
                case MSG_START_NEAR_TEST:
                    startPsensorNearCheck();
                    break;
                case MSG_START_FAR_TEST:
                    registerSensorListener(Sensor.TYPE_PROXIMITY);
                    // wait for the far state report
                    break;
                case MSG_PSENSOR_SHOW_RESULT:
                    showProcessResult();
                    break;
                default:
                    MmiLog.error(TAG, "handleMessage, do not support this message");
                    break;
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears any earlier result before setup, so setup failures record a fresh error.
        MmiItemManager.clearTestResult(this);
        if (initParameters()) {
            MmiLog.info(TAG, "onCreate, init test parameter success");
        } else {
            MmiLog.error(TAG, "onCreate, init test parameter fail");
        }
    }

    protected void startNextTestItem() {
        super.startNextTestItem();
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, ProximitySensorCouplingCompassTest is finished.");
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    /**
     * Stops the current test item and closes the external IR mode.
     */
    protected void stopTestItem() {
        // The base stop runs on every call; only the cleanup below is guarded by mIsTestStopped.
        super.stopTestItem();
        if (mIsTestStopped) {
            MmiLog.warn(TAG, "stopTestItem, test has stopped, just return.");
            return;
        }
        mIsTestStopped = true;
        unregisterSensorListener();
        removeMessage();
        mExternalIrMode = MmiNativeManager.setProximitySensorExternalIrMode(
                PSENSOR_CLOSE_EXTERNAL_IR_MODE);
        MmiLog.info(TAG, "stopTestItem, mExternalIrMode: ", mExternalIrMode);
    }

    /**
     * Volume down advances the proximity test steps once the compass check has passed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Null events and auto-repeat events are consumed, so holding the key cannot advance
        // several steps.
        if (event == null || event.getRepeatCount() > 0) {
            return true;
        }
        MmiLog.info(TAG, "onKeyDown, keyCode: ", keyCode, ", event: ", event);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && !MmiItemManager.isTestFinished()) {
            // Until the compass check has passed, volume-down is still consumed but does nothing.
            if (mCompassRawValueMatchTimes >= MIN_TIMES_FOR_COMPASS_VALUE_MATCH) {
                checkPsensor();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.PSENSOR_COUPLING_COMPASS_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    private boolean initParameters() {
        setContentView(R.layout.psensor_coupling_compass_test);
        mTextStateHint = findViewById(R.id.psensor_test_state_hint);
        if (mTextStateHint == null) {
            MmiLog.error(TAG, "initParameters, mTextStateHint is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        updateStateHint(getString(R.string.psensor_test_hint), Color.RED);
        // Lower bound for the absolute magnetometer reading, checked in checkCompassRawValue.
        mCompassRawValueLimit = MmiNativeManager.getCompassRawValueLimit();
        MmiLog.info(TAG, "initParameters, mCompassRawValueLimit: ", mCompassRawValueLimit);
        // Setup succeeds only if the magnetometer listener registers.
        return registerSensorListener(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
    }

    private boolean registerSensorListener(int sensorId) {
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager == null) {
            MmiLog.error(TAG, "registerSensorListener, mSensorManager is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        Sensor sensor = mSensorManager.getDefaultSensor(sensorId);
        if (sensor == null) {
            MmiLog.error(TAG, "registerSensorListener, sensor is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        // The same listener serves both sensors; onSensorChanged tells them apart by sensor type.
        mIsSensorRegisterSuccess = mSensorManager.registerListener(mSensorListener, sensor,
                SensorManager.SENSOR_DELAY_UI);
        MmiLog.info(TAG, "registerSensorListener, mIsSensorRegisterSuccess: ",
                mIsSensorRegisterSuccess, ", sensorId: ", sensorId);
        // Only a failed magnetometer registration is fatal here; a failed proximity registration
        // still returns true, and the far check then never sees a reading.
        if (sensorId == Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED && !mIsSensorRegisterSuccess) {
            MmiLog.error(TAG, "registerSensorListener, register sensor fail");
            setProcessFailed(MmiErrorCode.PSENSOR_COUPLING_COMPASS_OPEN_COMPASS_ERROR);
            return false;
        }
        return true;
    }

    private void checkPsensor() {
        MmiLog.info(TAG, "checkPsensor, mTestIndex: ", mTestIndex);
        // Example: the first press runs the near step and sets the index to 1. The second press
        // runs the far step, but only if near passed, and sets it to 2. The third press shows the
        // result and sets it to 3. Later presses land in default but still increment.
        switch (mTestIndex) {
            case PSENSOR_NEAR_TEST:
                mHandler.sendEmptyMessage(MSG_START_NEAR_TEST);
                break;
            case PSENSOR_FAR_TEST:
                if (mIsNearStateTestPass) {
                    mHandler.sendEmptyMessage(MSG_START_FAR_TEST);
                } else {
                    MmiLog.error(TAG, "checkPsensor, near test is not finished or failed");
                    // Returning here skips the increment, so the index stays on the far step.
                    return;
                }
                break;
            case PSENSOR_SHOW_RESULT:
                mHandler.sendEmptyMessage(MSG_PSENSOR_SHOW_RESULT);
                break;
            default:
                MmiLog.error(TAG, "checkPsensor, do not support this index");
                break;
        }
        mTestIndex++;
    }

    private void showProcessResult() {
        MmiLog.info(TAG, "showProcessResult, mIsFarStateTestPass: ", mIsFarStateTestPass,
                ", mIsNearStateTestPass: ", mIsNearStateTestPass);
        // setTestFinished comes first, so startNextTestItem sees the test as finished and closes
        // the activity with RESULT_OK.
        if (mIsFarStateTestPass && mIsNearStateTestPass) {
            MmiItemManager.setTestFinished();
            startNextTestItem();
        } else if (!mIsFarStateTestPass && mIsNearStateTestPass) {
            setProcessFailed(MmiErrorCode.PSENSOR_COUPLING_COMPASS_FAR_ERROR);
        } else {
            MmiLog.error(TAG, "showProcessResult, psensor test failed");
        }
    }

    private void startPsensorNearCheck() {
        // The near check goes ahead only when this native call returns 0; any other value fails
        // the test with the IR error.
        mExternalIrMode = MmiNativeManager.setProximitySensorExternalIrMode(
                PSENSOR_OPEN_EXTERNAL_IR_MODE);
        MmiLog.info(TAG, "startPsensorNearCheck, mExternalIrMode: ", mExternalIrMode);
        if (mExternalIrMode == PSENSOR_CLOSE_EXTERNAL_IR_MODE) {
            // Calibration is started and its result is read straight away, within the same handler
            // message.
            MmiNativeManager.startSensorCalibrate(Sensor.TYPE_PROXIMITY, PSENSOR_NEAR_CMD);
            checkPsensorNearResult();
        } else {
            setProcessFailed(MmiErrorCode.PSENSOR_OPEN_EXTERNAL_IR_ERROR);
        }
    }

    private void checkPsensorNearResult() {
        int nearResult = MmiNativeManager.getSensorCalibrateResult(Sensor.TYPE_PROXIMITY);
        MmiLog.info(TAG, "checkPsensorNearResult, nearResult: ", nearResult);
        // A result of 0 passes; any other value fails the item with the near error code.
        if (nearResult == 0) {
            mIsNearStateTestPass = true;
            updateStateHint(getString(R.string.psensor_near_test_pass), Color.GREEN);
        } else {
            mIsNearStateTestPass = false;
            setProcessFailed(MmiErrorCode.PSENSOR_COUPLING_COMPASS_NEAR_ERROR);
        }
    }

    private void checkPsensorFarResult(float farValue) {
        MmiLog.info(TAG, "checkPsensorFarResult, farValue: ", farValue);
        // Exact float comparison; any other reading is ignored and the listener keeps waiting for
        // the next event.
        if (farValue == PSENSOR_FAR_STATUS_VALUE) {
            mIsFarStateTestPass = true;
            updateStateHint(getString(R.string.psensor_far_test_pass), Color.GREEN);
        }
    }

    private void unregisterSensorListener() {
        // unregisterListener with only a listener removes it from every sensor it is registered
        // for.
        if (mIsSensorRegisterSuccess && mSensorManager != null && mSensorListener != null) {
            MmiLog.info(TAG, "unregisterSensorListener");
            mSensorManager.unregisterListener(mSensorListener);
        } else {
            MmiLog.error(TAG, "unregisterSensorListener, sensor was not registered or mSensorManager or mSensorListener is null");
        }
    }

    private SensorEventListener mSensorListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        public void onSensorChanged(SensorEvent event) {
            if (event == null || event.sensor == null || event.values == null) {
                MmiLog.error(TAG, "processSensorEvent fail, invalid event");
                return;
            }
            int type = event.sensor.getType();
            MmiLog.info(TAG, "onSensorChanged, type: ", type);
            switch (type) {
                case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
                    // Events with fewer than three values are dropped before index 2 is read.
                    if (event.values.length <= COMPASS_VALUE_INDEX) {
                        MmiLog.error(TAG, "processSensorEvent fail, sensor data is invalid");
                        return;
                    }
                    mCompassRawValue = Math.abs(event.values[COMPASS_VALUE_INDEX]);
                    if (checkCompassRawValue()) {
                        updateStateHint(getString(R.string.psensor_compass_pass), Color.GREEN);
                        // Once the compass passes, its events stop; any later key presses drive
                        // the proximity steps.
                        unregisterSensorListener();
                    }
                    break;
                case Sensor.TYPE_PROXIMITY:
                    // After the far check passes, further proximity events are ignored so the pass
                    // is not re-evaluated.
                    if (mIsFarStateTestPass || event.values.length <= PSENSOR_VALUE_INDEX) {
                        return;
                    }
                    checkPsensorFarResult(event.values[PSENSOR_VALUE_INDEX]);
                    break;
                default:
                    MmiLog.error(TAG, "onSensorChanged fail, do not support this type");
                    break;
            }
        }
    };

    private boolean checkCompassRawValue() {
        MmiLog.info(TAG, "checkCompassRawValue, mCompassRawValue: ", mCompassRawValue);
        // Example with a limit of 30: readings 35 and 40 bring the count to 2 and return false,
        // and a reading of 20 resets it to 0. Readings of 31, 32 and 33 then return true, and the
        // count stays capped at 3.
        if (mCompassRawValue >= mCompassRawValueLimit) {
            if (++mCompassRawValueMatchTimes >= MIN_TIMES_FOR_COMPASS_VALUE_MATCH) {
                // continuous three times value is available
                mCompassRawValueMatchTimes = MIN_TIMES_FOR_COMPASS_VALUE_MATCH;
                return true;
            }
        } else {
            mCompassRawValueMatchTimes = 0; // not three continuous times, clear counter
        }
        return false;
    }

    private void updateStateHint(String hint, int color) {
        if (mTextStateHint == null) {
            MmiLog.error(TAG, "updateStateHint, mTextStateHint is null");
            return;
        }
        MmiLog.info(TAG, "updateStateHint, hint: ", hint, ", color: ", color);

        // The hint is made visible on every update, whatever its state before.
        mTextStateHint.setVisibility(View.VISIBLE);
        mTextStateHint.setTextColor(color);
        mTextStateHint.setText(hint);
    }

    private void setProcessFailed(int errorCode) {
        MmiLog.error(TAG, "setProcessFailed, errorCode: ", errorCode);
        // The test is stopped before the result is recorded, so listeners and queued steps are
        // gone first.
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode);
    }

    private void removeMessage() {
        MmiLog.info(TAG, "removeMessage");
        // All three step messages are cleared, so no queued step runs after the test has stopped.
        mHandler.removeMessages(MSG_START_FAR_TEST);
        mHandler.removeMessages(MSG_START_NEAR_TEST);
        mHandler.removeMessages(MSG_PSENSOR_SHOW_RESULT);
    }
}
