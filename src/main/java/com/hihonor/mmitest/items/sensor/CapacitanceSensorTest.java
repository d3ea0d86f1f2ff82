/*
 * Configures MmiSensorBase for the capacitance sensor item with sensor id 65575, error codes for
 * the power key, self-test and null sensor cases, and the cap_sensor_test layout.
 * processSensorEvent does nothing, so no event handled in this class affects the result.
 */
package com.hihonor.mmitest.items.sensor;

import android.hardware.SensorEvent;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.utils.MmiErrorCode;

/**
 * CapacitanceSensorTest for test reliability of capacitance sensor
 * Get the event data from SensorManger
 */

public class CapacitanceSensorTest extends MmiSensorBase
{
    @Override
    protected int getTestSensorId()
    {
        return 65575;
    }

    @Override
    protected int getPowerKeyErrorCode()
    {
        return MmiErrorCode.CAP_SENSOR_TEST_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected int getSelfTestErrorCode()
    {
        return MmiErrorCode.CAP_SENSOR_TEST_RESULT_FAILED;
    }

    @Override
    protected int getSensorNullErrorCode(int modeId)
    {
        // Every mode id gets the generic software-error code.
        return MmiErrorCode.FAIL_BY_SOFTWARE_ERROR;
    }

    @Override
    protected boolean initTestLayout()
    {
        setContentView(R.layout.cap_sensor_test);
        return true;
    }

    @Override
    protected void processSensorEvent(SensorEvent event)
    {

    }
}
