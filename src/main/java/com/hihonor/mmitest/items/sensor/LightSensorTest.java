/*
 * Runs the ambient light sensor test. It turns multi-sensor fusion off through native calls and
 * keeps one LightSensorStateInfo per light sensor. The test passes once every sensor has reported
 * a reading above its high threshold and one below its low threshold over enough sampled cycles.
 * Sensor events only store the latest value; a handler loop redraws the values about every 300 ms,
 * evaluates the pending samples, and then either finishes the item or schedules the next cycle.
 * The base class calls initTestParameters and initTestLayout before registering;
 * executeWhenSensorRegistered starts the loop, and releaseTestResource stops it and turns fusion
 * back on.
 */
package com.hihonor.mmitest.items.sensor;

import android.hardware.SensorEvent;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.SparseArray;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.model.ManufactureSensor;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Arrays;

/**
 * Light Sensor Test
 */
public class LightSensorTest extends MmiSensorBase {
    /**
     * sensor id of the light sensor
     */
    private static final int SENSOR_TYPE_LIGHT = 5;

    /**
     * Passed as the first and last argument to both native ambient-light calls, on either side of
     * the enable or disable fusion command.
     */
    private static final int GET_CONTROLS_PARA_CMD = 0;

    /**
     * command: enable multi-sensor fusion
     */
    private static final int GET_COMMAND_ENABLE_FUSION_MULTISENSOR = 8;

    /**
     * command: disable multi-sensor fusion
     */
    private static final int GET_COMMAND_DISABLE_FUSION_MULTISENSOR = 7;

    /**
     * default low threshold value for light sensor checking
     */
    private static final float LIGHT_LIMIT_VALUE_LOW = 30.0f;

    /**
     * default high threshold value for light sensor checking
     */
    private static final float LIGHT_LIMIT_VALUE_HIGH = 320.0f;

    /**
     * The delay time of getting the sensor data
     */
    private static final long DISPLAY_SENSOR_DATA_DELAY_TIME = 300;

    /**
     * Message ID: check light sensor test result
     */
    private static final int MSG_CHECK_TEST_RESULT = 1;

    /**
     * Message ID: display light sensor value
     */
    private static final int MSG_DISPLAY_SENSOR_VALUE = 0;

    /**
     * goal change number for light sensor checking
     */
    private static final int GOAL_CHANGE_NUMBER = 5;

    /**
     * Minimum light value
     */
    private static final float MIN_LIGHT_VALUE = 0.0f;

    /**
     * Maximum light value
     */
    private static final float MAX_LIGHT_VALUE = 10250.0f;

    /**
     * array length for getting threshold array
     */
    private static final int THRESHOLD_INDEX_NUM = 2;

    /**
     * low threshold index
     */
    private static final int THRESHOLD_INDEX_LOW = 0;

    /**
     * high threshold index
     */
    private static final int THRESHOLD_INDEX_HIGH = 1;

    /**
     * array length of getting light value from sensor event values
     */
    private static final int SENSOR_VALUE_ARRAY_LENGTH = 1;

    /**
     * default low and high threshold for light sensor checking
     */
    private static final double[] DEFAULT_THRESHOLDS = {
        LIGHT_LIMIT_VALUE_LOW, LIGHT_LIMIT_VALUE_HIGH
    };

    /**
     * thresholds for each light sensor, use multi-sensor id as the array key
     */
    private SparseArray<double[]> mMultiSensorThresholds = new SparseArray<double[]>();

    /**
     * state info for each light sensor, use sensor id as the array key
     */
    private SparseArray<LightSensorStateInfo> mSensorStateInfos =
        new SparseArray<LightSensorStateInfo>();

    /**
     * Shows the current light values; it is set in initTestLayout and checked for null before each
     * redraw.
     */
    private TextView mSensorDataText = null;

    /**
     * Drives the polling loop: MSG_DISPLAY_SENSOR_VALUE redraws and at once queues
     * MSG_CHECK_TEST_RESULT, which re-queues the display message 300 ms later until the test
     * passes. The base class's message 0 goes to a different Handler instance, so the ids do not
     * collide.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(mLogTag, "handleMessage fail, msg is null");
                return;
            }

            MmiLog.info(mLogTag, "handleMessage, message id: ", msg.what);
            switch (msg.what) {
                case MSG_CHECK_TEST_RESULT:
                    checkLightSensorCheckingResult();
                    break;
                case MSG_DISPLAY_SENSOR_VALUE:
                    displaySensorValue();
                    break;
                default:
                    MmiLog.warn(mLogTag, "handleMessage, do not support this message");
                    break;
            }
        }
    };

    /**
     * Tracks one sensor's progress toward a pass. Only the handler loop consumes samples, so
     * mChangeTimes counts evaluated cycles with fresh in-range data, not raw sensor events.
     */
    private class LightSensorStateInfo {
        private int mSensorId;

