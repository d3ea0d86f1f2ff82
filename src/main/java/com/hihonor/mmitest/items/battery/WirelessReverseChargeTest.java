/*
 * Tests reverse wireless charging without the charger base class. On creation it shows its layout,
 * writes the start value to the wireless_tx_test power state and, after 1 s, starts polling that
 * state once per second. Each poll first shows the count and then reads the state. STATE_SUCCESS
 * marks the test finished and advances, STATE_FAILED fails, and any other value retries until the
 * count passes MAX_TRY_COUNT, which fails as overtime. Every stop path writes the stop value back
 * to the same power state, and failures record the raw text that was read.
 */
package com.hihonor.mmitest.items.battery;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Locale;

public class WirelessReverseChargeTest extends BaseActivity {
    private static final long CHECK_CHARGER_RESULT_DELAY_TIME = 1000L;

    private static final String ERROR_INFO_PREFIX = "result = ";

    private static final int MAX_TRY_COUNT = 10;

    private static final int MSG_CHECK_CHARGE_TEST_RESULT = 0;

    private static final int STATE_FAILED = 161;

    private static final int STATE_SUCCESS = 160;

    private static final String TAG = "WirelessReverseChargeTest";

    private static final String WIRELESS_REVERSE_START = "1";

    private static final String WIRELESS_REVERSE_STOP = "0";

    private static final String WIRELESS_REVERSE_TEST = "wireless_tx_test";

    private TextView mTextView = null;

    /**
     * Number of non-final polls so far; the hint shows it as a counter.
     */
    private int mTestCount = 0;

    private boolean mIsTestStopped = false;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MmiLog.info(TAG, "handleMessage, message id: ", msg.what);
            switch (msg.what) {
                case MSG_CHECK_CHARGE_TEST_RESULT:
                    updateHintText();
                    checkChargeTestResult();
                    break;
                default:
                    MmiLog.error(TAG, "Illegal message id");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MmiItemManager.clearTestResult(this);
        if (initTestParameter()) {
            MmiLog.info(TAG, "initTestParameter is ok");
        } else {
            MmiLog.error(TAG, "initTestParameter is failed");
        }
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        if (mIsTestStopped) {
            MmiLog.warn(TAG, "Test item has been stopped");
            return;
        }
        // The flag ensures the native stop value is written only once.
        mIsTestStopped = true;
        mTestCount = 0;
        mHandler.removeMessages(MSG_CHECK_CHARGE_TEST_RESULT);
        // Writing the stop value turns the reverse test off on every exit path: pass, failure,
        // overtime and power key.
        MmiNativeManager.setPowerState(WIRELESS_REVERSE_TEST, WIRELESS_REVERSE_STOP);
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.WIRELESS_REVERSE_CHARGE_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // After a pass, setTestFinished has run just before this call, so the test stops and the
        // activity closes; otherwise a toast is shown.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, WirelessReverseChargeTest is finished.");
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    private boolean initTestParameter() {
        MmiLog.info(TAG, "initTestParameter");
        setContentView(R.layout.wireless_reverse_charge_test);
        // A missing hint view fails with a software error, and the start value is never written.
        if ((mTextView = findViewById(R.id.wireless_reverse_test_hint)) == null) {
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }
        startChargeTest();
        return true;
    }

    private void startChargeTest() {
        MmiLog.info(TAG, "startChargeTest");
        MmiNativeManager.setPowerState(WIRELESS_REVERSE_TEST, WIRELESS_REVERSE_START);
        // The first read happens 1 s after the start value is written.
        mHandler.sendEmptyMessageDelayed(MSG_CHECK_CHARGE_TEST_RESULT, CHECK_CHARGER_RESULT_DELAY_TIME);
    }

    private void updateHintText() {
        MmiLog.info(TAG, "updateHintText, time count: ", mTestCount);
        // The hint shows the count before this poll's increment: 0 on the first poll and 10 on the
        // last.
        mTextView.setText(String.format(Locale.ENGLISH, getString(R.string.test_time_count), mTestCount));
    }

    private void checkChargeTestResult() {
        String srcResult = MmiNativeManager.getPowerState(WIRELESS_REVERSE_TEST);
        // A null or empty read fails at once as a software error, with no retry.
        if (TextUtils.isEmpty(srcResult)) {
            MmiLog.error(TAG, "checkChargeTestResult failed for NULL result");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, srcResult);
            return;
        }
        MmiLog.info(TAG, "checkChargeTestResult, result: ", srcResult);
        // Whitespace is trimmed, and text that does not parse becomes -1, which falls into the
        // retry branch.
        int result = MmiCommonUtil.parseInt(srcResult.trim(), -1);
        switch (result) {
            case STATE_SUCCESS:
                MmiLog.info(TAG, "Wireless reverse charge test success");
                MmiItemManager.setTestFinished();
                startNextTestItem();
                break;
            case STATE_FAILED:
                MmiLog.error(TAG, "Wireless reverse charge test failed");
                setTestFailed(MmiErrorCode.WIRELESS_REVERSE_CHARGE_TEST_FAILED, srcResult);
                break;
            default:
                mTestCount++;
                // Trace: poll 1 raises the count to 1 and reschedules, poll 10 raises it to 10 and
                // is still allowed, and poll 11 raises it to 11 and fails, so there are 11 polls
                // over about 11 seconds.
                if (mTestCount <= MAX_TRY_COUNT) {
                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_CHARGE_TEST_RESULT, CHECK_CHARGER_RESULT_DELAY_TIME);
                    break;
                }
                MmiLog.error(TAG, "Wireless reverse charge test overtime");
                setTestFailed(MmiErrorCode.WIRELESS_REVERSE_CHARGE_TEST_OVERTIME, srcResult);
                break;
        }
    }

    private void setTestFailed(int errorCode, String errorInfo) {
        MmiLog.error(TAG, "setTestFailed, errorCode: ", errorCode, " errorInfo: ", errorInfo);
        // Stopping first writes the native stop value before the result is recorded.
        stopTestItem();
        // The error text is the error_info string followed by "result = " and the raw value; a
        // null value, as from the layout failure, is appended as the text null.
        StringBuilder errorInfoBuilder = new StringBuilder(getString(R.string.error_info)).append(ERROR_INFO_PREFIX)
                .append(errorInfo);
        MmiItemManager.setTestResult(this, errorCode, errorInfoBuilder.toString());
    }
}
