/*
 * Defines the PPG sensor item as a thin subclass of MmiSensorBase: it supplies the layout, sensor
 * id 65576 and PPG-specific error codes. On watches, the base class's native self-test decides the
 * result; sensor events are ignored.
 */
package com.hihonor.mmitest.items.sensor;

import android.hardware.SensorEvent;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.utils.MmiErrorCode;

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
        return MmiErrorCode.PPG_SENSOR_TEST_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected int getSelfTestErrorCode() {
        return MmiErrorCode.PPG_SENSOR_TEST_RESULT_FAILED;
    }

    @Override
    protected int getSensorNullErrorCode(int result) {
        return MmiErrorCode.FAIL_BY_SOFTWARE_ERROR;
    }

    @Override
    protected void processSensorEvent(SensorEvent event) {
        // Do nothing
    }
}
