/*
 * An activity that runs the touch-panel capacitance check through a native call on a worker
 * thread. Meanwhile a main-thread handler shows elapsed seconds, and the handler later applies the
 * result the worker posts back. When not entered from the previous test, it instead shows the
 * stored result for this item. The volatile mIsTestStopped flag is shared by the worker, the
 * handler and stopTestItem, so that results arriving after a stop are dropped. After a fail or
 * invalid result, going back reruns the check instead of leaving.
 */
package com.hihonor.mmitest.items.display;

import android.app.Activity;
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
 * capacitance test for Touch Panel
 *
 */
public class CapacitanceTest extends BaseActivity {
    private static final String TAG = "CapacitanceTest";

    /**
     * Result codes from MmiNativeManager.getCapacitanceTestResult. Any other value, including the
     * -1 posted when the worker throws, goes to setProcessResult's default branch.
     */
    private static final int CAPACITANCE_TEST_PASS = 0;

    private static final int CAPACITANCE_TEST_FAIL = 1;

    private static final int CAPACITANCE_METHOD_NOT_SUPPORT = 2;

    private static final int MSG_TIME_UPDATE = 0;

    private static final int MSG_SET_TEST_RESULT = 1;

    private static final long UPDATE_TIME_COUNT_DELAY_TIME = 1000L;

    /**
     * Seconds shown on screen. Reset to zero each time initParameters starts a run.
     */
    private int mLoadTime = 0;

    /**
     * Set only by a fail or invalid result and cleared by stopTestItem. goBackTestItem reads it to
     * decide whether to rerun or leave.
     */
    private boolean mIsReCheckNeeded = false;

    /**
     * Volatile because the worker thread reads it to decide whether to post its result.
     */
    private volatile boolean mIsTestStopped = false;

