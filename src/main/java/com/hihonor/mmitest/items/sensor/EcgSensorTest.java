/*
 * Configures MmiSensorBase for the ECG sensor item with sensor id 65577, error codes for the power
 * key, self-test and null sensor cases, and the ecg_sensor_test layout. processSensorEvent is
 * empty, so incoming events do not change the result here.
 */
package com.hihonor.mmitest.items.sensor;

import android.hardware.SensorEvent;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.utils.MmiErrorCode;

public class EcgSensorTest extends MmiSensorBase
{
    @Override
    protected int getTestSensorId()
    {
        return 65577;
    }

    @Override
    protected int getPowerKeyErrorCode()
    {
        return MmiErrorCode.ECG_SENSOR_TEST_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected int getSelfTestErrorCode()
    {
        return MmiErrorCode.ECG_SENSOR_TEST_RESULT_FAILED;
    }

    @Override
    protected int getSensorNullErrorCode(int modeId)
    {
        return MmiErrorCode.FAIL_BY_SOFTWARE_ERROR;
    }

    @Override
    protected boolean initTestLayout()
    {
        setContentView(R.layout.ecg_sensor_test);
        return true;
    }

    @Override
    protected void processSensorEvent(SensorEvent event)
    {

    }
}
