/*
 * Runs a factory calibration of the elevator motor hall sensor, driven by volume-down presses when
 * the item is opened as part of a test run. Each press posts a step message, and the handler moves
 * the state machine from the USB adaptor check to the compass environment check and then to native
 * calibration. Each passing check schedules the next step 100 ms later, so a single press can run
 * the whole chain. A failing check stops the chain and is retried on the next press. The
 * calibration result is polled once after a delay supplied by native code; success finishes the
 * activity and failure records an error code.
 */
package com.hihonor.mmitest.items.vibrator;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiFoolproofManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.model.ItemConstant;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Optional;

/**
 * Elevator motor hall calibration test item.
 */
public class ElevatorMotorHallCalibrateTest extends BaseActivity {
    private static final String TAG = "ElevatorMotorHallCalibrateTest";

    private static final int MSG_START_MOTOR_HALL_CALIBRATE = 1;

    private static final int MSG_CHECK_HALL_CALIBRATE_RESULT = 2;

    private static final int MSG_PROCESS_NEXT_STATE = 3;

    /**
     * Delay in milliseconds between chained state steps, and before the native calibration start.
     */
    private static final long CHANGE_NEXT_ACTION_DELAY_TIME = 100;

    private static final int CMD_START_CALIBRATE = 1;

    /**
     * Sensor type passed to every native calibration call in this class.
     */
    private static final int MOTOR_HALL_SENSOR_TYPE = 0x000F0001;

    /**
     * Fallback for a missing or unparsable adaptor type; it never equals USB_CHARGE_TYPE, so the
     * USB check fails.
     */
    private static final int INVALID_CHARGER_STATE = -1;

    private static final String POWER_STATE_ADAPTOR_TYPE = "adaptor_type";

    /**
     * Only adaptor type 0 passes the USB check.
     */
    private static final int USB_CHARGE_TYPE = 0;

    /**
     * Set to RUNNING while processStateMachine executes a step and back to EXIT on every path that
     * returns after that point.
     */
    private MachineCurrentState mMachineCurrentState = MachineCurrentState.EXIT;

    private StateMachineEnum mCurrentMachineState = StateMachineEnum.MACHINE_INVALID_STATE;

    /**
     * Only advanced when a step passes, so after a failed check the same state is re-run on the
     * next press rather than starting over.
     */
    private StateMachineEnum mNextMachineState = StateMachineEnum.MACHINE_CHECK_USB_STATE;

    /**
     * Created in initParameters; stays null when the activity only shows a stored result.
     */
    private CompassFoolproofPolicy mCompassFoolproofPolicy = null;

    /**
     * Set once the compass environment check passes; after that, compass data changes are
     * validated in onFoolproofSensorDataChanged.
     */
    private boolean mIsTestStarted = false;

    /**
     * Makes stopTestItem run its cleanup once, even though it is reached from several failure and
     * finish paths.
     */
    private boolean mIsTestStopped = false;

    /**
     * Once set, volume-down presses no longer advance the state machine.
     */
    private boolean mIsTestFailed = false;

    private TextView mTextView = null;

