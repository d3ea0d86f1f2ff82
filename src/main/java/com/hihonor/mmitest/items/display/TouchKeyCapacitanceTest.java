/*
 * Runs a touch key capacitance check in native code on a worker thread while a timer counts
 * seconds on screen. When entered from the previous test, initTestParameter shows the layout,
 * starts the one-second MSG_TIME_UPDATE loop and starts mThread, whose blocking native call posts
 * its result to mHandler as MSG_SET_TEST_RESULT. Otherwise showTestResult only reports the error
 * code already stored for this item. setTestResult maps 0 to a pass, 1 to a failure with native
 * error text, and anything else, including the -1 sent on an uncaught thread exception, to a
 * software error. mIsTestStopped, set by stopTestItem, makes late results be dropped.
 */
package com.hihonor.mmitest.items.display;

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
 * TouchKeyCapacitanceTest: check capacitance of touch key
 */
public class TouchKeyCapacitanceTest extends BaseActivity {
    private static final String TAG = "TouchKeyCapacitanceTest";

    /**
     * Message that redraws the elapsed-seconds text and reschedules itself.
     */
    private static final int MSG_TIME_UPDATE = 0;

    /**
     * Message carrying the native result in arg1 from the worker thread to the main thread.
     */
    private static final int MSG_SET_TEST_RESULT = 1;

    /**
     * Native result value meaning the capacitance check passed.
     */
    private static final int TOUCH_KEY_CAPACITANCE_TEST_PASS = 0;

    /**
     * Native result value meaning the capacitance check failed; every other value counts as a
     * software error.
     */
    private static final int TOUCH_KEY_CAPACITANCE_TEST_FAIL = 1;

    /**
     * Delay between timer ticks in milliseconds, so the counter advances once per second.
     */
    private static final long UPDATE_TEST_TIME_INTERVAL = 1000L;

    private TextView mWarningText = null;

    private TextView mTimeText = null;

    /**
     * Post-incremented on each tick, so the text shows 0, 1, 2 and so on.
     */
    private int mLoadTime = 0;

    /**
     * Checked on the main thread and by mThread after the native call returns, so a stop during
     * the call keeps the result from being posted.
     */
    private boolean mIsTestStopped = false;