        private int mChangeTimes = 0;

        /**
         * Starts at 10251.0, just over MAX_LIGHT_VALUE, so a sensor that never reported shows that
         * value and would fail the range check.
         */
        private float mLightValue = MAX_LIGHT_VALUE + 1;

        private boolean mIsHighLimitValueTested = false;

        private boolean mIsLowLimitValueTested = false;

        /**
         * Set by each accepted event and cleared when a sample is evaluated, so cycles without a
         * new event do not count the same reading twice.
         */
        private boolean mIsDataUpdated = false;

        private boolean mIsSuccess = false;

        LightSensorStateInfo(int sensorId) {
            mSensorId = sensorId;
        }

        /**
         * Once success is reached it stays set. Example with defaults 30/320: samples 500, 10,
         * 100, 200, 400 set the high flag, set the low flag and reach five changes, so success is
         * set on the fifth.
         */
        private void updateSuccessState() {
            if (mIsSuccess) {
                return;
            }
            mIsSuccess = mIsHighLimitValueTested
                && mIsLowLimitValueTested
                && mChangeTimes >= GOAL_CHANGE_NUMBER;
        }

        /**
         * Used only in log lines; mIsSuccess is not included.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("{")
                .append("mSensorId: ").append(mSensorId)
                .append(", mChangeTimes: ").append(mChangeTimes)
                .append(", mLightValue: ").append(mLightValue)
                .append(", mIsHighLimitValueTested: ").append(mIsHighLimitValueTested)
                .append(", mIsLowLimitValueTested: ").append(mIsLowLimitValueTested)
                .append(", mIsDataUpdated: ").append(mIsDataUpdated)
                .append("}");
            return builder.toString();
        }
    }

    @Override
    protected int getTestSensorId() {
        return SENSOR_TYPE_LIGHT;
    }

    @Override
    protected void initTestParameters() {
        // Must run first: it fills mMultiSensorList and mIsMultiSensorSupported, which
        // initLightSensorParameters reads.
        super.initTestParameters();
        // Turns multi-sensor fusion off for the test; releaseTestResource sends the matching
        // enable command.
        MmiNativeManager.handleAmbientLightPara(
            SENSOR_TYPE_LIGHT, GET_CONTROLS_PARA_CMD,
            GET_COMMAND_DISABLE_FUSION_MULTISENSOR, GET_CONTROLS_PARA_CMD);
        initLightSensorParameters();
    }

    @Override
    protected boolean initTestLayout() {
        setContentView(R.layout.light_sensor_test);
        TextView hintTextView = findViewById(R.id.light_value_title);
        if (hintTextView == null) {
            MmiLog.error(mLogTag, "initTestLayout failed, hintText is null");
            // Failing here stops the item and records a software error; returning false keeps the
            // base class from registering the sensor.
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }

        // On a watch the layout's own title is kept; on a phone it is replaced with the test name
        // and the current-value label on two lines.
        if (!mIsWatch) {
            StringBuilder builder = new StringBuilder();
            builder.append(getString(R.string.light_sensor_test))
                .append(System.lineSeparator())
                .append(getString(R.string.light_current_value));
            hintTextView.setText(builder.toString());
        }

        mSensorDataText = findViewById(R.id.light_value);
        if (mSensorDataText == null) {
            MmiLog.error(mLogTag, "initTestLayout failed, mSensorDataText is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }

        return true;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.LIGHT_SENSOR_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected int getSelfTestErrorCode() {
        return MmiErrorCode.LIGHT_SENSOR_SELF_TEST_ERROR;
    }

    @Override
    protected int getSensorNullErrorCode(int result) {
        // In multi-sensor mode the register result is added as an offset, e.g. a result of 2
        // reports LIGHT_MULTI_SENSOR_IS_NULL + 2; otherwise the single fixed code is used.
        return mIsMultiSensorSupported
            ? MmiErrorCode.LIGHT_MULTI_SENSOR_IS_NULL + result
            : MmiErrorCode.LIGHT_SENSOR_IS_NULL;
    }

    @Override
    protected void processSensorEvent(SensorEvent event) {
        // Each event goes both to the sensor manager, with a value length of 1, for multi-sensor
        // recording, and to recordSensorData, which updates the state used for pass checking.
        if (mIsMultiSensorSupported) {
            getSensorManager().recordMultiSensorData(
                mMultiSensorList, event, SENSOR_VALUE_ARRAY_LENGTH);
        }
        recordSensorData(event);
    }

    @Override
    protected void executeWhenSensorRegistered() {
        super.executeWhenSensorRegistered();
        // Starts the polling loop 300 ms after registration; nothing is evaluated before this
        // first message.
        mHandler.sendEmptyMessageDelayed(MSG_DISPLAY_SENSOR_VALUE, DISPLAY_SENSOR_DATA_DELAY_TIME);
    }

    @Override
    protected void releaseTestResource() {
        super.releaseTestResource();
        // Re-enables the fusion turned off in initTestParameters.
        MmiNativeManager.handleAmbientLightPara(
            SENSOR_TYPE_LIGHT, GET_CONTROLS_PARA_CMD,
            GET_COMMAND_ENABLE_FUSION_MULTISENSOR, GET_CONTROLS_PARA_CMD);
        // Removing both ids ends the loop, since each handler step queues the other.
        mHandler.removeMessages(MSG_DISPLAY_SENSOR_VALUE);
        mHandler.removeMessages(MSG_CHECK_TEST_RESULT);
    }

    /**
     * Builds one state entry per sensor, keyed by sensor.getId(), and loads per-sensor thresholds
     * with DEFAULT_THRESHOLDS passed as the fallback; in single mode one entry is keyed by type 5.
     */
    private void initLightSensorParameters() {
        if (mIsMultiSensorSupported) {
            for (ManufactureSensor sensor : mMultiSensorList) {
                // A null entry aborts before thresholds are loaded, so mMultiSensorThresholds
                // stays empty and checkMultiSensorData returns early on every cycle.
                if (sensor == null) {
                    MmiLog.error(mLogTag,
                        "initLightSensorParameters fail and abort, the sensor is null");
                    return;
                }
                mSensorStateInfos.put(sensor.getId(), new LightSensorStateInfo(sensor.getId()));
            }
            mMultiSensorThresholds = MmiPropertyManager.getMultiLightCheckingThreshold(
                mMultiSensorList, DEFAULT_THRESHOLDS);
        } else {
            mSensorStateInfos.put(
                SENSOR_TYPE_LIGHT,
                new LightSensorStateInfo(SENSOR_TYPE_LIGHT));
        }
    }

