/*
 * Runs a gyroscope stability check: each sensor event is stored, shown on screen and then checked,
 * and the item finishes once readings have stayed within limits for enough consecutive checks.
 * processSensorEvent stores the axis values, or hands the event to the multi-sensor manager, and
 * queues a display message. displaySensorValue then queues a result check, so each event leads to
 * one display followed by one check on mHandler. In single-sensor mode mCount holds the current
 * run of passing samples; in multi-sensor mode the manager tracks progress against per-sensor
 * thresholds. releaseTestResource drops any queued messages.
 */
package com.hihonor.mmitest.items.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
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
 * This class is used to test gyroscope accuracy, the test passes once every axis of the
 * gyroscope data stays below the threshold for the required number of consecutive samples.
 */
public class GyroscopeAccuracyTest extends MmiSensorBase {
    /**
     * Number of axis values read from each event and the length of mGyroscopeAxisValues; events
     * carrying fewer values are rejected in recordSensorData.
     */
    private static final int SENSOR_VALUE_ARRAY_LENGTH = 3;
    /**
     * Per-axis limit for single-sensor mode; an axis passes only when its absolute reading is
     * strictly below this value.
     */
    private static final double STANDARD_GYROSCOPE_BASE = 0.08726646259971647;
    /**
     * Evaluates to 20 consecutive passing checks; single-sensor mode compares mCount against it
     * with equality, and multi-sensor mode passes it to checkMultiSensorData.
     */
    private static final int SUCCESS_COUNT = 10 * 2;

    /**
     * Last accepted X, Y, Z readings; they are all zero until the first valid gyroscope event
     * arrives.
     */
    private float[] mGyroscopeAxisValues = new float[SENSOR_VALUE_ARRAY_LENGTH];
    /**
     * Per-sensor thresholds, filled only in multi-sensor mode by getSensorThreshold; in
     * single-sensor mode it stays an empty array and the fixed constant is used instead.
     */
    private SparseArray<double[]> mMultiSensorThresholds = new SparseArray<>();
    private TextView mTextShowAxisValues = null;
    /**
     * Length of the current run of passing samples; any failing sample sets it back to 0.
     */
    private int mCount = 0;

