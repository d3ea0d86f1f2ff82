/*
 * Runs the pressure sensor item, which passes as soon as any event of the tested sensor type
 * arrives within three seconds of registration. isNeedTest runs the test only when MmiItemManager
 * reports the previous-test flag; otherwise the base class shows the stored result. After
 * registration two messages race: a 300 ms check that re-queues itself until an event has set
 * mIsResultPass, and a 3000 ms timeout that fails the item. Whichever ends the test stops the
 * item, and releaseTestResource clears both messages and the flag.
 */
package com.hihonor.mmitest.items.sensor;

import android.hardware.SensorEvent;
import android.os.Handler;
import android.os.Message;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

public class PressureSensorTest extends MmiSensorBase {
    private static final long TEST_OVERTIME = 3000;

    private static final long CHECK_RESULT_DELAY_TIME = 300;

    private static final int MSG_OVERTIME = 0;

    private static final int MSG_CHECK_RESULT = 1;

    private boolean mIsResultPass = false;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(mLogTag, "handleMessage fail, msg is null");
                return;
            }

            MmiLog.info(mLogTag, "handleMessage, message id: ", msg.what);
            switch (msg.what) {
                case MSG_OVERTIME:
                    setTestFailed(MmiErrorCode.PRESSURE_OVERTIME,
                        getString(R.string.pressure_sensor_overtime));
                    break;
                case MSG_CHECK_RESULT:
                    if (mIsResultPass) {
                        MmiLog.info(mLogTag, "handleMessage, pressure sensor test success");
                        MmiItemManager.setTestFinished();
                        startNextTestItem();
                    } else {
                        // Polls every 300 ms, so about ten checks fit before the 3000 ms timeout.
                        mHandler.sendEmptyMessageDelayed(MSG_CHECK_RESULT, CHECK_RESULT_DELAY_TIME);
                    }
                    break;
                default:
                    MmiLog.error(mLogTag, "handleMessage fail, invalid message");
                    break;
            }
        }
    };

    @Override
    protected int getTestSensorId() {
        return 6;
    }

    @Override
    protected boolean isNeedTest() {
        return MmiItemManager.isFromPreviousTest();
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.PRESSURE_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected boolean initTestLayout() {
        setContentView(R.layout.pressure_sensor_test);
        return true;
    }

    @Override
    protected void executeWhenSensorRegistered() {
        super.executeWhenSensorRegistered();
        mHandler.sendEmptyMessageDelayed(MSG_OVERTIME, TEST_OVERTIME);
        mHandler.sendEmptyMessageDelayed(MSG_CHECK_RESULT, CHECK_RESULT_DELAY_TIME);
    }

    @Override
    protected void processSensorEvent(SensorEvent event) {
        if (event == null || event.sensor == null
            || event.values == null || event.values.length <= 0) {
            MmiLog.error(mLogTag, "processSensorEvent fail, invalid event");
            return;
        }

        int sensorType = event.sensor.getType();
        MmiLog.info(mLogTag, "Sensor type: ", sensorType, ", value: ", event.values[0]);
        // The value is only logged; any event of the tested type counts, and the flag is not
        // cleared here.
        if (sensorType == getTestSensorId() && !mIsResultPass) {
            mIsResultPass = true;
        }
    }

    @Override
    protected void releaseTestResource() {
        super.releaseTestResource();
        // Clearing the flag and removing both messages leaves nothing pending once the item has
        // stopped.
        mIsResultPass = false;
        mHandler.removeMessages(MSG_OVERTIME);
        mHandler.removeMessages(MSG_CHECK_RESULT);
    }

    @Override
    protected int getSensorNullErrorCode(int result) {
        return MmiErrorCode.FAIL_BY_SOFTWARE_ERROR;
    }

    @Override
    protected int getSelfTestErrorCode() {
        return MmiErrorCode.PRESSURE_SELF_TEST_ERROR;
    }
}
