package com.hihonor.mmitest.items.sensor;

import android.hardware.SensorEvent;

import com.hihonor.mmitest.R;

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
        return 702121101;
    }

    @Override
    protected int getSelfTestErrorCode()
    {
        return 702121102;
    }

    @Override
    protected int getSensorNullErrorCode(int modeId)
    {
        return 702001001;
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
