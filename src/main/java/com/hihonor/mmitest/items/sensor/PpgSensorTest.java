package com.hihonor.mmitest.items.sensor;

import android.hardware.SensorEvent;

import com.hihonor.mmitest.R;

/**
 * Events are ignored. A pass comes only from the native self-test that the base class runs on the
 * watch path.
 */
public class PpgSensorTest extends MmiSensorBase {
    @Override
    protected boolean initTestLayout() {
        setContentView(R.layout.ppg_sensor_test);
        return true;
    }

    @Override
    protected int getTestSensorId() {
        return 65576;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return 702122101;
    }

    @Override
    protected int getSelfTestErrorCode() {
        return 702122102;
    }

    @Override
    protected int getSensorNullErrorCode(int result) {
        return 702001001;
    }

    @Override
    protected void processSensorEvent(SensorEvent event) {
        // Do nothing
    }
}
