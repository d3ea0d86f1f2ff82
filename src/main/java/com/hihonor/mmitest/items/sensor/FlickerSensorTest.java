/*
 * Polls a native flicker sensor and passes when five consecutive frequency readings fall inside
 * the configured range. onCreate clears the stored result, builds the layout and checks the
 * threshold array in initTestParameter, then activates the sensor. On success, a handler message
 * starts a loop in which checkFlickerSensorData reads and shows the frequency, updates the run
 * counter, and then either reports the reading as big data and reschedules itself or marks the
 * item finished. stopTestItem ends the loop and deactivates the sensor only once. Every failure
 * goes through setTestFailed, which stops the item before storing the error code.
 */
package com.hihonor.mmitest.items.sensor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.model.BigDataValue;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * color sensor flicker test, get sensor service reported values to do test, if the values is
 * continuous pass 5 times, test success.
 */

public class FlickerSensorTest extends BaseActivity
{
    private static final String TAG = "FlickerSensorTest";

    /**
     * System property read once, at class initialization, to build FLICKER_THRESHOLDS; it is split
     * on commas.
     */
    private static final String CONFIG_FLICKER_THRESHOLD = "ro.mmi.flicker_threshold";

    private static final int FLICKER_SENSOR_ID = 70000;

    private static final String FLICKER_DEVICE_NAME = "flicker";

    /**
     * Handle passed to sensorActivate for both activation and deactivation. It is separate from
     * FLICKER_SENSOR_ID, which is used for the delay and frequency reads.
     */
    private static final int FLICKER_SENSOR_HANDLER = 700;

    private static final int MSG_GET_SENSOR_DATA = 0;

    // sampling period passed when activating the sensor
    private static final int SAMPLING_PERIOD_NS = 500000;

    // number of consecutive in-range values needed to pass
    private static final int FLICKER_TEST_RESULT_PASS_TIMES = 5;

    private static final int FLICKER_SENSOR_FREQUENCE_MAX = 84;

    private static final int FLICKER_SENSOR_FREQUENCE_MIN = 76;

    /**
     * Fetched once, when the class initializes, and used as the delay before every poll, including
     * the first one after activation.
     */
    private static final int FLICKER_GENERATE_DATA_DELAYED_TIME = MmiNativeManager.getSensorSelfTestDelayTime(FLICKER_SENSOR_ID);

    /**
     * the legal interval of the color sensor frequency data
     */
    private static final int[] FLICKER_THRESHOLDS = MmiPropertyManager.getIntegerArrayWithSplit(
            MmiPropertyManager.getStringResult(CONFIG_FLICKER_THRESHOLD, ""), ",",
            new int[] {FLICKER_SENSOR_FREQUENCE_MAX, FLICKER_SENSOR_FREQUENCE_MIN});

    // Parameters of the big data value reported for each frequency reading
    private static final int FLICKER_FREQUENCY_ITEM_ID = 703002006;

    private static final String FLICKER_TEST_NAME = "MMI_FlickerFrequency_Value";

    /**
     * Index of the upper bound in FLICKER_THRESHOLDS, with INDEX_MIN_VALUE for the lower. Both
     * bounds are inclusive, so the default array {84, 76} accepts readings from 76 to 84.
     */
    private static final int INDEX_MAX_VALUE = 0;

    private static final int INDEX_MIN_VALUE = 1;

    // the length the threshold data is required to have
    private static final int FLICKER_THRESHOLD_LENGTH = 2;

    /**
     * Length of the current run of in-range readings; an out-of-range reading resets it to 0.
     */
    private int mFlickerTestResultPassTime = 0;

    /**
     * Makes the local cleanup in stopTestItem run only once, since pressPowerKeyDown,
     * startNextTestItem and setTestFailed all reach it.
     */
    private boolean mIsTestStopped = false;

    private TextView mTextShowFrequency = null;

