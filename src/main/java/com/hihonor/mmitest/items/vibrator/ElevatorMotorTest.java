/*
 * Drives an elevator motor check as a step machine advanced by volume-down presses. Each press
 * posts MSG_PROCESS_NEXT_STATE to mHandler, which copies mNextMachineState into
 * mCurrentMachineState and runs processStateMachine. The first step reads the native charger type
 * and, once it matches USB_CHARGE_TYPE, moves itself to the first rise after 100 ms. Each of the
 * next three presses then runs a native sensor self-test with action 1, 2 and 3. A failed
 * self-test is remembered, and only the descend step stores a pass or failure through
 * MmiItemManager; when the item is not launched from the preceding one, the stored error code is
 * shown instead of rerunning.
 */
package com.hihonor.mmitest.items.vibrator;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

public class ElevatorMotorTest extends BaseActivity {
    private static final String TAG = "ElevatorMotorTest";

    /**
     * Key passed to MmiNativeManager.getPowerState in the USB step; the reply is parsed as an
     * integer and only USB_CHARGE_TYPE lets the test advance.
     */
    private static final String POWER_STATE_ADAPTOR_TYPE = "adaptor_type";

    private static final int USB_CHARGE_TYPE = 0;

    /**
     * Fallback from parseInt when the reply is null or not numeric, so such a reply can never
     * match USB_CHARGE_TYPE.
     */
    private static final int INVALID_CHARGE_STATE = -1;

    private static final int MOTOR_HALL_SENSOR_TYPE = 983041;
    /**
     * Action codes sent with MOTOR_HALL_SENSOR_TYPE to startSensorSelfTest, one per rise or
     * descend step in this order.
     */
    private static final int ACTION_ELEVATOR_MOTOR_RISE_FIRST = 1;
    private static final int ACTION_ELEVATOR_MOTOR_RISE_SECOND = 2;
    private static final int ACTION_ELEVATOR_MOTOR_DESCEND = 3;

    /**
     * Only this exact return value counts as a failed self-test; any other result is treated as a
     * pass.
     */
    private static final int MOTOR_HALL_SELF_TEST_FAIL = -1;

    private static final int MSG_PROCESS_NEXT_STATE = 1;

    // 切换下一动作前延迟100ms
    private static final long CHANGE_NEXT_ACTION_DELAY_TIME = 100;

    /**
     * RUNNING only while processStateMachine executes; the handler shows a toast instead of
     * starting another step while it is RUNNING.
     */
    private MachineCurrentState mMachineCurrentState = MachineCurrentState.EXIT;

    /**
     * The first volume-down press moves INVALID to CHECK_USB; when current and next are equal the
     * same step runs again, which is how the USB check is retried.
     */
    private StateMachineEnum mCurrentMachineState = StateMachineEnum.MACHINE_INVALID_STATE;
    private StateMachineEnum mNextMachineState = StateMachineEnum.MACHINE_CHECK_USB_STATE;

    /**
     * Set by the first stopTestItem call so later calls from the power key or finishing skip the
     * cleanup; nothing here clears it.
     */
    private boolean mIsTestStopped = false;
    /**
     * Once set, processVolumeDownKeyEvent posts no further steps.
     */
    private boolean mIsTestFailed = false;

    /**
     * Sticky across the three self-tests: a failure in either rise step is kept and reported only
     * at the descend step.
     */
    private boolean mIsMotorHallFailed = false;

