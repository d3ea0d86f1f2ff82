/*
 * Runs a calibration loop gated by the hall sensor, using two flags and one delayed message. Hall
 * scene callbacks from MmiStartActionManager start a calibration only while mIsCalibrating and
 * mIsStopped are both false. startCalibration asks the native side to calibrate and posts
 * MSG_CHECK_CALIBRATE_RESULT after the native delay. checkCalibrateResult then reads the hall
 * state and the result and either passes, fails, or starts the next try at once. stopTestItem is
 * the one teardown for every exit, and setTestFailed sends each failure through it before the
 * result is stored.
 */
package com.hihonor.mmitest.items.sensor;

import android.app.Activity;
import android.hardware.Sensor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiStartActionManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.model.interfaces.MmiSceneListener;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * Ambient light sensor calibration in the closed calibration box: the hall sensor tells that the
 * box is closed (its value matches ro.mmi.hall_sensor_poles), which starts the native
 * calibration. A failed calibration is retried until MAX_FAIL_COUNT failures fail the item; the
 * box must still be closed when the result is read. A pass waits for Vol-Down.
 */
public class AmbientLightCalibrateTest extends BaseActivity implements MmiSceneListener {
    private static final String TAG = "AmbientLightCalibrateTest";

    private static final int CMD_START_CALIBRATE = 1;

    private static final int MAX_FAIL_COUNT = 3;

    private static final int MSG_CHECK_CALIBRATE_RESULT = 1;

    private MmiStartActionManager mStartActionManager = null;

    private TextView mPromptText = null;

    private TextView mFailTimesText = null;

    /**
     * True from the start of a try until its result is read; while it is set, hall scene changes
     * are ignored, so the box going open and closed again does not start a second calibration.
     */
    private boolean mIsCalibrating = false;

    /**
     * Set by the first stopTestItem and never cleared, so nothing restarts after a pass or a fail.
     */
    private boolean mIsStopped = false;

    /**
     * Number of failed results so far; it drives both the count on screen and the MAX_FAIL_COUNT
     * limit.
     */
    private int mFailCount = 0;

    /**
     * Created without a looper argument, so it is bound to the looper of the thread that creates
     * the activity, and the result check runs on that thread.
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
        setContentView(R.layout.ambient_light_calibrate_test);
        mPromptText = findViewById(R.id.ambient_prompt_info);
        mFailTimesText = findViewById(R.id.ambient_fail_times);
        if (mPromptText == null || mFailTimesText == null) {
            MmiLog.error(TAG, "onCreate fail, prompt or fail times view is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }
        mPromptText.setText(R.string.ambient_prompt_info);
        mStartActionManager = MmiStartActionManager.getInstance(this);
        // If registration fails the item cannot see that the box is closed, so it fails at once.
        if (!mStartActionManager.registerScene(MmiStartActionManager.HALL_SCENE, this)) {
            MmiLog.error(TAG, "onCreate fail, hall sensor is not registered");
            setTestFailed(MmiErrorCode.AMBIENT_LIGHT_CALIBRATE_HALL_SENSOR_IS_NULL);
        }
    }

    @Override
    public void onSceneMatched() {
        // A match during a try or after the stop is ignored; after a failed result the next try is
        // started by checkCalibrateResult, not by the scene.
        if (mIsCalibrating || mIsStopped) {
            return;
        }
        MmiLog.info(TAG, "onSceneMatched, the calibration box is closed");
        startCalibration();
    }

    @Override
    public void onSceneUnMatched() {
        if (mIsCalibrating || mIsStopped) {
            return;
        }
        // Adds the current hall value under the usual prompt, so the operator can see that the box
        // does not yet read as closed.
        mPromptText.setText(getString(R.string.ambient_prompt_info) + System.lineSeparator()
                + getString(R.string.ambient_hall_value,
                mStartActionManager.getStateValue(MmiStartActionManager.HALL_SCENE)));
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // super.stopTestItem still runs on every call, but the teardown below runs only once.
        if (mIsStopped) {
            return;
        }
        mIsStopped = true;
        // Dropping the pending check keeps a result from being read after the item is stopped.
        mHandler.removeMessages(MSG_CHECK_CALIBRATE_RESULT);
        if (mStartActionManager != null) {
            mStartActionManager.unregisterScene(MmiStartActionManager.HALL_SCENE, this);
        }
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        stopTestItem();
        MmiItemManager.setTestResult(this,
                MmiErrorCode.AMBIENT_LIGHT_CALIBRATE_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, AmbientLightCalibrateTest is finished.");
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    private void startCalibration() {
        // Set first so the scene callbacks ignore the box for the whole try, both during the
        // native call and during the delay.
        mIsCalibrating = true;
        mPromptText.setText(R.string.ambient_calibrating);
        if (MmiNativeManager.startSensorCalibrate(Sensor.TYPE_LIGHT, CMD_START_CALIBRATE) != 0) {
            MmiLog.error(TAG, "startCalibration fail, calibration is not started");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }
        // The result is checked after the native delay for the light sensor, not when the box
        // opens, so an opened box is only noticed in checkCalibrateResult.
        mHandler.sendEmptyMessageDelayed(MSG_CHECK_CALIBRATE_RESULT,
                MmiNativeManager.getSensorCalibrateDelayTime(Sensor.TYPE_LIGHT));
    }

    private void checkCalibrateResult() {
        // Cleared first; on every path below the item either stops or starts a new try, and a new
        // try sets the flag again.
        mIsCalibrating = false;
        // An opened box lets light in, so the result is not trusted.
        if (!mStartActionManager.isSensorStateSatisfied(MmiStartActionManager.HALL_SCENE)) {
            MmiLog.error(TAG, "checkCalibrateResult fail, hall value mismatched");
            setTestFailed(MmiErrorCode.AMBIENT_LIGHT_CALIBRATE_HALL_VALUE_MISMATCHED);
            return;
        }
        int result = MmiNativeManager.getSensorCalibrateResult(Sensor.TYPE_LIGHT);
        MmiLog.info(TAG, "checkCalibrateResult, result: ", result);
        if (result == 0) {
            // The pass stays on screen until the operator presses Vol-Down.
            stopTestItem();
            mPromptText.setText(R.string.ambient_pass);
            MmiItemManager.setTestFinished();
            return;
        }
        // Example: the first failure shows the count 1 and tries again at once; the third failure
        // makes the count reach MAX_FAIL_COUNT 3 and fails the item, so there are at most three
        // tries.
        mFailCount++;
        mFailTimesText.setText(getString(R.string.fail_times) + mFailCount);
        if (mFailCount >= MAX_FAIL_COUNT) {
            setTestFailed(MmiErrorCode.AMBIENT_LIGHT_CALIBRATE_RESULT_ERROR);
        } else {
            startCalibration();
        }
    }

    /**
     * Stops first, so no pending check or hall event can start another try once the fail is
     * stored, and then colours the error view.
     */
    private void setTestFailed(int errorCode) {
        MmiLog.error(TAG, "setTestFailed, errorCode: ", errorCode);
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode);
        MmiItemManager.changeErrorViewColor(this);
    }
}
