package com.hihonor.mmitest.items.sensor;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Optional;

/**
 * 1)This test registers a SensorEventListener on the accelerometer
 * 2)Display the value of X and Y axes from the G-sensor
 * 3)Check the values periodically until X and Y stay below the threshold for SUCCESS_COUNT checks in a row
 * 4)Then invoke the native functions to calibrate light sensor
 */
public class LightSensorCalibrateTest extends BaseActivity {
    /**
     * log tag
     */
    private static final String TAG = "LightSensorCalibrateTest";

    /**
     * protocol action: start light calibrate test
     */
    private static final int CMD_START_CALIBRATE = 1;

    /**
     * system property： light sensor start type
     */
    private static final String CONFIG_START_TYPE = "ro.mmi.light_sensor_calibrate_start_type";

    /**
     * button start type value
     */
    private static final int LIGHT_SENSOR_CALIBRATE_BUTTON_START_TYPE = 1;

    /**
     * check gravity sensor result
     */
    private static final int MSG_CHECK_GRAVITY_SENSOR_RESULT = 1;

    /**
     * handle calibrate result
     */
    private static final int MSG_HANDLE_CALIBRATE_RESULT = 2;

    /**
     * test time out message
     */
    private static final int MSG_TEST_OVERTIME = 4;

    /**
     * number of stored accelerometer values
     */
    private static final int SENSOR_VALUE_ARRAY_LENGTH = 2;

    /**
     * usb not ready
     */
    private static final int USB_NOT_READY = -1;

    /**
     * check sensor data delay time, unit ms
     */
    private static final long CHECK_SENSOR_DATA_DELAY_TIME = 100L;

    /**
     * maximum absolute X and Y acceleration accepted before calibration
     */
    private static final double THRESHOLD_XY = 2.451662540435791;

    /**
     * light sensor calibration overtime: 60s
     */
    private static final long CALIBRATION_OVERTIME = 1000 * 60L;

    /**
     * axis x
     */
    private static final int AXIS_X = 0;

    /**
     * axis y
     */
    private static final int AXIS_Y = 1;

    /**
     * mark if button start type
     */
    private boolean mIsButtonStartType = MmiPropertyManager.getIntResult(CONFIG_START_TYPE, 0)
            == LIGHT_SENSOR_CALIBRATE_BUTTON_START_TYPE;

    /**
     * current button state, must be one of STATE_* value
     */
    private int mButtonState = 0;

    /**
     * numbers of sensor values that meet the conditions
     */
    private int mCount = 0;

    /**
     * mark if sensor is registered
     */
    private boolean mIsSensorRegistered = false;

    /**
     * start button type: start
     */
    private static final int STATE_START = 1;

    /**
     * start button type: calibrating
     */
    private static final int STATE_CALIBRATING = 2;

    /**
     * start button type: calibration failed
     */
    private static final int STATE_CALIBRATION_FAILED = 3;

    /**
     * start button type: calibration success
     */
    private static final int STATE_CALIBRATION_SUCCESS = 4;

    /**
     * start button type: usb not ready
     */
    private static final int STATE_USB_NOT_READY = 5;

    /**
     * number of consecutive passing checks required to start calibration
     */
    private static final int SUCCESS_COUNT = 5;

    /**
     * store accelerometer value
     */
    private float[] mAccelerometerValues = new float[SENSOR_VALUE_ARRAY_LENGTH];

    /**
     * instance of SensorManager
     */
    private SensorManager mSensorManager = null;

    /**
     * TextView used to display sensor value
     */
    private TextView mTextShowAxisValues = null;

    /**
     * wait text to notice
     */
    private TextView mTextWait = null;

    /**
     * used to start test
     */
    private Button mButton = null;

    /**
     * layoutview used to update background color
     */
    private LinearLayout mLinearLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any earlier result is cleared before the layout is built, so a failure recorded during
        // init is the only result.
        MmiItemManager.clearTestResult(this);

