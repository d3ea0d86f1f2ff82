package com.hihonor.mmitest.items.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.SparseArray;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Arrays;

/**
 * Passes after SUCCESS_COUNT consecutive in-range accelerometer readings, sampled every 300 ms.
 * The base values are X ≈ -4.903, Y ≈ 4.903 and Z ≈ 6.934 m/s², from g·cos²45° and g·cos45°.
 */
public class GravitySensorTest extends MmiSensorBase {
    // Message id for Handler to display sensor value
    private static final int MSG_DISPLAY_SENSOR_VALUE = 0;

    // Message id for Handler to check test result
    private static final int MSG_CHECK_TEST_RESULT = 1;

    // Define array length for sensor data
    private static final int SENSOR_VALUE_ARRAY_LENGTH = 3;

    // Define array length for sensor threshold
    private static final int THRESHOLD_ARRAY_LENGTH = 6;

    // Define success count for sensor test
    private static final int SUCCESS_COUNT = 5;

    // Define maximum index for X axis in threshold array
    private static final int X_THRESHOLD_MAX_INDEX = 1;

    // Define minimum index for X axis in threshold array
    private static final int X_THRESHOLD_MIN_INDEX = 0;

    // Define maximum index for Y axis in threshold array
    private static final int Y_THRESHOLD_MAX_INDEX = 3;

    // Define minimum index for Y axis in threshold array
    private static final int Y_THRESHOLD_MIN_INDEX = 2;

    // Define maximum index for Z axis in threshold array
    private static final int Z_THRESHOLD_MAX_INDEX = 5;

    // Define minimum index for Z axis in threshold array
    private static final int Z_THRESHOLD_MIN_INDEX = 4;

    // The delay time to display sensor value
    private static final long DISPLAY_SENSOR_DATA_DELAY_TIME = 3 * 100;

    // The angle of 45 degrees in radians
    private static final double XYZ_DEGREE = Math.PI / 4.0;

    // The value of standard gravity on x, y, z axis
    private static final double STANDARD_GRAVITY_XYZ = (Math.abs(Math.cos(XYZ_DEGREE))
            * SensorManager.GRAVITY_EARTH);

    // The base value of standard gravity on X axis
    private static final double STANDARD_GRAVITY_X_BASE = -(Math.abs(Math.cos(XYZ_DEGREE)) *
            STANDARD_GRAVITY_XYZ);

    // The base value of standard gravity on Y axis
    private static final double STANDARD_GRAVITY_Y_BASE = (Math.abs(Math.sin(XYZ_DEGREE)) *
            STANDARD_GRAVITY_XYZ);

    // The base value of standard gravity on Z axis
    private static final double STANDARD_GRAVITY_Z_BASE = STANDARD_GRAVITY_XYZ;

    // The threshold of gravity sensor after calibrated
    private static final double[] SENSOR_CALIBRATED_THRESHOLDS =
            MmiPropertyManager.getCalibratedGravityThreshold();

    // The threshold of gravity sensor before calibrated
    private static final double[] SENSOR_UNCALIBRATED_THRESHOLDS =
            MmiPropertyManager.getNoCalibratedGravityThreshold();

    // Define threshold for sensor test
    private double[] mTestThresholds = new double[THRESHOLD_ARRAY_LENGTH];

    // Define threshold for multiple G-Sensors
    private SparseArray<double[]> mMultiSensorThresholds = new SparseArray<double[]>();

    // Define float array to store sensor data
    private float[] mAccelerometerValues = new float[SENSOR_VALUE_ARRAY_LENGTH];

    // Define text view to show axis values
    private TextView mTextShowAxisValues = null;

    // Define a counter to record the consecutive passing checks
    private int mCount = 0;