    private String getSensorDisplayValue(int sensorId) {
        LightSensorStateInfo sensorStateInfo = mSensorStateInfos.get(sensorId);
        // A sensor with no state entry is shown as -1.0; otherwise the text reads e.g. "Sensor 5:
        // 123.0".
        float value = sensorStateInfo != null ? sensorStateInfo.mLightValue : -1.0f;
        StringBuilder builder = new StringBuilder();
        builder.append("Sensor ").append(sensorId).append(": ").append(value);
        return builder.toString();
    }

    private void displaySensorValue() {
        if (mSensorDataText == null) {
            MmiLog.error(mLogTag, "displaySensorValue, mSensorDataText is null");
            return;
        }

        String displayText = "";
        if (mIsMultiSensorSupported) {
            // The multi-sensor text comes from the sensor manager; either text is parsed as legacy
            // HTML below.
            displayText = getSensorManager().getMultiSensorDisplayValue(mMultiSensorList);
        } else {
            displayText = getSensorDisplayValue(SENSOR_TYPE_LIGHT);
        }
        mSensorDataText.setText(Html.fromHtml(displayText, Html.FROM_HTML_MODE_LEGACY));
        // Sent without delay so the check runs right after each redraw, on the same handler.
        mHandler.sendEmptyMessage(MSG_CHECK_TEST_RESULT);
    }

    private void recordSensorData(SensorEvent event) {
        // Events that lack a sensor or a first value are dropped.
        if (event == null || event.sensor == null
            || event.values == null || event.values.length < SENSOR_VALUE_ARRAY_LENGTH) {
            MmiLog.error(mLogTag, "recordSensorData fail, invalid event");
            return;
        }

        // State is looked up by the event's sensor type; an event whose type has no entry is
        // logged and dropped.
        int sensorId = event.sensor.getType();
        LightSensorStateInfo sensorStateInfo = mSensorStateInfos.get(sensorId);
        if (sensorStateInfo == null) {
            MmiLog.error(mLogTag, "recordSensorData fail, illegal sensor type: ", sensorId);
            return;
        }

        // Only the latest value is kept, so several events between cycles collapse into one
        // sample.
        sensorStateInfo.mLightValue = event.values[0];
        sensorStateInfo.mIsDataUpdated = true;
        MmiLog.debug(mLogTag, "recordSensorData, sensorStateInfo: ", sensorStateInfo);
    }

