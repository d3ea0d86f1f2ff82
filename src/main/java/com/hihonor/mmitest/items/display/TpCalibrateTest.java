/*
 * Runs a touch-panel capacitance calibration step and reports pass or fail through MmiItemManager.
 * When the activity is entered from the previous test, onCreate sets up the layout and posts two
 * messages to mHandler: a delayed start message and a 30-second overtime message. The start
 * message spawns CalibrateThread, which makes the blocking native call and posts its integer
 * result back. The handler then ends the item on success, retries on failure, or fails the item
 * when the overtime message fires. Otherwise onCreate only shows the result already recorded for
 * this item, and mIsTestStopped lets both threads drop results that arrive after stopTestItem.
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

public class TpCalibrateTest extends BaseActivity
{
    private static final String TAG = "TpCalibrateTest";

    /**
     * Milliseconds each calibration attempt may take before the overtime message fails the item;
     * the timer is armed again for every retry.
     */
    private static final long CALIBRATION_OVERTIME = 30000;
    // start calibration delay time
    private static final long START_CALIBRATION_DELAY_TIME = 500;
    // 0 means tp calibration success
    private static final int CALIBRATE_SUCCESS = 0;
    // message: tp not support calibration method
    private static final int TP_CALIBRATE_METHOD_NOT_SUPPORT = 2;
    /**
     * Number of retries after the first failure. The item fails once mCalibrateFailCount exceeds
     * it, so with 2 the third failed result (count 3) is final and at most three attempts run.
     */
    private static final int ALLOWED_CALIBRATE_COUNT = 2;

    private static final int TP_CALIBRATE_START_MSG = 0;
    private static final int TP_CALIBRATE_CHECK_RESULT_MSG = 1;
    private static final int TP_CALIBRATE_OVERTIME_MSG = 3;

    private int mCalibrateFailCount = 0;

    private TextView mTextViewHintMsg = null;
    /**
     * Volatile because CalibrateThread reads it off the main thread; once true it stays true, so
     * stopTestItem's local cleanup runs only once.
     */
    private volatile boolean mIsTestStopped = false;

    /**
     * Created without an explicit Looper, so it dispatches on the looper of the thread that
     * constructs the activity; result handling, UI updates and retries all run there rather than
     * on CalibrateThread.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (msg == null)
            {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }

            switch (msg.what)
            {
                case TP_CALIBRATE_START_MSG:
                    // A new thread per attempt keeps the blocking native call off the handler's
                    // thread.
                    Thread calibrateThread = new CalibrateThread("MMITpCalibrateThread");
                    calibrateThread.start();
                    break;

                case TP_CALIBRATE_CHECK_RESULT_MSG:
                    // Guards against a result message that was already being handled or sent when
                    // stopTestItem cleared the queue.
                    if (mIsTestStopped)
                    {
                        MmiLog.warn(TAG, "handleMessage, item has been stopped");
                        break;
                    }
                    int calibrateResult = msg.arg1;
                    MmiLog.info(TAG, "handleMessage, TP calibrate test result: ", calibrateResult);
                    // remove Calibration overtime check msg timely
                    mHandler.removeMessages(TP_CALIBRATE_OVERTIME_MSG);
                    // Any value other than CALIBRATE_SUCCESS (0) counts as one failed attempt.
                    if (calibrateResult == CALIBRATE_SUCCESS)
                    {
                        // tp calibration success
                        MmiItemManager.setTestFinished();
                        mTextViewHintMsg.setText(R.string.tp_calibrate_success);
                        // stopTestItem clears the pending messages before the activity finishes
                        // with RESULT_OK.
                        stopTestItem();
                        setResult(RESULT_OK);
                        finish();
                    }
                    else
                    {
                        // tp calibration fail
                        mCalibrateFailCount++;
                        MmiLog.info(TAG, "handleMessage, mCalibrateFailCount: ", mCalibrateFailCount);
                        if (mCalibrateFailCount > ALLOWED_CALIBRATE_COUNT)
                        {
                            // tp calibration fail
                            MmiLog.error(TAG, "TP Calibrate test failed!!");
                            setTestFailed(MmiErrorCode.TP_CALIBRATE_FAIL);
                        }
                        else
                        {
                            // try calibration again
                            mHandler.sendEmptyMessage(TP_CALIBRATE_START_MSG);
                            // set Calibration overtime check
                            mHandler.sendEmptyMessageDelayed(TP_CALIBRATE_OVERTIME_MSG,
                                    CALIBRATION_OVERTIME);
                        }
                    }
                    break;

                // Message code 2 cancels the overtime check and fails the item with a software
                // error code.
                case TP_CALIBRATE_METHOD_NOT_SUPPORT:
                    mHandler.removeMessages(TP_CALIBRATE_OVERTIME_MSG);
                    MmiLog.error(TAG, "TP Calibrate test fail for overtime");
                    setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                    break;

                case TP_CALIBRATE_OVERTIME_MSG:
                    MmiLog.error(TAG, "TP Calibrate test fail for overtime");
                    setTestFailed(MmiErrorCode.TP_CALIBRATE_TEST_OVERTIME);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A fresh calibration runs only when arriving from the previous test; otherwise the stored
        // outcome is shown and no calibration starts.
        if (MmiItemManager.isFromPreviousTest())
        {
            if (initTestParameter())
            {
                MmiLog.info(TAG, "init test parameter ok");
            }
            else
            {
                MmiLog.error(TAG, "init test parameter fail");
            }
        }
        else
        {
            showResult();
        }
    }

    @Override
    protected void stopTestItem()
    {
        // super.stopTestItem runs on every call, even when the local cleanup below is skipped as
        // already done.
        super.stopTestItem();
        if (mIsTestStopped)
        {
            MmiLog.warn(TAG, "stopTestItem ignore, item has been stopped");
            return;
        }
        mIsTestStopped = true;

        mHandler.removeMessages(TP_CALIBRATE_START_MSG);
        mHandler.removeMessages(TP_CALIBRATE_CHECK_RESULT_MSG);
        mHandler.removeMessages(TP_CALIBRATE_OVERTIME_MSG);
    }

    @Override
    protected void pressPowerKeyDown()
    {
        super.pressPowerKeyDown();
        stopTestItem();
        // Stopping first sets mIsTestStopped, so a late calibration result is dropped instead of
        // being processed after the power-key failure recorded here.
        MmiItemManager.setTestResult(this, MmiErrorCode.TP_CALIBRATE_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem()
    {
        super.startNextTestItem();
        // Leaving is allowed only after a successful calibration has set the finished flag;
        // otherwise the user is told the item is incomplete.
        if (MmiItemManager.isTestFinished())
        {
            MmiLog.info(TAG, "startNextTestItem, TpCalibrateTest is finished.");
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        }
        else
        {
            showUncompletedToast();
        }
    }

    private boolean initTestParameter()
    {
        MmiLog.info(TAG, "initTestParameter");

        MmiItemManager.clearTestResult(this);

        setContentView(R.layout.tpcalibratetest);
        mTextViewHintMsg = findViewById(R.id.hint_text);
        if (mTextViewHintMsg == null)
        {
            MmiLog.error(TAG, "initTestParameter fail, mTextViewHintMsg is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        // Resetting the counter gives each run the full retry allowance; the first attempt starts
        // 500 ms later, while the overtime timer starts counting now.
        mCalibrateFailCount = 0;
        mHandler.sendEmptyMessageDelayed(TP_CALIBRATE_START_MSG, START_CALIBRATION_DELAY_TIME);
        // set Calibration overtime check
        mHandler.sendEmptyMessageDelayed(TP_CALIBRATE_OVERTIME_MSG, CALIBRATION_OVERTIME);
        return true;
    }

    private void setTestFailed(int errorCode)
    {
        MmiLog.error(TAG, "setTestFailed, errorCode: ", errorCode);
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode);
    }

    private void showResult()
    {
        MmiLog.info(TAG, "showResult");
        // An error code of 0 means the recorded run passed, so the item is marked finished and the
        // pass layout is shown.
        int errorCode = MmiItemManager.getErrorCode(getString(R.string.tp_calibrate_test));
        if (errorCode != 0)
        {
            MmiLog.error(TAG, "showResult, TP calibrate fail, errorCode: ", errorCode);
            MmiItemManager.setTestResult(this, errorCode);
        }
        else
        {
            MmiItemManager.setTestFinished();
            setContentView(R.layout.test_pass);
        }
    }

    private class CalibrateThread extends Thread
    {
        CalibrateThread(String threadName)
        {
            super(threadName);
        }

        public void run()
        {
            int calibrateResult = MmiNativeManager.getCapacitanceCalibrateResult();
            MmiLog.info(TAG, "run, TP calibrate test result: ", calibrateResult);
            // Checked after the native call returns, because the item may have stopped or finished
            // while the call blocked; such results are discarded.
            if (mIsTestStopped || MmiItemManager.isTestFinished())
            {
                MmiLog.warn(TAG, "run, item has been stopped");
                return;
            }

            // arg1 carries the native result to the handler; arg2 is unused.
            Message.obtain(mHandler, TP_CALIBRATE_CHECK_RESULT_MSG, calibrateResult, 0)
                   .sendToTarget();
        }
    }
}
