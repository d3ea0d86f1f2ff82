/*
 * Runs a thermometer self-test through the native layer and reports the outcome to the test
 * manager. When MmiItemManager.isFromPreviousTest() returns true, the test screen is built;
 * otherwise the stored outcome for this item is shown. The start button posts MSG_START_CHECKING
 * to mUiHandler, which starts the self-test and schedules two messages: a once-per-second
 * MSG_UPDATE_TIME that redraws a seconds counter, and a single MSG_GET_RESULT after the delay
 * reported by the native layer. Reading the result either marks the item finished and closes the
 * activity, or records a failure. stopTestItem cancels all pending messages, which is what ends
 * the counter loop.
 */
package com.hihonor.mmitest.items.sensor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Locale;

/**
 * Thermometer test
 */
public class ThermometerTest extends BaseActivity {
    private static final String TAG = "ThermometerTest";
    private static final int CMD_START = 1;
    private static final int SUCCESS = 0;
    private static final int MSG_START_CHECKING = 0;
    private static final int MSG_GET_RESULT = 1;
    private static final int MSG_UPDATE_TIME = 2;
    /**
     * Sensor id passed to every native self-test call; start, delay and result queries must use
     * the same id to refer to one test run.
     */
    private static final int THERMOMETER_ID = 0x10026;
    private static final int STATE_START = 0;
    /**
     * Equal to STATE_START; the state argument of updateHintInfo is only written to the log.
     */
    private static final int STATE_UPDATE_TIME = 0;
    private static final long UPDATE_UI_HINT_INFO_DELAY_TIME = 1000;
    private TextView mTextView = null;
    private Button mStartButton = null;
    /**
     * Seconds shown in the hint text; it is shown and then incremented, so the texts read 0, 1, 2
     * and so on.
     */
    private int mTimeCount = 0;
    /**
     * Once true it is never reset; it blocks further hint updates and makes stopTestItem's cleanup
     * run only once.
     */
    private boolean mIsTestStopped = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // True builds the interactive test; false only displays the result of an earlier run.
        boolean testResult = MmiItemManager.isFromPreviousTest();
        if (testResult) {
            if (initParameters()) {
                MmiLog.info(TAG, "onCreate, initParameters ok");
            } else {
                setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, "");
                MmiLog.error(TAG, "onCreate, initParameters fail");
            }
        } else {
            showCheckingResult();
        }
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Pressing the power key fails the item with its own error code and stops any pending
        // messages.
        setProcessFailed(MmiErrorCode.THERMOMETER_TEST_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        boolean isTestFinished = MmiItemManager.isTestFinished();
        // Only a finished item closes with RESULT_OK; otherwise the activity stays open and a
        // toast is shown.
        if (isTestFinished) {
            MmiLog.info(TAG, "startNextTestItem, ThermometerTest is finished.");
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        if (mIsTestStopped) {
            MmiLog.warn(TAG, "stopTestItem, test item has been stopped, just return");
            return;
        }
        mIsTestStopped = true;
        // MSG_UPDATE_TIME requeues itself on each tick, so without these removals the counter
        // would keep running after a pass or failure.
        mUiHandler.removeMessages(MSG_START_CHECKING);
        mUiHandler.removeMessages(MSG_GET_RESULT);
        mUiHandler.removeMessages(MSG_UPDATE_TIME);
    }

    ///// private method /////
    private boolean initParameters() {
        MmiLog.debug(TAG, "initParameters");
        // Clears any earlier result so a failed previous run cannot be reported for this one.
        MmiItemManager.clearTestResult(this);
        setContentView(R.layout.thermometer_test);
        mTextView = findViewById(R.id.thermometer_hint_text);
        if (mTextView == null) {
            MmiLog.error(TAG, "initParameters fail, mHintTextView is null");
            return false;
        }
        mStartButton = findViewById(R.id.thermometer_start_button);
        if (mStartButton == null) {
            MmiLog.error(TAG, "initParameters abort, fail to init mTextView mStartButton");
            return false;
        }
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button stops a second tap from starting another self-test and
                // doubling the scheduled messages.
                mStartButton.setEnabled(false);
                mUiHandler.sendEmptyMessage(MSG_START_CHECKING);
            }
        });
        return true;
    }

    private void setProcessFailed(int errorCode, String errorInfo) {
        MmiLog.error(TAG, "setProcessFailed, errorCode: ", errorCode, ", errorInfo: ", errorInfo);
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode, errorInfo);
    }

    private void updateHintInfo(int state) {
        if (mIsTestStopped) {
            return;
        }
        if (mTextView == null) {
            MmiLog.error(TAG, "updateHintInfo abort, mTextView is null");
            return;
        }
        // Locale.ENGLISH keeps the digits ASCII whatever the device language is.
        mTextView.setText(String.format(Locale.ENGLISH, getString(R.string.thermometer_wait), mTimeCount));
        mTimeCount++;
        MmiLog.debug(TAG, "updateHintInfo, state: ", state, ", mTimeCount: ", mTimeCount);
    }

    private void startCheckingProcess() {
        int result = MmiNativeManager.startSensorSelfTest(THERMOMETER_ID, CMD_START);
        // The delay is requested after the start call and is used as milliseconds; with 3000, the
        // result is read about three seconds later, after the counter has shown 0, 1 and 2.
        int delayTime = MmiNativeManager.getSensorSelfTestDelayTime(THERMOMETER_ID);
        MmiLog.info(TAG, "startCheckingProcess, result: ", result, ", delayTime: ", delayTime);
        if (result == SUCCESS) {
            updateHintInfo(STATE_START);
            mUiHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, UPDATE_UI_HINT_INFO_DELAY_TIME);
            mUiHandler.sendEmptyMessageDelayed(MSG_GET_RESULT, delayTime);
        } else {
            MmiLog.error(TAG, "startCheckingProcess fail, resultResponseCode: ", result);
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, "");
        }
    }

    private void getCheckingProcessResult() {
        // The result is read only once, with no retry.
        int result = MmiNativeManager.getSensorSelfTestResult(THERMOMETER_ID);
        // 1.report the result to the log
        if (result == SUCCESS) {
            MmiLog.info(TAG, "getCheckingProcessResult, thermometer checking success: ", result);
            // 2.set test_plan result
            MmiItemManager.setTestFinished();
            // 3.move on to the next test item
            startNextTestItem();
        } else {
            MmiLog.error(TAG, "getCheckingProcessResult fail, result: ", result);
            // For example, a result of -1 gives "ErrorInfo: result=-1".
            String errorInfo = "ErrorInfo: result=" + result;
            setProcessFailed(MmiErrorCode.THERMOMETER_TEST_RESULT_FAILED, errorInfo);
        }
    }

    private void showCheckingResult() {
        MmiLog.info(TAG, "showCheckingResult");
        // The stored error code is looked up by the item's localized title string.
        int errorCode = MmiItemManager.getErrorCode(getString(R.string.thermometer_test_title));
        if (errorCode != SUCCESS) {
            MmiLog.error(TAG, "showCheckingResult, the last thermometer test fail, error code: ", errorCode);
            MmiItemManager.setTestResult(this, errorCode);
        } else {
            MmiItemManager.setTestFinished();
            setContentView(R.layout.test_pass);
        }
    }

    ///// class init /////
    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int messageId = 0;
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage, UI handleMessage, msg is null");
                return;
            } else {
                messageId = msg.what;
                MmiLog.info(TAG, "handleMessage, UI handleMessage, message id: ", messageId);
            }

            switch (messageId) {
                case MSG_START_CHECKING: {
                    startCheckingProcess();
                    break;
                }
                case MSG_GET_RESULT: {
                    getCheckingProcessResult();
                    break;
                }
                case MSG_UPDATE_TIME: {
                    updateHintInfo(STATE_UPDATE_TIME);
                    // The tick reschedules itself and stops only when stopTestItem removes it.
                    mUiHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, UPDATE_UI_HINT_INFO_DELAY_TIME);
                    break;
                }
                default: {
                    MmiLog.error(TAG, "handleMessage, UI handleMessage, invalid message id");
                    break;
                }
            }
        }
    };
}