    private static final int MSG_DISPLAY_SENSOR_VALUE = 0;
    private static final int MSG_CHECK_TEST_RESULT = 1;
    /**
     * Created without an explicit Looper, so it runs on the thread that constructs the activity,
     * which keeps display and check steps in the order they are queued.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(mLogTag, "handleMessage fail, msg is null");
                return;
            }
            MmiLog.info(mLogTag, "handleMessage, msg id: ", msg.what);
            switch (msg.what) {
                case MSG_DISPLAY_SENSOR_VALUE:
                    displaySensorValue();
                    break;
                case MSG_CHECK_TEST_RESULT:
                    checkResult();
                    break;
                default:
                    MmiLog.error(mLogTag, "handleMessage fail, invalid message id");
                    break;
            }
        }
    };

    @Override
    protected boolean isNeedTest() {
        // The accuracy run is needed only when MmiItemManager reports the item was reached from
        // the previous test.
        return MmiItemManager.isFromPreviousTest();
    }

    @Override
    protected void initTestParameters() {
        super.initTestParameters();
        // Thresholds are loaded after the base parameters because they depend on
        // mIsMultiSensorSupported and mMultiSensorList.
        getSensorThreshold();
    }

    @Override
    protected boolean initTestLayout() {
        setContentView(R.layout.gyroscope_accuracy_test);
        mTextShowAxisValues = findViewById(R.id.display);
        // Without the text view there is nowhere to show readings, so the item fails with a
        // software error and layout setup reports false.
        if (mTextShowAxisValues == null) {
            MmiLog.error(mLogTag, "initTestLayout, mTextShowAxisValues is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }
        return true;
    }

    @Override
    protected int getTestSensorId() {
        return Sensor.TYPE_GYROSCOPE;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.GYROSCOPE_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected int getSelfTestErrorCode() {
        return MmiErrorCode.GYROSCOPE_SENSOR_SELF_TEST_ERROR;
    }

    @Override
    protected int getSensorNullErrorCode(int result) {
        // In multi-sensor mode the result is added to a base code, so a result of 2 yields
        // GYROSCOPE_MULTI_SENSOR_ERROR_BASE + 2; otherwise one fixed code is used.
        return mIsMultiSensorSupported ? MmiErrorCode.GYROSCOPE_MULTI_SENSOR_ERROR_BASE + result :
                MmiErrorCode.GYROSCOPE_SENSOR_IS_NULL;
    }

    @Override
    protected void processSensorEvent(SensorEvent event) {
        if (mIsMultiSensorSupported) {
            getSensorManager().recordMultiSensorData(mMultiSensorList, event, SENSOR_VALUE_ARRAY_LENGTH);
        } else {
            recordSensorData(event);
        }
        // Queued even when recordSensorData rejected the event, in which case the following check
        // reuses the previously stored values.
        mHandler.sendEmptyMessage(MSG_DISPLAY_SENSOR_VALUE);
    }

    @Override
    protected void releaseTestResource() {
        super.releaseTestResource();
        // Clearing both message types stops a queued display or check from running after resources
        // are released.
        mHandler.removeMessages(MSG_DISPLAY_SENSOR_VALUE);
        mHandler.removeMessages(MSG_CHECK_TEST_RESULT);
    }

    private void getSensorThreshold() {
        if (mIsMultiSensorSupported) {
            mMultiSensorThresholds = MmiPropertyManager.getMultiGyroscopeThreshold(mMultiSensorList);
        }
    }

    private void recordSensorData(SensorEvent event) {
        if (event == null || event.sensor == null || event.values == null ||
                event.values.length < SENSOR_VALUE_ARRAY_LENGTH) {
            MmiLog.error(mLogTag, "recordSensorData fail, invalid event");
            return;
        }
        int sensorType = event.sensor.getType();
        // Events from other sensor types are logged and ignored, leaving the previous readings in
        // place.
        if (sensorType == Sensor.TYPE_GYROSCOPE) {
            mGyroscopeAxisValues[0] = event.values[0];
            mGyroscopeAxisValues[1] = event.values[1];
            mGyroscopeAxisValues[2] = event.values[2];
        } else {
            MmiLog.error(mLogTag, "recordSensorData failed, illegal sensor type");
        }
    }

    private void displaySensorValue() {
        if (mTextShowAxisValues == null) {
            MmiLog.error(mLogTag, "displaySensorValue, mTextShowAxisValues is null");
            return;
        }
        String str;
        if (mIsMultiSensorSupported) {
            str = getSensorManager().getMultiSensorDisplayValue(mMultiSensorList);
        } else {
            // Plain text built from the raw float values; it still passes through Html.fromHtml
            // below, like the multi-sensor string.
            str = "X: " + mGyroscopeAxisValues[0] + ", Y: " + mGyroscopeAxisValues[1]
                    + ", Z: " + mGyroscopeAxisValues[2];
        }
        mTextShowAxisValues.setText(Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY));
        // The check is queued only after the screen is updated, so every check follows a display
        // of the values it judges.
        mHandler.sendEmptyMessage(MSG_CHECK_TEST_RESULT);
    }

    private void checkSensorData() {
        if (mIsMultiSensorSupported) {
            getSensorManager().checkMultiSensorData(mMultiSensorList, mMultiSensorThresholds, SUCCESS_COUNT);
        } else {
            // A single failing sample resets the run, so 19 passes followed by one failure start
            // the count again from 0.
            if (isSensorValuePass()) {
                mCount++;
            } else {
                mCount = 0;
            }
            MmiLog.info(mLogTag, "checkSensorData, mCount: ", mCount);
        }
    }

    private boolean isAllSensorPass() {
        return mIsMultiSensorSupported
                ? getSensorManager().isMultiSensorTestSuccess(mMultiSensorList)
                : mCount == SUCCESS_COUNT;
    }

    private void checkResult() {
        MmiLog.info(mLogTag, "checkResult");
        checkSensorData();
        if (isAllSensorPass()) {
            // The item is marked finished before startNextTestItem, which relies on that state to
            // move on.
            MmiItemManager.setTestFinished();
            startNextTestItem();
        } else {
            MmiLog.warn(mLogTag, "checkResult, need more data");
        }
    }

    private boolean isSensorValuePass() {
        // Example: readings (0.01, -0.05, 0.09) give |0.09| not below the limit of about 0.0873,
        // so Z fails and the whole sample fails.
        boolean isGyroscopeValuePassX = Math.abs(mGyroscopeAxisValues[0]) < STANDARD_GYROSCOPE_BASE;
        boolean isGyroscopeValuePassY = Math.abs(mGyroscopeAxisValues[1]) < STANDARD_GYROSCOPE_BASE;
        boolean isGyroscopeValuePassZ = Math.abs(mGyroscopeAxisValues[2]) < STANDARD_GYROSCOPE_BASE;

        MmiLog.info(mLogTag, "isSensorValuePass, gyroscope value data: ",
                Arrays.toString(mGyroscopeAxisValues), ", isGyroscopeValuePassX: ", isGyroscopeValuePassX,
                ", isGyroscopeValuePassY: ", isGyroscopeValuePassY, ", isGyroscopeValuePassZ: ",
                isGyroscopeValuePassZ);
        // All three axes must pass; a reading exactly equal to the limit counts as a failure.
        return isGyroscopeValuePassX && isGyroscopeValuePassY && isGyroscopeValuePassZ;
    }
}