    private TextView mTextView = null;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }
            MmiLog.info(TAG, "handleMessage, id: ",  msg.what);
            switch (msg.what) {
                case MSG_TIME_UPDATE:
                    if (mTextView == null) {
                        MmiLog.error(TAG, "handleMessage, mTextView is null");
                        return;
                    }
                    // Post-increment shows the current count and then advances it, so the display
                    // reads 0, 1, 2 and so on, one step per second, until stopTestItem removes the
                    // message.
                    mTextView.setText(String.format(Locale.ENGLISH,
                        getString(R.string.capacitance_test_time), mLoadTime++));
                    mHandler.sendEmptyMessageDelayed(MSG_TIME_UPDATE,
                        UPDATE_TIME_COUNT_DELAY_TIME);
                    break;
                case MSG_SET_TEST_RESULT:
                    // A result posted before a stop, but handled after it, is discarded here.
                    if (mIsTestStopped) {
                        MmiLog.warn(TAG, "handleMessage ignore result, the test item has been stopped");
                        break;
                    }
                    setProcessResult(msg.arg1);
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
        if (MmiItemManager.isFromPreviousTest()) {
            if (initParameters()) {
                MmiLog.info(TAG, "onCreate, initParameters ok");
            } else {
                MmiLog.error(TAG, "onCreate, initParameters fail");
            }
        } else {
            // Not entered from the previous test: no measurement runs, and the item reflects the
            // error code already stored for it.
            showProcessResult();
        }
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // The power key ends the run and records a dedicated failure code with its message.
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.CAPACITANCE_POWER_KEY_IS_PRESSED,
            getString(R.string.press_power_key_failed));
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // Repeated calls return here after super.stopTestItem has already run. The handler
        // messages were cleared by the first call.
        if (mIsTestStopped) {
            MmiLog.warn(TAG, "stopTestItem, item has been stopped");
            return;
        }

        mIsTestStopped = true;
        mIsReCheckNeeded = false;
        mHandler.removeMessages(MSG_TIME_UPDATE);
        mHandler.removeMessages(MSG_SET_TEST_RESULT);
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // Reached from the PASS branch after setTestFinished, so a passing run closes the activity
        // with RESULT_OK. Otherwise a toast reports that the item is not finished.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, CapacitanceTest is finished.");
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    @Override
    protected void goBackTestItem() {
        MmiLog.info(TAG, "goBackTestItem, mIsReCheckNeeded: ", mIsReCheckNeeded);
        boolean isReCheckNeeded = mIsReCheckNeeded; // stopTestItem clears it
        stopTestItem();
        if (isReCheckNeeded) {
            recheckCapacitance();
        } else {
            super.goBackTestItem();
        }
    }

    private boolean initParameters() {
        MmiLog.info(TAG, "initParameters");
        // Clears any previous result first, so the setTestFinished check in setProcessResult does
        // not block this run's outcome.
        MmiItemManager.clearTestResult(this);
        setContentView(R.layout.capacitance_test);
        mTextView = findViewById(R.id.capacitance_time);
        if (mTextView == null) {
            MmiLog.error(TAG, "initParameters, mTextView is null");
            MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        // Queued before the counters are reset. The handler runs it later on this same main
        // thread, after the resets, so the first value displayed is 0.
        mHandler.sendEmptyMessage(MSG_TIME_UPDATE);
        mLoadTime = 0;
        mIsReCheckNeeded = false;
        mIsTestStopped = false;
        Thread resultGettingThread = new Thread("MMICapacitanceThread") {
            public void run() {
                // A blocking native call kept off the main thread. The stop flag is checked only
                // after it returns.
                int result = MmiNativeManager.getCapacitanceTestResult();
                MmiLog.info(TAG, "resultGettingThread run, result: ", result);
                if (mIsTestStopped) {
                    MmiLog.warn(TAG, "resultGettingThread run ignore, the test item has been stopped");
                    return;
                }
                // arg1 carries the native result code into setProcessResult.
                Message.obtain(mHandler, MSG_SET_TEST_RESULT, result, 0).sendToTarget();
            }
        };
        // An exception in the native call is logged and posted as an invalid result.
        resultGettingThread.setUncaughtExceptionHandler((thread, exception) -> {
            MmiLog.error(TAG, "uncaughtException, capacitance test thread gets exception");
            // -1 matches no defined result code, so it is handled as an invalid result that
            // permits a recheck.
            Message.obtain(mHandler, MSG_SET_TEST_RESULT, -1, 0).sendToTarget();
        });
        resultGettingThread.start();
        return true;
    }

    private void showProcessResult() {
        MmiLog.info(TAG, "showProcessResult");
        // A nonzero stored error code is reported again as this item's failure. Zero shows the
        // pass layout and marks the item finished.
        int errorCode = MmiItemManager.getErrorCode(
            this.getString(R.string.capacitance_test));
        if (errorCode != 0) {
            MmiLog.error(TAG, "showProcessResult, capacitance test fail, errorCode: ", errorCode);
            MmiItemManager.setTestResult(this, errorCode);
        } else {
            setContentView(R.layout.test_pass);
            MmiItemManager.setTestFinished();
        }
    }

    private void setProcessResult(int result) {
        // Ignores results once the item is finished, so a late or duplicate result cannot
        // overwrite a pass.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.warn(TAG, "setProcessResult, test has finished, just return");
            return;
        }
        switch (result) {
            case CAPACITANCE_TEST_PASS:
                MmiLog.info(TAG, "setProcessResult, capacitance test pass");
                MmiItemManager.setTestFinished();
                startNextTestItem();
                break;
            case CAPACITANCE_TEST_FAIL:
                MmiLog.info(TAG, "setProcessResult, capacitance test fail");
                mIsReCheckNeeded = true;
                // Error detail is fetched from the native layer and stored together with the fail
                // code.
                String errInfo = MmiNativeManager.getTestErrorInfo(getString(R.string.capacitance_test));
                MmiLog.error(TAG,
                    "setProcessResult, TP capacitance check failed, error info: ", errInfo);
                MmiItemManager.setTestResult(this, MmiErrorCode.CAPACITANCE_TEST_FAIL, errInfo);
                break;
            case CAPACITANCE_METHOD_NOT_SUPPORT:
                MmiLog.error(TAG, "setProcessResult, capacitance method not support");
                // Unsupported hardware records a software error, and mIsReCheckNeeded stays false,
                // so going back leaves the item without rerunning.
                MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                break;
            default:
                MmiLog.error(TAG, "setProcessResult, invalid result");
                mIsReCheckNeeded = true;
                MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                break;
        }
    }

    private void recheckCapacitance() {
        // initParameters sets mIsTestStopped back to false and starts a new worker, so the new
        // run's result is accepted again.
        stopTestItem();
        if (initParameters()) {
            MmiLog.info(TAG, "recheckCapacitance, initParameters ok");
        } else {
            MmiLog.error(TAG, "recheckCapacitance, initParameters fail");
        }
    }
}
