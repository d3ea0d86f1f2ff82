/*
 * Runs a native high-temperature intercept test and polls it until it reports a final state or the
 * poll budget runs out. onCreate sets the layout and posts MSG_START_TEST.
 * startHighTemperIntercept sends the start command and schedules MSG_GET_RESULT; each such message
 * counts one poll, refreshes the hint, reads the status, and either reschedules itself after 1000
 * ms or ends the test. Success marks the item finished and goes through startNextTestItem, while
 * failures go through setProcessFailed. Both reach stopTestItem, which runs once, clears queued
 * messages and sends a stop command whose code stopTestByState derives from the overtime flag and
 * the last status in mState.
 */
package com.hihonor.mmitest.items.other;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Locale;

/**
 * High temperature intercept test
 *
 */
public class HighTemperatureInterceptTest extends BaseActivity {
    private static final String TAG = "HighTemperatureInterceptTest";

    // Message id
    private static final int MSG_START_TEST = 0;

    private static final int MSG_TEST_OVERTIME = 1;

    private static final int MSG_GET_RESULT = 2;

    private static final int START_INDEX = 0;

    private static final int STOP_INDEX = 1;

    private static final int GET_STATUS_INDEX = 2;

    private static final long GET_TEST_RESULT_DELAY_TIME = 1000;

    /**
     * Initial mState before any poll; stopTestByState treats it like an exception stop.
     */
    private static final int STATE_DEFAULT = -1;

    private static final int STATE_TEST_SUCCESS = 0;

    private static final int STATE_TEST_FAIL = 1;

    private static final int STATE_TESTING = 2;

    private static final int STATE_TEST_OVERTIME = 3;

    private static final int STATE_TEST_EXCEPTION = 4;

    /**
     * Poll budget: with 1000 ms between polls, the test ends after about 180 s of polling plus the
     * time each command takes.
     */
    private static final int MAX_TEST_TIME = 180;

    private static final int EXEC_CMD_SUCCESS = 0;

    // Stop exception test, not overtime
    private static final int EXCEPTION_STOP_TEST = 1;

    // Stop test overtime
    private static final int OVERTIME_STOP_TEST = 2;

    private static final int NORMAL_STOP_TEST = 0;

    private static final int EXEC_MSG_DELAY_TIME = 200;

    // Scene passed to the native intercept command
    private static final String TEST_SCENE = "hisee_mmi";

    /**
     * The stop entry ends with a space and has the stop code appended, so an overtime stop sends
     * "stop 2".
     */
    private static final String[] TEST_PARAMETERS = {"start", "stop ", "get_status"};

    private TextView mHighTemperInterceptView;

    /**
     * Last status read by checkHighTemperInterceptResult; stays -1 if the test stops before the
     * first poll.
     */
    private int mState = STATE_DEFAULT;

    /**
     * Counts handled MSG_GET_RESULT messages, including the one that exceeds the budget.
     */
    private int mCount = 0;

    private boolean mIsTestStopped = false;

    /**
     * Set only by MSG_TEST_OVERTIME; it takes precedence over mState when choosing the stop code.
     */
    private boolean mIsTestOvertime = false;

