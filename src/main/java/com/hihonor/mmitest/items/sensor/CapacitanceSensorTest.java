package com.hihonor.mmitest.items.sensor;

import android.hardware.SensorEvent;

import com.hihonor.mmitest.R;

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
        return 702120101;
    }

    @Override
    protected int getSelfTestErrorCode()
    {
        return 702120102;
    }

    @Override
    protected int getSensorNullErrorCode(int modeId)
    {
        return 702001001;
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