    /**
     * Created during activity construction, so its messages run on the main thread, where the
     * views may be updated.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }
            MmiLog.info(TAG, "handleMessage, msg.what: ", msg.what);
            switch (msg.what) {
                case MSG_TIME_UPDATE:
                    // A missing view ends the timer loop, because the message is not rescheduled.
                    if (mWarningText == null || mTimeText == null) {
                        MmiLog.error(TAG, "handleMessage, mWarningText or mTimeText is null");
                        return;
                    }
                    // reset the display information of time
                    mTimeText.setText(String.format(Locale.ENGLISH,
                            getString(R.string.capacitance_test_time), mLoadTime++));
                    // Keeps the loop alive until stopTestItem removes pending MSG_TIME_UPDATE
                    // messages.
                    mHandler.sendEmptyMessageDelayed(MSG_TIME_UPDATE, UPDATE_TEST_TIME_INTERVAL);
                    break;
                case MSG_SET_TEST_RESULT:
                    // Catches a result queued by the thread just before the item was stopped.
                    if (mIsTestStopped) {
                        MmiLog.warn(TAG, "handleMessage ignore result, the test item has been stopped");
                        break;
                    }
                    setTestResult(msg.arg1);
                    break;
                default:
                    MmiLog.error(TAG, "handleMessage fail, do not support this message");
                    break;
            }
        }
    };

    /**
     * Single worker thread, started only from initTestParameter.
     */
    private Thread mThread = new Thread("MMITouchKeyThread") {
        @Override
        public void run() {
            // Blocks this worker thread until the native check returns, keeping the wait off the
            // main thread.
            int result = MmiNativeManager.getTouchkeyCapacitanceTestResult();
            MmiLog.info(TAG, "run, result is ", result);
            if (mIsTestStopped) {
                MmiLog.info(TAG, "run, item has been stopped");
                return;
            }
            // arg1 carries the native result; arg2 is unused.
            Message.obtain(mHandler, MSG_SET_TEST_RESULT, result, 0).sendToTarget();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only an entry from the previous test starts a new check; otherwise the stored result is
        // shown.
        if (MmiItemManager.isFromPreviousTest()) {
            if (initTestParameter()) {
                MmiLog.info(TAG, "init test parameter ok");
            } else {
                MmiLog.error(TAG, "init test parameter fail");
            }
        } else {
            showTestResult();
        }
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        stopTestItem();
        MmiItemManager.setTestResult(
                this, MmiErrorCode.TOUCH_KEY_CAPACITANCE_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, TouchKeyCapacitanceTest is finished.");
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    private boolean initTestParameter() {
        MmiLog.info(TAG, "initTestParameter");
        MmiItemManager.clearTestResult(this);
        setContentView(R.layout.capacitance_test);
        mWarningText = findViewById(R.id.warning_for_capacitance);
        mTimeText = findViewById(R.id.capacitance_time);
        if (mWarningText == null || mTimeText == null) {
            MmiLog.error(TAG, "initTestParameter: mWarningText or mTimeText is null");
            // A missing view fails the item immediately, before the timer or the thread start.
            MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        mWarningText.setText(getString(R.string.touchkey_capacitance_warning));
        if (mHandler == null) {
            MmiLog.error(TAG, "mHandler is null");
            MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        mHandler.sendEmptyMessage(MSG_TIME_UPDATE);
        // Resetting after queuing the first tick is still in time, because the handler runs that
        // tick later on this same thread.
        mLoadTime = 0;
        mIsTestStopped = false;
        // -1 matches neither pass nor fail, so an exception in the native call is recorded as a
        // software error.
        mThread.setUncaughtExceptionHandler((thread, exception) -> {
            MmiLog.error(TAG, "uncaughtException, touch key capacitance thread gets exception");
            Message.obtain(mHandler, MSG_SET_TEST_RESULT, -1, 0).sendToTarget();
        });
        mThread.start();
        return true;
    }

    private void showTestResult() {
        MmiLog.info(TAG, "showTestResult");
        // Looks up the stored error code by this item's title string; 0 means it passed.
        int errorCode = MmiItemManager.getErrorCode(getString(
                R.string.touchkey_capacitance_test));
        if (errorCode != 0) {
            MmiLog.error(TAG, "showTestResult: touch key capacitance test fail, errorCode is " + errorCode);
            MmiItemManager.setTestResult(this, errorCode);
        } else {
            setContentView(R.layout.test_pass);
            MmiItemManager.setTestFinished();
        }
    }

    private void setTestResult(int result) {
        // Ignores a second result once a pass has already finished the item.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.error(TAG, "setTestResult: test has finished, just return");
            return;
        }
        MmiLog.info(TAG, "setTestResult, result: ", result);
        switch (result) {
            case TOUCH_KEY_CAPACITANCE_TEST_PASS:
                MmiItemManager.setTestFinished();
                startNextTestItem();
                break;
            case TOUCH_KEY_CAPACITANCE_TEST_FAIL:
                // Native error detail is looked up by the activity title and stored with the
                // failure code.
                String errInfo = MmiNativeManager.getTestErrorInfo((String) getTitle());
                MmiItemManager.setTestResult(this,
                        MmiErrorCode.TOUCH_KEY_CAPACITANCE_TEST_FAIL, errInfo);
                stopTestItem();
                break;
            default:
                MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                stopTestItem();
                break;
        }
    }

    @Override
    protected void stopTestItem() {
        // The base stop runs on every call; only the timer cleanup below is guarded by
        // mIsTestStopped.
        super.stopTestItem();
        if (mIsTestStopped) {
            MmiLog.warn(TAG, "stopTestItem ignore, item has been stopped");
            return;
        }
        mIsTestStopped = true;
        // Only the timer message is removed; a result already posted by the thread is dropped by
        // the handler.
        mHandler.removeMessages(MSG_TIME_UPDATE);
    }
}
