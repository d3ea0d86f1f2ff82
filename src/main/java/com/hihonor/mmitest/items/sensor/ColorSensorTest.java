/*
 * Passes the color sensor item once enough readings of the second event value fall within its
 * limits. processSensorEvent shows each value and drops values outside -1..65536. It then updates
 * three counters: the total of counted readings, a run of values above HIGH_LIMIT_VALUE and a run
 * of values below LOW_LIMIT_VALUE; any value that breaks a run resets that run. When all three
 * reach their minimums, the item is stopped, marked RESULT_OK and finished.
 */
package com.hihonor.mmitest.items.sensor;

import android.hardware.SensorEvent;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * ColorSensorTest for test color sensor
 * Get the event data from SensorManger
 */

public final class ColorSensorTest extends MmiSensorBase
{
    private static final float LOW_LIMIT_VALUE = 30;
    private static final float HIGH_LIMIT_VALUE = -1;

    private static final int LOW_LIMIT_MIN_CNT = 4;
    private static final int HIGH_LIMIT_MIN_CNT = 1;
    private static final int GOAL_CHANGE_NUMBER = 5;

    private static final float MIN_LIGHT_VALUE = -1f;
    private static final float MAX_LIGHT_VALUE = 65536f;

    /**
     * Run of consecutive counted readings above HIGH_LIMIT_VALUE; a counted reading of exactly -1
     * resets it to 0.
     */
    private int mHighLimitTestedCnt = 0;
    /**
     * Run of consecutive counted readings below LOW_LIMIT_VALUE; any counted reading of 30 or more
     * resets it to 0.
     */
    private int mLowLimitTestedCnt = 0;
    /**
     * Number of in-range readings; it is never reset, so unlike the runs it keeps growing across
     * breaks.
     */
    private int mChangeTimes = 0;

    private TextView mTextData = null;

    @Override
    protected boolean initTestLayout()
    {
        setContentView(R.layout.color_sensor_test);

        mTextData = findViewById(R.id.light_value);

        if (null == mTextData)
        {
            MmiLog.error(mLogTag, "initTestLayout, mTextData is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }

        return true;
    }

    @Override
    protected int getTestSensorId()
    {
        return 65554;
    }

    @Override
    protected int getPowerKeyErrorCode()
    {
        return MmiErrorCode.COLOR_SENSOR_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected int getSensorNullErrorCode(int modeId)
    {
        return MmiErrorCode.COLOR_SENSOR_SENSOR_IS_NULL;
    }

    @Override
    protected void processSensorEvent(SensorEvent event)
    {
        // At least two values are required because values[1] is read.
        if (null != event && null != event.values && event.values.length > 1)
        {
            if (null == mTextData)
            {
                MmiLog.error(mLogTag, "processSensorEvent abort, mTextData is null");
                return;
            }

            float data = event.values[1];
            // The value is shown before the range check, so out-of-range values are displayed but
            // not counted.
            mTextData.setText(String.valueOf(data));

            // check data legality first
            if (data > MAX_LIGHT_VALUE || data < MIN_LIGHT_VALUE)
            {
                MmiLog.warn(mLogTag, "processSensorEvent, the data is out range");
                return;
            }

            // Counted only after the range check, so a rejected value changes no counter.
            mChangeTimes ++;
            MmiLog.info(mLogTag, "processSensorEvent, sensor data: ", data, ", change count: ", mChangeTimes);

            if (data > HIGH_LIMIT_VALUE)
            {
                mHighLimitTestedCnt ++;
            }
            else
            {
                MmiLog.warn(mLogTag, "processSensorEvent, HIGH_LIMIT_VALUE, light value is below ", HIGH_LIMIT_VALUE);
                mHighLimitTestedCnt = 0;
            }

            if (data < LOW_LIMIT_VALUE)
            {
                mLowLimitTestedCnt ++;
            }
            else
            {
                MmiLog.warn(mLogTag, "processSensorEvent, LOW_LIMIT_VALUE, light value is beyond ", LOW_LIMIT_VALUE);
                mLowLimitTestedCnt = 0;
            }

            // E.g. five readings of 10: after the fourth, both runs are 4 but the total is also 4,
            // so the fifth is needed. The sequence 10, 10, 40, 10, 10, 10, 10 resets the low run
            // at 40 and passes on the seventh reading.
            if (mHighLimitTestedCnt >= HIGH_LIMIT_MIN_CNT
                    && mLowLimitTestedCnt >= LOW_LIMIT_MIN_CNT
                    && mChangeTimes >= GOAL_CHANGE_NUMBER)
            {
                MmiLog.info(mLogTag, "processSensorEvent, color sensor test is OK!");
                stopTestItem();
                setResult(RESULT_OK);
                finish();
            }
        }
        else
        {
            MmiLog.error(mLogTag, "processSensorEvent fail, invalid event");
        }
    }
}
