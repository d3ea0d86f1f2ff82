/*
 * Runs one proximity calibration per activity. A click on the button starts it, a delayed handler
 * message reads the native result, and that result either passes the item straight to
 * startNextTestItem or fails it through setTestFailed. stopTestItem drops any pending result
 * check, so a power-key fail or a software fail cannot be followed by a result read.
 */
package com.hihonor.mmitest.items.sensor;

import android.app.Activity;
import android.hardware.Sensor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * Proximity sensor calibration: the operator taps the button, the native side calibrates, and
 * its result, read after the native delay, decides the item (0 passes).
 */
public class ApproachCalibrateTest extends BaseActivity {
    private static final String TAG = "ApproachCalibrateTest";

    private static final int CMD_START_CALIBRATE = 1;

    private static final int MSG_CHECK_CALIBRATE_RESULT = 1;

    private Button mButton = null;

    private TextView mDescriptionText = null;

    /**
     * Bound to the looper of the thread that creates the activity, so the result check runs on
     * that thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.what == MSG_CHECK_CALIBRATE_RESULT) {
                checkCalibrateResult();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MmiItemManager.clearTestResult(this);
        setContentView(R.layout.approach_calibrate_test);
        mButton = findViewById(R.id.approach_calibrate_button);
        mDescriptionText = findViewById(R.id.approach_calibrate_description);
        // Without these views no click listener is set, so calibration can never start and the
        // item stays failed.
        if (mButton == null || mDescriptionText == null) {
            MmiLog.error(TAG, "onCreate fail, button or description view is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }
        mButton.setOnClickListener(view -> startCalibration());
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // Drops a pending result check, so stopping during the delay keeps the native result from
        // being read.
        mHandler.removeMessages(MSG_CHECK_CALIBRATE_RESULT);
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.APPROACH_CALIBRATE_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, ApproachCalibrateTest is finished.");
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    private void startCalibration() {
        MmiLog.info(TAG, "startCalibration");
        // Disabled so one tap starts one calibration.
        mButton.setEnabled(false);
        int startResult = MmiNativeManager.startSensorCalibrate(Sensor.TYPE_PROXIMITY,
                CMD_START_CALIBRATE);
        // A non-zero start result fails the item and leaves the button disabled, so this activity
        // gives no second try.
        if (startResult != 0) {
            MmiLog.error(TAG, "startCalibration fail, calibration is not started");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }
        mDescriptionText.setText(R.string.approach_calibrating);
        // The wait comes from the native side for this sensor type; the result is read once, with
        // no retry.
        mHandler.sendEmptyMessageDelayed(MSG_CHECK_CALIBRATE_RESULT,
                MmiNativeManager.getSensorCalibrateDelayTime(Sensor.TYPE_PROXIMITY));
    }

    private void checkCalibrateResult() {
        int result = MmiNativeManager.getSensorCalibrateResult(Sensor.TYPE_PROXIMITY);
        MmiLog.info(TAG, "checkCalibrateResult, result: ", result);
        // Any non-zero result fails; 0 passes and moves on to the next item at once, without
        // waiting for a key.
        if (result != 0) {
            setTestFailed(MmiErrorCode.APPROACH_CALIBRATE_FAILED);
            return;
        }
        MmiItemManager.setTestFinished();
        // The item is marked finished first, so startNextTestItem closes the activity instead of
        // showing the uncompleted toast.
        startNextTestItem();
    }

    private void setTestFailed(int errorCode) {
        MmiLog.error(TAG, "setTestFailed, errorCode: ", errorCode);
        // Stops first, so a queued result check cannot pass the item after the fail is stored, and
        // then colours the error view.
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode);
        MmiItemManager.changeErrorViewColor(this);
    }
}