    private TextView mTextView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A run from the preceding item clears the stored result and shows the USB hint; otherwise
        // the stored code is shown without moving the motor.
        if (MmiItemManager.isFromPreviousTest()) {
            MmiItemManager.clearTestResult(this);
            initParameters();
        } else {
            showLastProcessResult();
        }
    }

    @Override
    protected void stopTestItem() {
        // The base stop runs on every call; only the message removal below is guarded.
        super.stopTestItem();
        if (mIsTestStopped) {
            // 防止pressPowerKeyDown及startNextTestItem重复执行
            MmiLog.warn(TAG, "stopTestItem ignore, item has been stopped");
            return;
        }
        mIsTestStopped = true;
        // Drops a pending delayed step, such as the 100 ms hop from the USB check to the first
        // rise.
        mHandler.removeMessages(MSG_PROCESS_NEXT_STATE);
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        stopTestItem();
        // Stopping first keeps any queued step from running after the power-key failure is stored.
        MmiItemManager.setTestResult(
                this, MmiErrorCode.ELEVATOR_MOTOR_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // Leaves with RESULT_OK only after the descend step passed or a stored pass was shown;
        // otherwise the user is told the item is incomplete.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, ElevatorMotorTest is finished.");
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 屏蔽长按重复事件
        if (event == null || event.getRepeatCount() > 0) {
            // Consuming repeats makes a held key count as one press, so a long press cannot run
            // several steps in a row.
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Volume-down is consumed here and never reaches the base class.
            processVolumeDownKeyEvent();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void showLastProcessResult() {
        MmiLog.info(TAG, "showLastProcessResult");

        int testState = MmiItemManager.getErrorCode(getString(R.string.elevator_motor_test));
        // Zero means the stored run passed; any other code is reported again as a failure with
        // empty info.
        if (testState != 0) {
            MmiLog.error(TAG, "showLastProcessResult, elevator motor test fail, error code: ",
                    testState);
            setProcessResultFailed(testState, "");
        } else {
            MmiItemManager.setTestFinished();
            setContentView(R.layout.test_pass);
        }
    }

    // 初始化测试参数
    private void initParameters() {
        MmiLog.info(TAG, "initParameters");
        setContentView(R.layout.item_info);
        mTextView = findViewById(R.id.message);
        // The failure sets mIsTestFailed, so later presses do nothing; processStateMachine also
        // aborts on this null.
        if (mTextView == null) {
            MmiLog.error(TAG, "initParameters fail, fail to init mTextView");
            setProcessResultFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, "textView is null");
            return;
        }

        mTextView.setText(getString(R.string.elevator_motor_test)
                + System.lineSeparator() + getString(R.string.elevator_motor_usb_insert_hint));
    }

    // 显示消息
    private void showToastHint(String hint) {
        MmiLog.info(TAG, "showToastHint, hint: ", hint);
        MmiCommonUtil.showToast(this, hint, 0);
    }

    // 设置检测结果为失败
    private void setProcessResultFailed(int errorCode, String errorInfo) {
        MmiLog.error(TAG, "setProcessResultFailed, errorCode: ", errorCode,
                ", errorInfo: ", errorInfo);

        stopTestItem();
        mIsTestFailed = true;
        MmiItemManager.setTestResult(this, errorCode, errorInfo);
    }

    // 处理当前测试步骤KEYCODE_VOLUME_DOWN按键事件
    private void processVolumeDownKeyEvent() {
        MmiLog.info(TAG, "processVolumeDownKeyEvent");
        // Finished is checked first so that after a pass the next press leaves the item instead of
        // repeating the descend step.
        if (MmiItemManager.isTestFinished()) {
            startNextTestItem();
        } else {
            if (mIsTestFailed) {
                MmiLog.warn(TAG,
                        "processVolumeDownKeyEvent, checking failed before");
            } else {
                // Posted rather than called directly so each step passes the handler's RUNNING
                // check.
                mHandler.sendEmptyMessage(MSG_PROCESS_NEXT_STATE);
            }
        }
    }

    // 状态机流程处理
    private void processStateMachine() {
        // 测试步骤初始化失败，不进行状态机处理
        if (mTextView == null) {
            MmiLog.error(TAG, "processStateMachine abort, mTextView is null, mCurrentMachineState: ",
                    mCurrentMachineState);
            return;
        }

        MmiLog.info(TAG, "processStateMachine, mCurrentMachineState: ", mCurrentMachineState);
        mMachineCurrentState = MachineCurrentState.RUNNING;
        switch (mCurrentMachineState) {
            case MACHINE_CHECK_USB_STATE:
                // 检测当前usb是否在线，未在线则提示请插入usb，插入后进入下一状态
                String resultValue =
                        MmiNativeManager.getPowerState(POWER_STATE_ADAPTOR_TYPE);
                MmiLog.info(TAG, "processStateMachine, resistance value of usb charge is ",
                        resultValue);
                int resultState = INVALID_CHARGE_STATE;
                // Example: a reply of "0 " trims and parses to 0 and advances; null, "1" or "abc"
                // keep this step until the next press retries it.
                if (resultValue != null) {
                    resultState = MmiCommonUtil.parseInt(resultValue.trim(), INVALID_CHARGE_STATE);
                }
                if (resultState == USB_CHARGE_TYPE) {
                    mNextMachineState = StateMachineEnum.MACHINE_FIRST_MOTOR_RISE_STATE;
                    // Reset here because the return below skips the reset at the end of the
                    // method, and the delayed message would otherwise be refused as still running.
                    mMachineCurrentState = MachineCurrentState.EXIT;
                    mHandler.sendEmptyMessageDelayed(MSG_PROCESS_NEXT_STATE,
                            CHANGE_NEXT_ACTION_DELAY_TIME);
                    return;
                } else {
                    mTextView.setText(getString(R.string.elevator_motor_usb_not_online));
                    mTextView.setTextColor(Color.YELLOW);
                }
                break;
            case MACHINE_FIRST_MOTOR_RISE_STATE:
                // 显示提示信息，下次进入状态机MACHINE_SECOND_MOTOR_RISE_STATE
                mTextView.setText(getString(R.string.elevator_motor_hall_rise_first));
                // The self-test returns before the next state is set, and that state is set
                // whatever the result, because failures are judged only at descend.
                checkProcessResult(ACTION_ELEVATOR_MOTOR_RISE_FIRST,
                        StateMachineEnum.MACHINE_FIRST_MOTOR_RISE_STATE);
                mNextMachineState = StateMachineEnum.MACHINE_SECOND_MOTOR_RISE_STATE;
                break;
            case MACHINE_SECOND_MOTOR_RISE_STATE:
                mTextView.setText(getString(R.string.elevator_motor_hall_rise_second));
                checkProcessResult(ACTION_ELEVATOR_MOTOR_RISE_SECOND,
                        StateMachineEnum.MACHINE_SECOND_MOTOR_RISE_STATE);
                mNextMachineState = StateMachineEnum.MACHINE_MOTOR_DESCEND_STATE;
                break;
            case MACHINE_MOTOR_DESCEND_STATE:
                mTextView.setText(getString(R.string.elevator_motor_hall_descend));
                checkProcessResult(ACTION_ELEVATOR_MOTOR_DESCEND,
                        StateMachineEnum.MACHINE_MOTOR_DESCEND_STATE);
                break;
            default:
                MmiLog.warn(TAG, "processStateMachine, state not support");
                break;
        }

        mMachineCurrentState = MachineCurrentState.EXIT;
    }

    private void checkProcessResult(int action, StateMachineEnum msg) {
        int result = MmiNativeManager.startSensorSelfTest(MOTOR_HALL_SENSOR_TYPE, action);
        MmiLog.info(TAG, "checkProcessResult, result: ", result);
        // Example: results 0, -1, 0 over the three actions set the flag on the second call, and
        // the test fails at descend.
        if (result == MOTOR_HALL_SELF_TEST_FAIL) {
            MmiLog.error(TAG, "checkProcessResult fail, motor hall test fail");
            mIsMotorHallFailed = true;
        }
        // Only the descend step decides the stored result.
        if (msg == StateMachineEnum.MACHINE_MOTOR_DESCEND_STATE) {
            if (mIsMotorHallFailed) {
                MmiLog.error(TAG, "checkProcessResult, motor hall test fail");
                setProcessResultFailed(
                        MmiErrorCode.ELEVATOR_MOTOR_TEST_RESULT_FAILED,
                        getString(R.string.error_info)
                                + getString(R.string.elevator_motor_hall_self_test_failed));
            } else {
                MmiLog.info(TAG, "checkProcessResult, motor hall test pass");
                MmiItemManager.setTestFinished();
            }
        }
    }

    private enum MachineCurrentState {
        RUNNING,
        EXIT
    }

    private enum StateMachineEnum {
        MACHINE_INVALID_STATE,
        MACHINE_CHECK_USB_STATE,
        MACHINE_FIRST_MOTOR_RISE_STATE,
        MACHINE_SECOND_MOTOR_RISE_STATE,
        MACHINE_MOTOR_DESCEND_STATE
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (null == msg) {
                MmiLog.error(TAG, "handleMessage, msg is null");
                return;
            }
            switch (msg.what) {
                case MSG_PROCESS_NEXT_STATE:
                    // 当前状态机执行未结束时，忽略后续状态机
                    if (mMachineCurrentState == MachineCurrentState.RUNNING) {
                        showToastHint(getString(R.string.elevator_motor_previous_state_uncomplete));
                    } else {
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
}