    /**
     * No-argument constructor, so polls run on the thread that created the activity.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (null == msg)
            {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }

            if (msg.what == MSG_GET_SENSOR_DATA)
            {
                // Each handled message produces exactly one frequency reading.
                checkFlickerSensorData();
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // init
        MmiItemManager.clearTestResult(this);

        // Runs after the stored result has been cleared, so a failure recorded by
        // initTestParameter or openFlickerSensor becomes the stored result.
        if (initTestParameter())
        {
            MmiLog.info(TAG, "init test parameter ok");

            // start sensor test
            openFlickerSensor();
        }
        else
        {
            MmiLog.error(TAG, "init test parameter fail");
        }
    }

    @Override
    protected void pressPowerKeyDown()
    {
        super.pressPowerKeyDown();

        // set power key failed for last test item
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.FLICKER_SENSOR_TEST_POWER_KEY_IS_PRESSED,
            getString(R.string.press_power_key_failed));
    }

    @Override
    protected void stopTestItem()
    {
        // super runs on every call; only the deactivation and message removal below are guarded.
        super.stopTestItem();

        // check if stopTestItem has been called already
        if (mIsTestStopped)
        {
            MmiLog.info(TAG, "stopTestItem has been called, just return");
            return;
        }
        mIsTestStopped = true;

        // stop sensor test
        mHandler.removeMessages(MSG_GET_SENSOR_DATA);
        MmiNativeManager.sensorActivate(FLICKER_SENSOR_HANDLER, false, SAMPLING_PERIOD_NS);
    }

    @Override
    protected void startNextTestItem()
    {
        super.startNextTestItem();

        // check if finished
        if (MmiItemManager.isTestFinished())
        {
            // finish the mode
            MmiLog.info(TAG, "startNextTestItem, FlickerSensorTest is finished.");
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        }
        else
        {
            // show uncompleted Toast
            showUncompletedToast();
        }
    }

    private boolean initTestParameter()
    {
        MmiLog.info(TAG, "initTestParameter");
        // init test
        setContentView(R.layout.flicker_sensor_test);

        mTextShowFrequency = findViewById(R.id.display);
        if (null == mTextShowFrequency)
        {
            MmiLog.error(TAG, "mTextShowFrequency is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        // Exactly two entries are needed because checkFlickerSensorData reads indexes 0 and 1.
        // E.g. a property with three numbers fails the item before the sensor is ever activated.
        if (FLICKER_THRESHOLDS.length != FLICKER_THRESHOLD_LENGTH)
        {
            MmiLog.error(TAG, "Flicker threshold data length is illegal");
            setTestFailed(MmiErrorCode.FLICKER_SENSOR_TEST_GET_FLICKER_THRESHOLD_FAILED);
            return false;
        }

        return true;
    }

    private void openFlickerSensor()
    {
        boolean result = MmiNativeManager.sensorActivate(FLICKER_SENSOR_HANDLER, true, SAMPLING_PERIOD_NS);
        if (result)
        {
            // delayed for a while to check data
            MmiLog.info(TAG, "openFlickerSensor success, get data delay time: ", FLICKER_GENERATE_DATA_DELAYED_TIME);
            // The first reading is taken only after the delay, which gives the sensor time to
            // produce data.
            mHandler.sendEmptyMessageDelayed(MSG_GET_SENSOR_DATA, FLICKER_GENERATE_DATA_DELAYED_TIME);
        }
        else
        {
            MmiLog.error(TAG, "openFlickerSensor failed");
            setTestFailed(MmiErrorCode.FLICKER_SENSOR_TEST_OPEN_FLICKER_SENSOR_FAILED);
        }
    }

    private void checkFlickerSensorData()
    {
        MmiLog.info(TAG, "checkFlickerSensorData");
        // E.g. with the default range, readings 80, 80, 90, 80, 80, 80, 80, 80 give runs of 1, 2,
        // 0, 1, 2, 3, 4, 5, so the test passes on the eighth reading.
        int frequencyValue = MmiNativeManager.getFlickerFrequency(FLICKER_SENSOR_ID);
        mTextShowFrequency.setText("Frequency = " + frequencyValue);

        // check for fixed frequency
        if ((frequencyValue >= FLICKER_THRESHOLDS[INDEX_MIN_VALUE]) && (frequencyValue <= FLICKER_THRESHOLDS[INDEX_MAX_VALUE]))
        {
            mFlickerTestResultPassTime++;
        }
        else
        {
            mFlickerTestResultPassTime = 0;
        }

        // Every reading that does not complete the run is sent as big data; the reading that
        // reaches five is not sent.
        if (mFlickerTestResultPassTime < FLICKER_TEST_RESULT_PASS_TIMES)
        {
            // report the frequency value as big data
            BigDataValue bigDataFlickerSuccess = new BigDataValue(FLICKER_FREQUENCY_ITEM_ID,
                FLICKER_DEVICE_NAME,
                FLICKER_TEST_NAME,
                String.valueOf(frequencyValue));
            // Each report carries the raw frequency as text, under FLICKER_FREQUENCY_ITEM_ID and
            // FLICKER_TEST_NAME.
            MmiNativeManager.sendBigDataValue(bigDataFlickerSuccess);
            // generate data after a delay
            mHandler.sendEmptyMessageDelayed(MSG_GET_SENSOR_DATA, FLICKER_GENERATE_DATA_DELAYED_TIME);
        }
        else
        {
            // pass
            MmiLog.info(TAG, "checkFlickerSensorData, flicker sensor test pass");
            MmiItemManager.setTestFinished();
            startNextTestItem();
        }
    }

    private void setTestFailed(int errorCode)
    {
        MmiLog.error(TAG, "setTestFailed, errorCode: ", errorCode);
        // Flicker failed
        stopTestItem();
        // The result is stored without fault text, unlike the power-key case, which adds
        // press_power_key_failed.
        MmiItemManager.setTestResult(this, errorCode);
    }
}