    /**
     * Bound to the creating thread's looper, so start, polls and the overtime timeout all run on
     * the activity thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage, msg is null");
                return;
            }
            MmiLog.info(TAG, "handleMessage, message id: ", msg.what);
            switch (msg.what) {
                case MSG_START_TEST:
                    startHighTemperIntercept();
                    break;
                case MSG_TEST_OVERTIME:
                    mIsTestOvertime = true;
                    setProcessFailed(MmiErrorCode.HIGH_TEMPERATURE_INTERCEPT_TEST_OVERTIME);
                    break;
                case MSG_GET_RESULT:
                    mCount++;
                    MmiLog.info(TAG, "handleMessage, get result, mCount: ", mCount);
                    // Example: polls 1 through 180 query the status; on the 181st message no query
                    // is made and the overtime message follows 200 ms later.
                    if (mCount <= MAX_TEST_TIME) {
                        updateGetResultHint();
                        // Get test result
                        checkHighTemperInterceptResult();
                    } else {
                        mHandler.sendEmptyMessageDelayed(MSG_TEST_OVERTIME, EXEC_MSG_DELAY_TIME);
                    }
                    break;
                default:
                    MmiLog.error(TAG, "handleMessage, do not support this message");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MmiItemManager.clearTestResult(this);
        if (initParameters()) {
            MmiLog.info(TAG, "onCreate, init test parameter success");
        } else {
            MmiLog.error(TAG, "onCreate, init test parameter fail");
            // When initParameters fails it has already recorded FAIL_BY_SOFTWARE_ERROR, so this
            // call writes the same code again while stopTestItem returns at once.
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
        }
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();

        // True only after a success status; on that path the stop command goes out with code 0.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, HighTemperatureInterceptTest is finished.");
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Stopping first sends the stop command, so any software-error result from a failing stop
        // is overwritten by the key-press result written after it.
        stopTestItem();
        MmiItemManager.setTestResult(this,
                MmiErrorCode.HIGH_TEMPERATURE_INTERCEPT_FAIL_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        if (mIsTestStopped) {
            MmiLog.info(TAG, "stopTestItem, test has stopped, just return");
            return;
        }
        mIsTestStopped = true;

        // Queued messages are removed before the stop command so no later poll or timeout acts on
        // a stopped test.
        removeMessage();
        stopTestByState();
    }

    private boolean initParameters() {
        setContentView(R.layout.high_temper_intercept_test);
        mHighTemperInterceptView = findViewById(R.id.high_temper_intercept_test);
        if (mHighTemperInterceptView == null) {
            MmiLog.error(TAG, "initParameters, mHighTemperInterceptView is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        MmiLog.info(TAG, "initParameters");
        mHighTemperInterceptView.setText(getString(R.string.high_temperature_intercept_test));
        // Start is posted rather than run inline, so the native start command runs after onCreate
        // returns.
        mHandler.sendEmptyMessage(MSG_START_TEST);
        return true;
    }

    private void startHighTemperIntercept() {
        int execResult = MmiNativeManager.execHighTemperatureInterceptCmd(TEST_SCENE,
                TEST_PARAMETERS[START_INDEX]);
        MmiLog.info(TAG, "startHighTemperIntercept, execResult: ", execResult);
        if (execResult == EXEC_CMD_SUCCESS) {
            MmiLog.info(TAG, "startHighTemperIntercept, start test success");
            // The first status read comes 1000 ms after a successful start; any nonzero start
            // result fails the test.
            mHandler.sendEmptyMessageDelayed(MSG_GET_RESULT, GET_TEST_RESULT_DELAY_TIME);
        } else {
            MmiLog.error(TAG, "startHighTemperIntercept, start test fail");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
        }
    }

    private void stopHighTemperIntercept(int state) {
        int execResult = MmiNativeManager.execHighTemperatureInterceptCmd(TEST_SCENE,
                TEST_PARAMETERS[STOP_INDEX] + state);
        MmiLog.info(TAG, "stopHighTemperIntercept, state: ", state, ", execResult: ", execResult);
        // A failed stop records a software error; the nested stopTestItem returns at once because
        // mIsTestStopped is already set.
        if (execResult != EXEC_CMD_SUCCESS) {
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
        }
    }

    private void checkHighTemperInterceptResult() {
        mState = MmiNativeManager.execHighTemperatureInterceptCmd(TEST_SCENE,
                TEST_PARAMETERS[GET_STATUS_INDEX]);

        // Status 0 finishes; 1, 3 and 4 fail with their own codes; 2 and any unknown value poll
        // again after 1000 ms, still counting toward the 180-poll budget.
        switch (mState) {
            case STATE_TEST_SUCCESS:
                MmiItemManager.setTestFinished();
                if (mHighTemperInterceptView != null) {
                    mHighTemperInterceptView.setText(
                            getString(R.string.high_temperature_intercept_result_success));
                    MmiLog.info(TAG, "checkHighTemperInterceptResult, result is success");
                    // startNextTestItem stops the test with code 0 and closes the activity with
                    // RESULT_OK.
                    startNextTestItem();
                } else {
                    MmiLog.error(TAG, "checkHighTemperInterceptResult, mHighTemperInterceptView is null");
                    setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                }
                break;
            case STATE_TEST_FAIL:
                MmiLog.error(TAG, "checkHighTemperInterceptResult, result is fail");
                setProcessFailed(
                        MmiErrorCode.HIGH_TEMPERATURE_INTERCEPT_TEST_FAILED);
                break;
            case STATE_TESTING:
                MmiLog.info(TAG, "checkHighTemperInterceptResult, result is testing");
                mHandler.sendEmptyMessageDelayed(MSG_GET_RESULT, GET_TEST_RESULT_DELAY_TIME);
                break;
            case STATE_TEST_OVERTIME:
                MmiLog.error(TAG, "checkHighTemperInterceptResult, result is overtime");
                setProcessFailed(
                        MmiErrorCode.HIGH_TEMPERATURE_INTERCEPT_TEST_GET_RESULT_OVERTIME);
                break;
            case STATE_TEST_EXCEPTION:
                MmiLog.error(TAG, "checkHighTemperInterceptResult, result is exception");
                setProcessFailed(
                        MmiErrorCode.HIGH_TEMPERATURE_INTERCEPT_TEST_GET_RESULT_EXCEPTION);
                break;
            default:
                MmiLog.error(TAG, "checkHighTemperInterceptResult, do not support this state");
                mHandler.sendEmptyMessageDelayed(MSG_GET_RESULT, GET_TEST_RESULT_DELAY_TIME);
                break;
        }
    }

    private void updateGetResultHint() {
        MmiLog.info(TAG, "updateGetResultHint, check result count: ", mCount);
        if (mHighTemperInterceptView != null) {
            // Fills the testing string with the budget and the current count, for example 180 and
            // 5 on the fifth poll.
            mHighTemperInterceptView.setText(String.format(Locale.ENGLISH,
                    getString(R.string.high_temperature_intercept_testing),
                    MAX_TEST_TIME, mCount));
        } else {
            MmiLog.error(TAG, "updateGetResultHint, mHighTemperInterceptView is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
        }
    }

    private void setProcessFailed(int errorCode) {
        MmiLog.error(TAG, "setProcessFailed, errorCode: ", errorCode);
        // Stopping first cancels pending polls and sends the stop command before the failure text
        // and result are set.
        stopTestItem();
        if (mHighTemperInterceptView != null) {
            mHighTemperInterceptView.setText(getString(
                    R.string.high_temperature_intercept_result_fail)
                    + " errorCode : " + errorCode);
            MmiItemManager.setTestResult(this, errorCode);
        } else {
            MmiLog.error(TAG, "setProcessFailed, mHighTemperInterceptView is null");
            // Without the view, the given code is replaced by a software error code.
            MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
        }
    }

    private void removeMessage() {
        MmiLog.info(TAG, "removeMessages");
        mHandler.removeMessages(MSG_START_TEST);
        mHandler.removeMessages(MSG_TEST_OVERTIME);
        mHandler.removeMessages(MSG_GET_RESULT);
    }

    private void stopTestByState() {
        MmiLog.info(TAG, "stopTestByState, mState: ", mState,
                ", mIsTestOvertime: ", mIsTestOvertime);
        // Overtime uses code 2 regardless of mState, which may still hold STATE_TESTING from the
        // last poll.
        if (mIsTestOvertime) {
            stopHighTemperIntercept(OVERTIME_STOP_TEST);
            return;
        }
        // Example: a status of 1 stops with code 0, while a stop during polling with mState 2, or
        // before any poll with -1, sends code 1.
        switch (mState) {
            case STATE_TEST_SUCCESS:
            case STATE_TEST_FAIL:
                stopHighTemperIntercept(NORMAL_STOP_TEST);
                break;
            case STATE_TESTING:
            case STATE_TEST_OVERTIME:
            case STATE_TEST_EXCEPTION:
                stopHighTemperIntercept(EXCEPTION_STOP_TEST);
                break;
            default:
                stopHighTemperIntercept(EXCEPTION_STOP_TEST);
                break;
        }
    }
}