    private void checkSensorData() {
        if (mIsMultiSensorSupported) {
            checkMultiSensorData();
        } else {
            checkSingleSensorData(
                mSensorStateInfos.get(SENSOR_TYPE_LIGHT), DEFAULT_THRESHOLDS);
        }
    }

    /**
     * Returns without checking anything if the list or the thresholds are empty.
     */
    private void checkMultiSensorData() {
        if (MmiCommonUtil.isListEmpty(mMultiSensorList)
            || mMultiSensorThresholds == null || mMultiSensorThresholds.size() <= 0) {
            MmiLog.error(mLogTag,
                "checkMultiSensorData failed, mMultiSensorList or mMultiSensorThresholds is empty");
            return;
        }

        for (ManufactureSensor sensor : mMultiSensorList) {
            // A null sensor or a missing state entry stops the whole pass, so later sensors are
            // not checked in this cycle.
            if (sensor == null) {
                MmiLog.error(mLogTag, "checkMultiSensorData fail and abort, sensor is null");
                return;
            }

            LightSensorStateInfo sensorStateInfo = mSensorStateInfos.get(sensor.getId());
            if (sensorStateInfo == null) {
                MmiLog.error(mLogTag,
                    "checkMultiSensorData fail and abort, sensorStateInfo is null");
                return;
            }

            // test state 0 marks a sensor whose checking has already passed
            if (sensor.getTestState() == 0) {
                continue;
            }
            // Null when no threshold was stored for this id; checkSingleSensorData then does
            // nothing.
            double[] thresholds = mMultiSensorThresholds.get(sensor.getId());
            checkSingleSensorData(sensorStateInfo, thresholds);
            if (sensorStateInfo.mIsSuccess) {
                MmiLog.info(mLogTag, "checkMultiSensorData, sensor checking success, sensorId: ",
                    sensor.getId());
                // State 0 makes later cycles skip this sensor.
                sensor.setTestState(0);
            }
        }
    }

    /**
     * Consumes at most one fresh sample per call. Values outside 0 to 10250 stay pending and
     * uncounted. An in-range sample always counts as a change, but sets a flag only when strictly
     * above the high or strictly below the low threshold. With the defaults, exactly 30 or 320
     * counts but sets neither flag.
     */
    private void checkSingleSensorData(LightSensorStateInfo sensorStateInfo, double[] thresholds) {
        if (sensorStateInfo == null || thresholds == null
            || thresholds.length < THRESHOLD_INDEX_NUM) {
            return;
        }

        if (sensorStateInfo.mIsSuccess || !sensorStateInfo.mIsDataUpdated
            || sensorStateInfo.mLightValue < MIN_LIGHT_VALUE
            || sensorStateInfo.mLightValue > MAX_LIGHT_VALUE) {
            return;
        }

        sensorStateInfo.mIsDataUpdated = false;
        ++sensorStateInfo.mChangeTimes;
        if (sensorStateInfo.mLightValue > thresholds[THRESHOLD_INDEX_HIGH]) {
            sensorStateInfo.mIsHighLimitValueTested = true;
        } else if (sensorStateInfo.mLightValue < thresholds[THRESHOLD_INDEX_LOW]) {
            sensorStateInfo.mIsLowLimitValueTested = true;
        } else {
            MmiLog.warn(
                mLogTag, "checkSingleSensorData, light value is between: ",
                Arrays.toString(thresholds));
        }
        sensorStateInfo.updateSuccessState();
        MmiLog.info(
            mLogTag, "checkSingleSensorData, sensorStateInfo: ", sensorStateInfo);
    }

    /**
     * Single mode passes only when the one state entry exists and has succeeded; multi mode defers
     * to the sensor manager over the list whose test states were updated by checkMultiSensorData.
     */
    private boolean isAllSensorPass() {
        if (mIsMultiSensorSupported) {
            return getSensorManager().isMultiSensorTestSuccess(mMultiSensorList);
        }
        LightSensorStateInfo sensorStateInfo =
            mSensorStateInfos.get(SENSOR_TYPE_LIGHT);
        return sensorStateInfo != null && sensorStateInfo.mIsSuccess;
    }

    /**
     * Each cycle either finishes the item, since setTestFinished lets the base startNextTestItem
     * stop and close it, or queues the next redraw in 300 ms.
     */
    private void checkLightSensorCheckingResult() {
        checkSensorData();
        if (isAllSensorPass()) {
            MmiItemManager.setTestFinished();
            startNextTestItem();
            MmiLog.info(mLogTag, "checkLightSensorCheckingResult, light sensor test success");
        } else {
            mHandler.sendEmptyMessageDelayed(
                MSG_DISPLAY_SENSOR_VALUE, DISPLAY_SENSOR_DATA_DELAY_TIME);
        }
    }
}
