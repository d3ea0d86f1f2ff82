/*
 * Reports the gyroscope self-test outcome as a test item. When reached from the previous test it
 * clears the old result, reads the self-test result from the multi-sensor manager or native layer,
 * and either finishes or records GYROSCOPE_TEST_FAIL. Otherwise it only looks up the error code
 * stored for this item and shows either that failure or the pass layout.
 */
package com.hihonor.mmitest.items.sensor;

import android.app.Activity;
import android.hardware.Sensor;
import android.os.Bundle;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiSensorManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.model.ManufactureSensor;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.LinkedList;

/**
 * This class checks the gyroscope self-test result, or shows the stored result when the
 * item is not started from the previous test.
 */
public class GyroscopeTest extends BaseActivity {
    private static final String TAG = "GyroscopeTest";
    /**
     * The only self-test result treated as a pass.
     */
    private static final int GYROSCOPE_SUCCESS = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MmiItemManager.isFromPreviousTest()) {
            MmiItemManager.clearTestResult(this);
            // The result is cleared first so a fresh self-test outcome replaces any stored one.
            testGyroscope();
        } else {
            showTestResult();
        }
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Stopping before recording keeps the power-key error as the reported result for this
        // item.
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.GYROSCOPE_TEST_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, GyroscopeTest is finished.");
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    private void testGyroscope() {
        int result;
        MmiSensorManager sensorManager = new MmiSensorManager(this);
        LinkedList<ManufactureSensor> list = sensorManager.getManufactureSensorList(Sensor.TYPE_GYROSCOPE);
        boolean isMultiSensorSupported = sensorManager.isMultiSensorSupported(list);
        if (isMultiSensorSupported) {
            // Multi-sensor mode reads the manager's combined result for the whole sensor list;
            // single-sensor mode asks the native layer directly.
            result = sensorManager.checkMultiSensorTestResult(1, list);
        } else {
            result = MmiNativeManager.getSensorSelfTestResult(Sensor.TYPE_GYROSCOPE);
        }
        MmiLog.info(TAG, "testGyroscope, result: ", result);
        if (result == GYROSCOPE_SUCCESS) {
            MmiLog.info(TAG, "Gyroscope test pass");
            MmiItemManager.setTestFinished();
            startNextTestItem();
        } else {
            // Any non-zero result, including multi-sensor errors, is recorded under the single
            // GYROSCOPE_TEST_FAIL code.
            MmiItemManager.setTestResult(this, MmiErrorCode.GYROSCOPE_TEST_FAIL);
        }
    }

    private void showTestResult() {
        MmiLog.info(TAG, "showTestResult");
        // The stored code is looked up by the item's display name, so that string must match the
        // name used when the result was saved.
        int errorCode = MmiItemManager.getErrorCode(getString(R.string.gyroscope_test));
        if (errorCode != 0) {
            MmiLog.error(TAG, "gyroscope test fail, error code: ", errorCode);
            MmiItemManager.setTestResult(this, errorCode);
        } else {
            // A stored zero code marks the item finished and shows the pass screen without moving
            // on to the next item.
            MmiItemManager.setTestFinished();
            setContentView(R.layout.test_pass);
        }
    }
}