    /**
     * Created on the thread that builds the activity, so every step, calibration start and result
     * check runs serially on that looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage, msg is null");
                return;
            }
            MmiLog.info(TAG, "handleMessage, msg.what: ", msg.what);
            switch (msg.what) {
                case MSG_START_MOTOR_HALL_CALIBRATE:
                    startMotorHallCalibrate();
                    break;
                case MSG_CHECK_HALL_CALIBRATE_RESULT:
                    checkCalibrateResult();
                    break;
                case MSG_PROCESS_NEXT_STATE:
                    if (mMachineCurrentState == MachineCurrentState.RUNNING) {
                        showToastHint(getString(R.string.elevator_motor_previous_state_uncomplete));
                    } else {
                        // Adopts the state chosen by the previous step; when a check failed,
                        // mNextMachineState is unchanged and the same state runs again.
                        if (mCurrentMachineState != mNextMachineState) {
                            mCurrentMachineState = mNextMachineState;
                        }
                        processStateMachine();
                    }
                    break;
                default:
                    MmiLog.error(TAG, "handleMessage, do not support this message");
                    break;
            }
        }
    };

    /**
     * onKeyDown
     *
     * @param keyCode keyCode
     * @param event event
     * @return boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // judge event is null or not
        if (event == null) {
            // Null events are consumed without doing anything.
            return true;
        }
        // judge repeated events or not
        if (event.getRepeatCount() > 0) {
            // Repeats from a held key are consumed so one hold posts only one step.
            return true;
        }
        MmiLog.info(TAG, "onKeyDown, keyCode: ", keyCode);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            processVolumeDownKeyEvent();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * A power key press stops the item and records a dedicated failure code.
     */
    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.ELEVATOR_MOTOR_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    /**
     * Within a test run, any old result is cleared and the UI and compass are set up; otherwise
     * only the stored result is shown and the state machine is never started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // check if the item is from previous test
        if (MmiItemManager.isFromPreviousTest()) {
            MmiItemManager.clearTestResult(this);
            initParameters();
        } else {
            showLastCalibrateResult();
        }
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        if (mIsTestStopped) {
            MmiLog.warn(TAG, "stopTestItem ignore, item has been stopped");
            return;
        }
        mIsTestStopped = true;
        // Unregisters the compass foolproof actor, if one was registered.
        if (mCompassFoolproofPolicy != null) {
            mCompassFoolproofPolicy.onCompleted();
        }
        // Pending steps, calibration starts and result checks are dropped so nothing runs after
        // the item has stopped.
        mHandler.removeMessages(MSG_START_MOTOR_HALL_CALIBRATE);
        mHandler.removeMessages(MSG_CHECK_HALL_CALIBRATE_RESULT);
        mHandler.removeMessages(MSG_PROCESS_NEXT_STATE);
    }

    /**
     * Closes the activity with RESULT_OK only when the item is marked finished; otherwise an
     * uncompleted toast is shown.
     */
    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, ElevatorMotorHallCalibrateTest is finished.");
            stopTestItem();
            ElevatorMotorHallCalibrateTest.this.setResult(Activity.RESULT_OK);
            ElevatorMotorHallCalibrateTest.this.finish();
        } else {
            showUncompletedToast();
        }
    }

    private void showLastCalibrateResult() {
        MmiLog.info(TAG, "showLastCalibrateResult");
        // The stored error code is looked up by the item's display-name string; any nonzero code
        // shows as a failure and 0 shows the pass layout.
        int errorCode = MmiItemManager.getErrorCode(
                getString(R.string.elevator_motor_hall_calibrate_test));
        if (errorCode != 0) {
            MmiLog.error(TAG, "showLastCalibrateResult, elevator motor hall calibrate test fail,"
                    + " error code: ", errorCode);
            setCalibrateResultFailed(errorCode, "");
        } else {
            MmiItemManager.setTestFinished();
            setContentView(R.layout.test_pass);
        }
    }

    private void initParameters() {
        MmiLog.info(TAG, "initParameters");

        this.setContentView(R.layout.item_info);
        mTextView = this.findViewById(R.id.message);
        if (mTextView == null) {
            MmiLog.error(TAG, "initParameters fail, textView is null");
            setCalibrateResultFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, "textView is null");
            return;
        }
        mTextView.setText(getString(R.string.elevator_motor_hall_calibrate_test)
                + System.lineSeparator() + getString(R.string.elevator_motor_usb_insert_hint));
        // If the message view is missing, setup returns before this point, so the policy stays
        // null and processStateMachine aborts on every press.
        mCompassFoolproofPolicy = new CompassFoolproofPolicy();
        // init compass sensor
        boolean isCompassEnvReady = mCompassFoolproofPolicy.initEnv(this);
        // initEnv records its own error code before returning false, so none is recorded here.
        if (!isCompassEnvReady) {
            MmiLog.error(TAG, "initParameters fail, failed to initEnv");
        }
    }

    private void showToastHint(String hint) {
        MmiLog.info(TAG, "showToastHint, hint: ", hint);
        MmiCommonUtil.showToast(ElevatorMotorHallCalibrateTest.this, hint, Toast.LENGTH_SHORT);
    }

    /**
     * A start result of 0 schedules one result check after the delay reported by native code for
     * this sensor; any other value fails the item with that value in the error info.
     */
    private void startMotorHallCalibrate() {
        int startResult = MmiNativeManager.startSensorCalibrate(MOTOR_HALL_SENSOR_TYPE,
                CMD_START_CALIBRATE);
        MmiLog.info(TAG, "startMotorHallCalibrate, startResult: ", startResult);
        if (startResult == 0) {
            int delayTime = MmiNativeManager.getSensorCalibrateDelayTime(MOTOR_HALL_SENSOR_TYPE);
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_HALL_CALIBRATE_RESULT, delayTime);
        } else {
            setCalibrateResultFailed(MmiErrorCode.ELEVATOR_MOTOR_HALL_CALIBRATE_START_FAILED,
                    "ErrorInfo: startResult=" + startResult);
        }
    }

    /**
     * The result is read once with no retry: 0 marks the item finished and closes the activity,
     * and any other value records the calibration failure.
     */
    private void checkCalibrateResult() {
        int result = MmiNativeManager.getSensorCalibrateResult(MOTOR_HALL_SENSOR_TYPE);
        MmiLog.info(TAG, "checkCalibrateResult result: ", result);
        if (result != 0) {
            setCalibrateResultFailed(MmiErrorCode.ELEVATOR_MOTOR_HALL_CALIBRATE_FAILED, getString(
                    R.string.error_info) + getString(R.string.elevator_motor_hall_calibrate_failed));
        } else {
            MmiItemManager.setTestFinished();
            startNextTestItem();
        }
    }

    /**
     * Order matters: a finished item closes on the press, a failed one ignores it, and only
     * otherwise is the next step posted.
     */
    private void processVolumeDownKeyEvent() {
        MmiLog.info(TAG, "processVolumeDownKeyEvent");
        if (MmiItemManager.isTestFinished()) {
            startNextTestItem();
            return;
        }
        if (mIsTestFailed) {
            MmiLog.warn(TAG, "processVolumeDownKeyEvent, calibrate failed before");
            return;
        }
        mHandler.sendEmptyMessage(MSG_PROCESS_NEXT_STATE);
    }

    /**
     * Stops the item before recording the result, so pending handler messages cannot run a further
     * step after the failure.
     */
    private void setCalibrateResultFailed(int errorCode, String errorInfo) {
        MmiLog.error(TAG, "setCalibrateResultFailed, errorCode: ", errorCode,
                ", errorInfo: ", errorInfo);
        stopTestItem();
        mIsTestFailed = true;
        MmiItemManager.setTestResult(this, errorCode, errorInfo);
    }

    /**
     * Runs the step for mCurrentMachineState. A passing check sets mNextMachineState and schedules
     * the next step. A failing check updates the text and toast and returns without scheduling.
     * The calibrate state schedules the native start and ends the chain.
     */
    private void processStateMachine() {
        if (mTextView == null) {
            MmiLog.error(TAG, "processStateMachine abort, mTextView is null, "
                    + "mCurrentMachineState: ", mCurrentMachineState);
            return;
        }
        MmiLog.info(TAG,"processStateMachine, mCurrentMachineState: ", mCurrentMachineState);
        mMachineCurrentState = MachineCurrentState.RUNNING;
        switch (mCurrentMachineState) {
            case MACHINE_CHECK_USB_STATE:
                String resultValue = MmiNativeManager.getPowerState(POWER_STATE_ADAPTOR_TYPE);
                MmiLog.info(TAG,"processStateMachine, resistance value of usb charge is ",
                        resultValue);
                int resultState = INVALID_CHARGER_STATE;
                // Examples: "0" parses to 0 and passes; " 2 " trims to 2 and fails; null or "abc"
                // gives -1 and fails.
                if (resultValue != null) {
                    resultState = MmiCommonUtil.parseInt(resultValue.trim(),
                            INVALID_CHARGER_STATE);
                }
                if (resultState != USB_CHARGE_TYPE) {
                    mTextView.setText(getString(R.string.elevator_motor_usb_not_online));
                    mTextView.setTextColor(Color.YELLOW);
                    showToastHint(getString(R.string.elevator_motor_usb_not_online));
                    // Returning here skips the scheduled next step, so mNextMachineState stays at
                    // the USB check until a later press succeeds.
                    mMachineCurrentState = MachineCurrentState.EXIT;
                    return;
                }
                mNextMachineState = StateMachineEnum.MACHINE_CHECK_MAGNETIC_ENVIRONMENT_STATE;
                break;
            case MACHINE_CHECK_MAGNETIC_ENVIRONMENT_STATE:
                if (mCompassFoolproofPolicy == null
                        || !mCompassFoolproofPolicy.isFoolproofPrepared()) {
                    mTextView.setText(getString(R.string.elevator_motor_compass_not_mathed));
                    mTextView.setTextColor(Color.YELLOW);
                    showToastHint(getString(R.string.elevator_motor_test_hint));
                    // mNextMachineState stays at the compass check, so the next press repeats only
                    // this check, not the USB check.
                    mMachineCurrentState = MachineCurrentState.EXIT;
                    return;
                }
                mIsTestStarted = true; // support env check
                mNextMachineState = StateMachineEnum.MACHINE_MOTOR_HALL_CALIBRATE_STATE;
                break;
            // Schedules the native start and returns without posting another step; from here the
            // flow continues through the calibration start and result messages.
            case MACHINE_MOTOR_HALL_CALIBRATE_STATE:
                mTextView.setText(getString(R.string.elevator_motor_hall_calibrate_start));
                mHandler.sendEmptyMessageDelayed(MSG_START_MOTOR_HALL_CALIBRATE,
                        CHANGE_NEXT_ACTION_DELAY_TIME);
                mMachineCurrentState = MachineCurrentState.EXIT;
                return;
            // Any other state falls through to the common tail, which re-posts a step with
            // mNextMachineState unchanged.
            default:
                MmiLog.warn(TAG, "processStateMachine, state not support");
                break;
        }
        mMachineCurrentState = MachineCurrentState.EXIT;
        mHandler.sendEmptyMessageDelayed(MSG_PROCESS_NEXT_STATE,
                CHANGE_NEXT_ACTION_DELAY_TIME);
    }

    /**
     * Declared in the order the steps run; MACHINE_INVALID_STATE is only the value held before the
     * first press.
     */
    private enum StateMachineEnum {
        MACHINE_INVALID_STATE,
        MACHINE_CHECK_USB_STATE,
        MACHINE_CHECK_MAGNETIC_ENVIRONMENT_STATE,
        MACHINE_MOTOR_HALL_CALIBRATE_STATE
    }

    private enum MachineCurrentState {
        RUNNING,
        EXIT
    }

    /**
     * Registers a compass foolproof scenario with MmiFoolproofManager under this item's id and
     * receives its sensor-data callbacks. It also answers whether the magnetic environment
     * matched, and unregisters when the item stops.
     */
    private class CompassFoolproofPolicy implements MmiFoolproofManager.FoolproofCallback {
        private static final String TAG = "CompassFoolproofPolicy";

        MmiFoolproofManager.SensorFoolproofActor mSensorFoolproofActor = null;

        /**
         * onFoolproofSensorDataChanged
         *
         * @return boolean
         */
        @Override
        public boolean onFoolproofSensorDataChanged() {
            // Before the environment check passes, data changes are ignored. After it passes,
            // invalid compass data fails the whole item. The return value reports whether that
            // check has passed.
            if (mIsTestStarted && mSensorFoolproofActor != null
                && !mSensorFoolproofActor.isValidCurrentSensorData()) {
                setCalibrateResultFailed(MmiErrorCode.ELEVATOR_MOTOR_TEST_COMPASS_NOT_READY,
                        getString(R.string.error_info)
                                + getString(R.string.elevator_motor_compass_not_ready));
            }
            return mIsTestStarted;
        }

        /**
         * Registration returns an empty Optional on failure, in which case the item is failed with
         * a compass-unavailable code and false is returned.
         */
        private boolean initEnv(Context context) {
            MmiLog.info(TAG, "initEnv");
            Optional<MmiFoolproofManager.SensorFoolproofActor> foolproofActor =
                    MmiFoolproofManager.getInstance().register(context,
                            ItemConstant.ELEVATOR_MOTOR_HALL_CALIB_TEST.getItemId(),
                            MmiFoolproofManager.FoolproofScenarioEnum.ELEVATOR_MOTOR_CUSTOM_COMPASS,
                            CompassFoolproofPolicy.this);
            if (!foolproofActor.isPresent()) {
                MmiLog.error(TAG, "initEnv, failed to register compass sensor!");
                setCalibrateResultFailed(MmiErrorCode.ELEVATOR_MOTOR_TEST_COMPASS_UNAVAILABLE,
                        getString(R.string.error_info)
                                + getString(R.string.elevator_motor_compass_unavailable));
                return false;
            }
            mSensorFoolproofActor = foolproofActor.get();
            return true;
        }

        private boolean isFoolproofPrepared() {
            MmiLog.info(TAG, "isFoolproofPrepared");
            // Returns true when no actor is registered. When the actor reports the environment is
            // not prepared, its matched count is reset so matching starts over before the next
            // check.
            if (mSensorFoolproofActor != null && !mSensorFoolproofActor.isFoolproofPrepared()) {
                MmiLog.error(TAG, "isFoolproofPrepared, compass environment is not matched!");
                mSensorFoolproofActor.resetMatchedTimes();
                return false;
            }
            return true;
        }

        private void onCompleted() {
            MmiLog.info(TAG, "onCompleted");
            // Unregisters by item id only when registration had succeeded.
            if (mSensorFoolproofActor != null) {
                MmiFoolproofManager.getInstance().unregister(
                        ItemConstant.ELEVATOR_MOTOR_HALL_CALIB_TEST.getItemId());
            }
        }
    }
}