    // Define handler to process message
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(mLogTag, "handleMessage fail, msg is null");
                return;
            }
            MmiLog.info(mLogTag, "handleMessage, message id: ", msg.what);
            switch (msg.what) {
                // Display and check form a loop. Display posts a check at once, and each failing
                // check posts the next display 300 ms later.
                case MSG_DISPLAY_SENSOR_VALUE:
                    displaySensorValue();
                    break;
                case MSG_CHECK_TEST_RESULT:
                    checkTestResult();
                    break;
                default:
                    MmiLog.error(mLogTag, "do not support this message");
                    break;
            }
        }
    };

    @Override
    protected void initTestParameters() {
        super.initTestParameters();
        // Calibrated thresholds are used when the calibration item is in the test list; otherwise
        // the uncalibrated ones are used.
        if (MmiItemManager.isExistTestItem(getString(R.string.gsensor_calibrate_test))) {
            getCalibratedThreshold();
        } else {
            getUncalibratedThreshold();
        }
    }

    @Override
    /**
     * This function is used to initialize the layout.
     *
     */
    protected boolean initTestLayout() {
        setContentView(R.layout.gravity_sensor_test);
        mTextShowAxisValues = findViewById(R.id.display);
        if (mTextShowAxisValues == null) {
            MmiLog.error(mLogTag, "initTestLayout, mTextShowAxisValues is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }
        return true;
    }

    @Override
    protected int getTestSensorId() {
        return Sensor.TYPE_ACCELEROMETER;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.GRAVITY_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected int getSelfTestErrorCode() {
        return MmiErrorCode.GRAVITY_SELF_TEST_ERROR;
    }

    @Override
    /**
     * @param result test result
     *
     * @return error code
     */
    protected int getSensorNullErrorCode(int result) {
        int errorCode;
        if (mIsMultiSensorSupported) {
            // Multiple sensors offset the base by the result. For example, result 3 gives
            // 702023203.
            errorCode = MmiErrorCode.GRAVITY_MULTI_SENSOR_ERROR_BASE + result;
        } else {
            errorCode = MmiErrorCode.GRAVITY_SENSOR_IS_NULL;
        }
        return errorCode;
    }

    @Override
    protected void executeWhenSensorRegistered() {
        super.executeWhenSensorRegistered();
        // Starts the display and check loop 300 ms after registration.
        mHandler.sendEmptyMessageDelayed(MSG_DISPLAY_SENSOR_VALUE, DISPLAY_SENSOR_DATA_DELAY_TIME);
    }

    @Override
    /**
     * This function is used to process sensor data.
     *
     * @param event SensorEvent
     */
    protected void processSensorEvent(SensorEvent event) {
        // With multiple sensors, readings are kept per sensor by the sensor manager; otherwise
        // only mAccelerometerValues is updated.
        if (mIsMultiSensorSupported) {
            getSensorManager().recordMultiSensorData(
                    mMultiSensorList, event, SENSOR_VALUE_ARRAY_LENGTH);
        } else {
            recordSensorData(event);
        }
    }

    @Override
    protected void releaseTestResource() {
        super.releaseTestResource();
        // Removing both messages is what ends the display and check loop.
        mHandler.removeMessages(MSG_DISPLAY_SENSOR_VALUE);
        mHandler.removeMessages(MSG_CHECK_TEST_RESULT);
    }

    private void getCalibratedThreshold() {
        if (mIsMultiSensorSupported) {
            mMultiSensorThresholds =
                    MmiPropertyManager.getMultiCalibratedGravityThreshold(mMultiSensorList);
        } else {
            // The copy leaves the shared static array unchanged. A property array shorter than six
            // entries makes System.arraycopy throw IndexOutOfBoundsException.
            System.arraycopy(SENSOR_CALIBRATED_THRESHOLDS, 0, mTestThresholds, 0,
                    THRESHOLD_ARRAY_LENGTH);
        }
    }

    /**
     * This function is used to get uncalibrated sensor threshold.
     *
     */
    private void getUncalibratedThreshold() {
        if (mIsMultiSensorSupported) {
            mMultiSensorThresholds =
                    MmiPropertyManager.getMultiNoCalibratedGravityThreshold(mMultiSensorList);
        } else {
            System.arraycopy(SENSOR_UNCALIBRATED_THRESHOLDS, 0, mTestThresholds, 0,
                    THRESHOLD_ARRAY_LENGTH);
        }
    }

    private void displaySensorValue() {
        if (mTextShowAxisValues == null) {
            MmiLog.error(mLogTag, "mTextShowAxisValues is null");
            return;
        }
        String value = null;
        if (mIsMultiSensorSupported) {
            // The text goes through Html.fromHtml, so the multi-sensor display string may contain
            // markup.
            value = getSensorManager().getMultiSensorDisplayValue(mMultiSensorList);
        } else {
            value = "X = " + mAccelerometerValues[0]
                + ", Y = " + mAccelerometerValues[1]
                + ", Z = " + mAccelerometerValues[2];
        }
        mTextShowAxisValues.setText(Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY));
        mHandler.sendEmptyMessage(MSG_CHECK_TEST_RESULT);
    }

    /**
     * This function is used to store the values returned by gravitysensor.
     *
     * @param event The values returned by gravitysensor
     */
    private void recordSensorData(SensorEvent event) {
        if (event == null || event.sensor == null
                || event.values == null || event.values.length < SENSOR_VALUE_ARRAY_LENGTH) {
            MmiLog.error(mLogTag, "recordSensorData fail, invalid event");
            return;
        }
        // Checks sample whatever reading was stored last, not every event.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mAccelerometerValues[0] = event.values[0];
            mAccelerometerValues[1] = event.values[1];
            mAccelerometerValues[2] = event.values[2];
        } else {
            MmiLog.error(mLogTag, "recordSensorData failed, illegal sensor type");
        }
    }

    private void checkSensorData() {
        if (mIsMultiSensorSupported) {
            getSensorManager().checkMultiSensorData(mMultiSensorList, mMultiSensorThresholds,
                    SUCCESS_COUNT);
        } else {
            // One out-of-range sample resets the streak, so five passes must be consecutive.
            if (isSensorValuePass()) {
                mCount++;
            } else {
                mCount = 0;
            }
            MmiLog.info(mLogTag, "checkSensorData, data changed count: ", mCount);
        }
    }

    private boolean isAllSensorPass() {
        if (mIsMultiSensorSupported) {
            return getSensorManager().isMultiSensorTestSuccess(mMultiSensorList);
        }
        // The loop stops at the first pass, so mCount never exceeds SUCCESS_COUNT. The fastest
        // pass is five checks, about 1.2 s after the first.
        return mCount == SUCCESS_COUNT;
    }

    private void checkTestResult() {
        MmiLog.info(mLogTag, "checkTestResult");
        checkSensorData();
        if (isAllSensorPass()) {
            MmiItemManager.setTestFinished();
            startNextTestItem();
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_DISPLAY_SENSOR_VALUE,
                DISPLAY_SENSOR_DATA_DELAY_TIME);
        }
    }

    /**
     * This function is used to judge whether the values returned by gravitysensor are within the thresholds.
     *
     * @return true if the values on all axes pass
     */
    private boolean isSensorValuePass() {
        /*
         * Each axis passes when its value lies strictly between the base value
         * multiplied by the min threshold and the base value multiplied by the max threshold.
         * STANDARD_GRAVITY_X_BASE is a negative value.
         */
        boolean isXDataPass = (mAccelerometerValues[0] > STANDARD_GRAVITY_X_BASE
                * mTestThresholds[X_THRESHOLD_MIN_INDEX]) && (mAccelerometerValues[0] < STANDARD_GRAVITY_X_BASE
                * mTestThresholds[X_THRESHOLD_MAX_INDEX]);
        // With factors 0.8 and 1.2, Y must lie in about (3.923, 5.884) and Z in about (5.548,
        // 8.321).
        boolean isYDataPass = (mAccelerometerValues[1] > STANDARD_GRAVITY_Y_BASE
                * mTestThresholds[Y_THRESHOLD_MIN_INDEX]) && (mAccelerometerValues[1] < STANDARD_GRAVITY_Y_BASE
                * mTestThresholds[Y_THRESHOLD_MAX_INDEX]);
        boolean isZDataPass = (mAccelerometerValues[2] > STANDARD_GRAVITY_Z_BASE
                * mTestThresholds[Z_THRESHOLD_MIN_INDEX]) && (mAccelerometerValues[2] < STANDARD_GRAVITY_Z_BASE
                * mTestThresholds[Z_THRESHOLD_MAX_INDEX]);
        MmiLog.info(mLogTag, "isSensorValuePass, data: ", Arrays.toString(mAccelerometerValues),
                ", isXDataPass: ", isXDataPass,
                ", isYDataPass: ", isYDataPass,
                ", isZDataPass: ", isZDataPass);
        // All three axes must pass in the same sample.
        return isXDataPass && isYDataPass && isZDataPass;
    }
}