        // Calibration setup runs only when every view was found. On failure, setTestFailed has
        // already recorded the error.
        if (initTestParameter()) {
            MmiLog.info(TAG, "onCreate, init test parameter ok");
            startCalibration();
        } else {
            MmiLog.error(TAG, "onCreate, init test parameter fail");
        }
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        stopTestItem();
        // Pressing power ends the item as failed with its own code and message.
        MmiItemManager.setTestResult(this, MmiErrorCode.LIGHT_CALIBRATE_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
        MmiItemManager.changeErrorViewColor(this);
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // The activity closes only when the item is marked finished. Otherwise it stays open and
        // shows a toast.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, LightSensorCalibrateTest is finished.");
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // Pending messages are removed before the sensor is released, so no queued check runs
        // after teardown.
        removeSensorMessages();
        unregisterGravitySensor();
    }

    /**
     * SensorEventListener used to register sensor
     */
    private SensorEventListener mEventListener = new SensorEventListener() {
        /**
         * Called when sensor values have changed.
         * @param event the SensorEvent
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events with fewer than two values are dropped, since only the X and Y axes are
            // copied.
            if ((event == null) || (event.sensor == null) || (event.values == null)
                    || (event.values.length < SENSOR_VALUE_ARRAY_LENGTH)) {
                MmiLog.error(TAG, "onSensorChanged fail, event is null");
                return;
            }

            // Only accelerometer events update the stored values. Any other sensor type is
            // ignored.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mAccelerometerValues[AXIS_X] = event.values[AXIS_X];
                mAccelerometerValues[AXIS_Y] = event.values[AXIS_Y];
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Handler object used to handle messages
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }

            MmiLog.info(TAG, "handleMessage, msg.what: ", msg.what);
            // MSG_CHECK_GRAVITY_SENSOR_RESULT drives the polling loop, MSG_HANDLE_CALIBRATE_RESULT
            // reads the native result once, and MSG_TEST_OVERTIME fails the item.
            switch (msg.what) {
                case MSG_CHECK_GRAVITY_SENSOR_RESULT:
                    // The values are shown before checking, so the screen reflects the sample that
                    // was judged.
                    displaySensorValue();
                    checkStartCondition();
                    break;

                case MSG_HANDLE_CALIBRATE_RESULT:
                    int result = MmiNativeManager.getSensorCalibrateResult(Sensor.TYPE_LIGHT);
                    checkCalibrateResult(result);
                    break;

                case MSG_TEST_OVERTIME:
                    setTestFailed(MmiErrorCode.LIGHT_CALIBRATE_OVERTIME);
                    break;

                default:
                    MmiLog.error(TAG, "handleMessage fail, do not support this message");
                    break;
            }
        }
    };

    /**
     * init test parameter
     * @return if success, return true ; or else: return false
     */
    private boolean initTestParameter() {
        MmiLog.info(TAG, "initTestParameter");
        setContentView(R.layout.light_sensor_calibrate_test);
        mLinearLayout = findViewById(R.id.back_groud);
        if (mLinearLayout == null) {
            MmiLog.error(TAG, "initTestParameter fail, layoutView is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        mTextShowAxisValues = findViewById(R.id.display);
        if (mTextShowAxisValues == null) {
            MmiLog.error(TAG, "initTestParameter fail, mTextShowAxisValues is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        mTextWait = findViewById(R.id.wait);
        if (mTextWait == null) {
            MmiLog.error(TAG, "initTestParameter fail, mTextWait is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        mTextWait.setText(R.string.light_calibrate_test_notice);

        // The button is found and shown only in button start type. Otherwise it stays as the
        // layout defines it.
        if (mIsButtonStartType) {
            mButton = findViewById(R.id.btn_start_light_sensor_calibrate);
            if (mButton == null) {
                MmiLog.error(TAG, "initTestParameter fail, mButton is null");
                setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                return false;
            }
            mButton.setVisibility(View.VISIBLE);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MmiLog.info(TAG, "onClick");
                    // The previous result is cleared before each button-started attempt, so a
                    // retry after a failure starts clean.
                    MmiItemManager.clearTestResult(LightSensorCalibrateTest.this);
                    startLightSensorCalibration();
                }
            });

            // The button starts out enabled so the tester can begin.
            updateButtonState(STATE_START);
        }
        return true;
    }

    /**
     * Register listener of gravity sensor
     */
    private void startCalibration() {
        MmiLog.info(TAG, "startCalibration");
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager == null) {
            MmiLog.error(TAG, "startCalibration failed, mSensorManager is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }

        // The accelerometer is the gravity sensor this test uses. A device without one fails with
        // its own code.
        Sensor gravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (gravitySensor == null) {
            MmiLog.error(TAG, "startCalibration failed, gravity sensor is null");
            setTestFailed(MmiErrorCode.LIGHT_CALIBRATE_ACCELEROMETER_SENSOR_IS_NULL);
            return;
        }
        mIsSensorRegistered = mSensorManager.registerListener(mEventListener,
                gravitySensor, SensorManager.SENSOR_DELAY_FASTEST);
        MmiLog.info(TAG, "startCalibration, mIsSensorRegistered: ", mIsSensorRegistered);
        // In button start type the check loop is never started, and calibration begins only from
        // the button click. The listener is still registered.
        if (!mIsButtonStartType) {
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_GRAVITY_SENSOR_RESULT,
                    CHECK_SENSOR_DATA_DELAY_TIME);
        }
    }

    /**
     * update button state when test front and calibration
     * 1: waiting for start
     * 2: calibrating
     * 3: calibration failed
     * 4: calibration success
     * 5: usb not ready
     * @param state button state
     */
    private void updateButtonState(int state) {
        // Without button start type there is no button, so every state change is ignored.
        if (!mIsButtonStartType) {
            return;
        }

        // Repeating the current state is a no-op. This keeps repeated failures from rewriting the
        // button.
        if ((mButtonState == state) || (mButton == null)) {
            MmiLog.error(TAG, "updateButtonState failed, target state: ", state,
                    ", current state: ", mButtonState);
            return;
        }
        MmiLog.info(TAG, "updateButtonState, state: ", state, ", mButtonState: ", mButtonState);
        mButtonState = state;

        boolean isButtonEnable = false;
        // Defaults are disabled and gray. Only STATE_START enables the button, so it cannot be
        // pressed while calibrating or after a result.
        int backgroundColor = Color.GRAY;
        String buttonText = null;
        switch (state) {
            case STATE_START:
                isButtonEnable = true;
                buttonText = getString(R.string.light_calibrate_start);
                break;
            case STATE_CALIBRATING:
                buttonText = getString(R.string.light_calibrating);
                backgroundColor = Color.YELLOW;
                break;
            case STATE_CALIBRATION_FAILED:
                // The error code is looked up by the activity title, so it shows whatever result
                // was last recorded under that title.
                buttonText = getString(R.string.error_code) + MmiItemManager.getErrorCode(
                        getTitle().toString());
                backgroundColor = Color.RED;
                break;
            case STATE_CALIBRATION_SUCCESS:
                buttonText = getString(R.string.test_pass);
                backgroundColor = Color.GREEN;
                break;

            case STATE_USB_NOT_READY:
                buttonText = getString(R.string.light_calib_test_usb_state);
                backgroundColor = Color.RED;
                break;

            default:
                MmiLog.warn(TAG, "updateButtonState fail, illegal button state");
                return;
        }
        mButton.setEnabled(isButtonEnable);
        mButton.setBackgroundColor(backgroundColor);
        mButton.setTextColor(Color.BLACK);
        mButton.setText(buttonText);
    }

    /**
     * Display the value of gravity sensor
     */
    private void displaySensorValue() {
        if (mTextShowAxisValues == null) {
            MmiLog.error(TAG, "mTextShowAxisValues is null");
            return;
        }

        MmiLog.info(TAG, "displaySensorValue");
        String sensorValue = "X = " + mAccelerometerValues[AXIS_X]
                + ", Y = " + mAccelerometerValues[AXIS_Y];
        mTextShowAxisValues.setText(sensorValue);
    }

    /**
     * check status of data to send message if condition meet
     */
    private void checkStartCondition() {
        MmiLog.info(TAG, "checkStartCondition");
        boolean isSensorValuePass = isSensorValuePass();

        if (isSensorValuePass) {
            mCount++;
        } else {
            mCount = 0;
        }
        MmiLog.info(TAG, "checkStartCondition, checked sensor data count: ", mCount);
        // Calibration needs SUCCESS_COUNT consecutive passing checks, because any failing check
        // resets mCount to 0. With checks every 100 ms, the earliest start is about 500 ms after
        // registration. The sequence pass, pass, fail, then five passes starts it at the eighth
        // check. Once the count is reached, no further check is posted, so mCount never goes past
        // SUCCESS_COUNT.
        if (mCount == SUCCESS_COUNT) {
            // The check loop ends here. The accelerometer is released because its values are not
            // used once calibration has started.
            mHandler.removeMessages(MSG_CHECK_GRAVITY_SENSOR_RESULT);
            unregisterGravitySensor();
            startLightSensorCalibration();
        } else {
            // sensor data is not stable, check again next time
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_GRAVITY_SENSOR_RESULT,
                    CHECK_SENSOR_DATA_DELAY_TIME);
        }
    }

    /**
     * unregister gravity sensor
     */
    private void unregisterGravitySensor() {
        if (!mIsSensorRegistered) {
            MmiLog.warn(TAG, "unregisterGravitySensor abort, senor is not registered");
            return;
        }

        if (mSensorManager == null) {
            MmiLog.error(TAG, "unregisterGravitySensor abort, mSensorManager is null");
            return;
        }

        MmiLog.info(TAG, "unregisterGravitySensor");
        // The flag is cleared before unregistering. Together with the guard above, this makes
        // repeated calls harmless, such as the call from checkStartCondition followed by the one
        // from stopTestItem.
        mIsSensorRegistered = false;
        mSensorManager.unregisterListener(mEventListener);
    }

    /**
     * start light sensor calibration
     */
    private void startLightSensorCalibration() {
        MmiLog.info(TAG, "startLightSensorCalibration");
        // The overtime message is posted before the native start so that a hung start is also
        // covered. The USB-not-ready branch removes it, the other failure branch clears it through
        // setTestFailed, and the success path keeps it pending until stopTestItem runs. Each
        // button retry posts another one.
        mHandler.sendEmptyMessageDelayed(MSG_TEST_OVERTIME, CALIBRATION_OVERTIME);
        // A return of 0 means calibration started and USB_NOT_READY means the USB is not ready.
        // Any other value fails the item.
        int usbStatus = MmiNativeManager.startSensorCalibrate(Sensor.TYPE_LIGHT, CMD_START_CALIBRATE);
        MmiLog.info(TAG, "startLightSensorCalibration, USB status:", usbStatus);
        // 0 means calibration started; -1 means usb is not ready
        if (usbStatus == 0) {
            updateButtonState(STATE_CALIBRATING);
            // The result is read once, after a delay supplied by the native layer. There is no
            // retry, so a result not ready by then is treated as whatever value the native call
            // returns.
            int delayTime = MmiNativeManager.getSensorCalibrateDelayTime(Sensor.TYPE_LIGHT);
            mHandler.sendEmptyMessageDelayed(MSG_HANDLE_CALIBRATE_RESULT, delayTime);
        } else if (usbStatus == USB_NOT_READY) {
            // USB is not ready, cancel the overtime message
            mHandler.removeMessages(MSG_TEST_OVERTIME);
            // The USB-not-ready case is not recorded as a failure. It only changes the button and
            // shows a dialog.
            MmiLog.warn(TAG, "startLightSensorCalibration, USB is not ready");
            updateButtonState(STATE_USB_NOT_READY);
            showAlertDialog(getString(R.string.light_calib_test_usb_not_ready));
        } else {
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
        }
    }

    /**
     * Show alert dialog
     * @param message string of message
     */
    private void showAlertDialog(String message) {
        if (message == null) {
            MmiLog.error(TAG, "showAlertDialog, message is null");
            return;
        }

        Optional<AlertDialog> alertDialog = MmiCommonUtil.initDialog(this, message,
                getString(R.string.alert_dialog_confirm),
                (dialog, which) -> {
                    MmiLog.warn(TAG, "onClick");
                    // Confirming the USB dialog returns the button to STATE_START so the tester
                    // can retry. In automatic start type the check loop is started again.
                    updateButtonState(STATE_START);
                    if (!mIsButtonStartType) {
                        mCount = 0;
                        startCalibration();
                    }
                }
        );
        // If the dialog could not be built, null is passed on to showDialog.
        MmiCommonUtil.showDialog(alertDialog.orElse(null),
                true);
    }

    /**
     * check if sensor value pass
     */
    private boolean isSensorValuePass() {
        // Both axes must be strictly below THRESHOLD_XY in absolute value. Before the first
        // accelerometer event, both stored values are still 0, which passes.
        boolean posLandscape = Math.abs(mAccelerometerValues[AXIS_X]) < THRESHOLD_XY;
        boolean posPortrait = Math.abs(mAccelerometerValues[AXIS_Y]) < THRESHOLD_XY;
        MmiLog.info(TAG, "Accelerometer value is changed, AXIS_X: ", mAccelerometerValues[AXIS_X],
                ", AXIS_Y:", mAccelerometerValues[AXIS_Y],
                ", posPortrait: ", posPortrait, ", posLandscape: ", posLandscape);
        return posPortrait && posLandscape;
    }

    /**
     * check calibrate result
     * @param result calibrate result value ,0 calibrate succeed ,non-zero calibrate failed
     */
    private void checkCalibrateResult(int result) {
        // Only 0 counts as success. Every other value fails the item.
        if (result == 0) {
            MmiLog.info(TAG, "checkCalibrateResult, light sensor calibrate success");
            updateButtonState(STATE_CALIBRATION_SUCCESS);
            // The item is marked finished before startNextTestItem, which closes the activity only
            // when the item is finished.
            MmiItemManager.setTestFinished();
            mTextWait.setText(R.string.light_calibrate_success_notice);
            mLinearLayout.setBackgroundColor(Color.GREEN);
            startNextTestItem();
        } else {
            MmiLog.error(TAG, "checkCalibrateResult fail, result:", result);
            setTestFailed(MmiErrorCode.LIGHT_CALIBRATE_FAIL);
        }
    }

    /**
     * remove handler messages
     */
    private void removeSensorMessages() {
        mHandler.removeMessages(MSG_CHECK_GRAVITY_SENSOR_RESULT);
        mHandler.removeMessages(MSG_HANDLE_CALIBRATE_RESULT);
        mHandler.removeMessages(MSG_TEST_OVERTIME);
    }

    /**
     * Set test failed, if support button start type, start button is red and show error code
     * @param errorCode test error code
     */
    private void setTestFailed(int errorCode) {
        MmiLog.error(TAG, "setTestFailed, errorCode: ", errorCode);
        // Stopping first removes every pending message, so a later overtime or calibrate-result
        // message cannot run after a failure has been recorded.
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode);
        // This must follow setTestResult, because the failed-state text reads the error code
        // stored under the activity title.
        updateButtonState(STATE_CALIBRATION_FAILED);
        MmiItemManager.changeErrorViewColor(this);
    }
}
