/*
 * Runs a factory check of the infrared hardware, using one of two backends chosen once from
 * MmiPropertyManager.isIrdaLearningSupported(). onCreate builds the view and sets up either
 * IrSelfLearningManager or ConsumerIrManager, and the start button launches a single worker
 * thread. On the learning backend the worker transmits a fixed pattern, starts learning and polls
 * the learning status, passing on the first true status. On the plain backend it only transmits
 * three times and then marks the item finished. The worker posts every view change and failure to
 * mHandler on the main thread, stops early when the volatile mIsTestStopped is set, and shares the
 * instance lock with stopInfraredLearning so starting and stopping learning cannot interleave.
 */
package com.hihonor.mmitest.items.connectivity;

import android.app.Activity;
import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hihonor.android.irself.IrSelfLearningManager;
import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Locale;

/**
 * This class is used for verifying Infrared function.
 *
 */
public class InfraredTest extends BaseActivity {
    private static final String TAG = "InfraredTest";

    /**
     * Fixed pattern sent unchanged, at INFRARED_FREQUENCY, by both transmit paths on every
     * attempt.
     */
    private static final int[] INFRARED_CODES = {
        9000, 4500, 580, 564, 580, 564, 580, 1692, 580, 564, 580, 564, 580, 564, 580, 564, 580, 564,
        580, 1692, 580, 1692, 580, 564, 580, 1692, 580, 1692, 580, 1692, 580, 1692, 580, 1692, 580,
        564, 580, 564, 580, 564, 580, 1692, 580, 564, 580, 564, 580, 564, 580, 564, 580, 1692, 580,
        1692, 580, 1692, 580, 564, 580, 1692, 580, 1692, 580, 1692, 580, 1692, 580, 39344, 9000,
        2252, 580, 96176, 9000, 2252, 580, 96176, 9000, 2252, 580, 96176, 9000, 2252, 580, 96176,
        9000, 2252, 580, 96176, 9000, 2252, 580, 96176
    };

    /**
     * Bounds the attempt loop in both worker paths; oneWayTransmit sends exactly this many times
     * unless the test is stopped.
     */
    private static final int TRANSMIT_MAX_TIMES = 3; // max transmit times, if transmit fail.

    private static final int INFRARED_FREQUENCY = 38000; // infrared frequency.

    /**
     * With the 500 ms interval, polling gives up after about 6 × 500 = 3000 ms of sleeping.
     */
    private static final int GET_LEARNING_STATUS_MAX_TIMES = 6; // max get learning status times.

    /**
     * Used as the pause between transmit and startLearning, before each status poll, and between
     * one-way transmissions.
     */
    private static final long IR_LEARN_STATE_ACTION_INTERVAL = 500; // retry interval for get learning status and transmit.

    private static final long STOP_IR_LEARN_DELAY_TIME = 1000; // delay time after stop IrLearn.

    private static final int MSG_UPDATE_UI_IR_SENDING = 0; // message to update UI: IR is sending.

    private static final int MSG_UPDATE_UI_IR_LEARNING = 1; // message to update UI: IR is learning.

    private static final int MSG_SET_TEST_FAIL = 2; // message to set test fail.

    private static final int MSG_UPDATE_UI_IR_COMPLETED = 3; // Message to update UI: IR is completed.

    private Button mButton = null; // button.

    private ImageView mImageTestStatus = null; // image for test status.

    private TextView mTextTestStatus = null; // text for test status.

    private IrSelfLearningManager mIrSelfLearningManager = null; // high-level class for IR self learning.

    private ConsumerIrManager mConsumerIrManager = null; // low-level class for infrared.

    private InfraredDataProcessThread mThread = null; // infrared process thread.

    /**
     * Starts true, so stopInfraredLearning tries stopLearning even when learning never started. It
     * is set true after each successful startLearning and false only after a successful stop,
     * always under the instance lock.
     */
    private volatile boolean mIsReadyToStopLearning = true; // mark: ready to stop learning.

    /**
     * Written on the UI thread by stopTestItem and read by the worker loop, hence volatile.
     */
    private volatile boolean mIsTestStopped = false; // mark: is this test stopped.

    /**
     * Read once at construction; it selects both the init path and the worker path.
     */
    private boolean mIsSupportIrdaLearn = MmiPropertyManager.isIrdaLearningSupported(); // mark: is support irda learning.

    /**
     * Created during construction on the main thread, so handleMessage runs there and is the only
     * place the worker's updates touch the views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }
            MmiLog.info(TAG, "handleMessage, message id: ", msg.what);
            switch (msg.what) {
                case MSG_UPDATE_UI_IR_SENDING:
                    // arg1 is the 1-based attempt number, so the second attempt shows 2 in the
                    // formatted text.
                    mTextTestStatus.setText(String.format(
                        Locale.ENGLISH, InfraredTest.this.getString(R.string.infrared_start_sending), msg.arg1));
                    mImageTestStatus.setBackgroundResource(R.drawable.infrared_sending);
                    break;
                case MSG_UPDATE_UI_IR_LEARNING:
                    mImageTestStatus.setBackgroundResource(R.drawable.infrared_learning);
                    mTextTestStatus.setText(R.string.infrared_start_learning);
                    break;
                case MSG_SET_TEST_FAIL:
                    // arg1 carries the MmiErrorCode value chosen by the worker.
                    InfraredTest.this.setTestFailed(msg.arg1);
                    break;
                case MSG_UPDATE_UI_IR_COMPLETED:
                    mTextTestStatus.setText(R.string.infrared_completed);
                    break;
                default:
                    MmiLog.error(TAG, "do not support this message");
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the old result first, because an init failure records its own result through
        // setTestFailed.
        MmiItemManager.clearTestResult(this);
        if (initTestParameter()) {
            MmiLog.info(TAG, "init test parameter success");
        } else {
            MmiLog.error(TAG, "init test parameter fail");
        }
    }

    /**
     * Runs only once; later calls return early. It drops UI messages already queued so they cannot
     * update or fail a stopped test, then stops any learning session.
     */
    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        if (mIsTestStopped) {
            MmiLog.warn(TAG, "The item has been stopped");
            return;
        }
        mIsTestStopped = true;
        mHandler.removeMessages(MSG_UPDATE_UI_IR_SENDING);
        mHandler.removeMessages(MSG_UPDATE_UI_IR_LEARNING);
        mHandler.removeMessages(MSG_SET_TEST_FAIL);
        mHandler.removeMessages(MSG_UPDATE_UI_IR_COMPLETED);
        stopInfraredLearning();
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Stops the test before recording the power-key error code and message as the result.
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.INFRARED_TEST_POWER_KEY_IS_PRESSED,
            this.getString(R.string.press_power_key_failed));
    }

    /**
     * Reached from the base class and also from the worker thread after a successful learn. It
     * finishes with RESULT_OK only when MmiItemManager reports the item finished; otherwise it
     * shows a toast.
     */
    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, InfraredTest is finished.");
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the learning backend sets this manager, so the consumer IR path always returns
        // here.
        if (mIrSelfLearningManager == null) {
            MmiLog.warn(TAG, "onDestroy abort, mIrSelfLearningManager is null");
            return;
        }

        try {
            // Pairs with deviceInit in initIrSelfLearningManager; a false result or an
            // UnsupportedOperationException records a software error.
            boolean isExitSuccess = mIrSelfLearningManager.deviceExit();
            if (isExitSuccess) {
                MmiLog.info(TAG, "onDestroy, exit IR device success");
            } else {
                MmiLog.error(TAG, "onDestroy, exit IR device fail");
                MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            }
        } catch (UnsupportedOperationException ex) {
            MmiLog.error(TAG, "onDestroy, exit IR device exception");
            MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
        }
    }

    // Initialize test parameter.
    private boolean initTestParameter() {
        MmiLog.info(TAG, "initTestParameter");
        setContentView(R.layout.infrared_test);
        mImageTestStatus = findViewById(R.id.image_test_status);
        if (mImageTestStatus == null) {
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            MmiLog.error(TAG, "initTestParameter fail, mImageTestStatus is null");
            return false;
        }
        mTextTestStatus = findViewById(R.id.text_test_status);
        if (mTextTestStatus == null) {
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            MmiLog.error(TAG, "initTestParameter fail, mTextTestStatus is null");
            return false;
        }
        mButton = findViewById(R.id.button_start_test);
        if (mButton == null) {
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            MmiLog.error(TAG, "initTestParameter fail, mButton is null");
            return false;
        }
        // Disabling the button on the first tap keeps one tap from starting a second run;
        // startInfraredTest also guards on mThread.
        mButton.setOnClickListener(view -> {
            mButton.setEnabled(false);
            startInfraredTest();
        });
        // Only one of the two managers is ever set, matching the worker path that run() later
        // takes.
        return mIsSupportIrdaLearn ? initIrSelfLearningManager() : initConsumerIrManager();
    }

    // Initialize IrSelfLearningManager.
    private boolean initIrSelfLearningManager() {
        MmiLog.info(TAG, "initIrSelfLearningManager");
        mIrSelfLearningManager = IrSelfLearningManager.getDefault();
        if (mIrSelfLearningManager == null) {
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            MmiLog.error(TAG, "initIrSelfLearningManager fail, mIrSelfLearningManager is null");
            return false;
        }

        try {
            boolean isInitSuccess = mIrSelfLearningManager.deviceInit();
            if (!isInitSuccess) {
                MmiLog.error(TAG, "initIrSelfLearningManager fail, device init fail");
                setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                return false;
            }

            boolean hasIrSelfLearning = mIrSelfLearningManager.hasIrSelfLearning();
            if (!hasIrSelfLearning) {
                MmiLog.error(TAG, "initIrSelfLearningManager fail, IR has not self learning function");
                setTestFailed(MmiErrorCode.INFRARED_TEST_NOT_HAVE_SELF_LEARNING);
                return false;
            }
        } catch (UnsupportedOperationException ex) {
            MmiLog.error(TAG, "initIrSelfLearningManager fail");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        return true;
    }

    // Initialize ConsumerIrManager.
    private boolean initConsumerIrManager() {
        MmiLog.info(TAG, "initConsumerIrManager");
        mConsumerIrManager = (ConsumerIrManager) getSystemService(Context.CONSUMER_IR_SERVICE);
        if (mConsumerIrManager == null) {
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            MmiLog.error(TAG, "initConsumerIrManager fail, mConsumerIrManager is null");
            return false;
        }
        if (!mConsumerIrManager.hasIrEmitter()) {
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            MmiLog.error(TAG, "initConsumerIrManager fail, no IR Emitter");
            return false;
        }
        return true;
    }

    // Start infrared test.
    private void startInfraredTest() {
        MmiLog.info(TAG, "startInfraredTest");
        if (mThread == null) {
            mThread = new InfraredDataProcessThread("MMIInfraredThread");
            mThread.start();
        }
    }

    /**
     * Runs off the UI thread because both paths sleep between hardware calls.
     */
    private class InfraredDataProcessThread extends Thread {
        InfraredDataProcessThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            if (mIsSupportIrdaLearn) {
                twoWayTransmit();
            } else {
                oneWayTransmit();
            }
        }

        // for devices which support irda learn.
        private void twoWayTransmit() {
            int dataTransmitTimes = 0;
            while (dataTransmitTimes < TRANSMIT_MAX_TIMES && !mIsTestStopped) {
                dataTransmitTimes += 1; // accumulates data transmit times.
                Message.obtain(mHandler, MSG_UPDATE_UI_IR_SENDING, dataTransmitTimes, 0).sendToTarget();

                try {
                    boolean isTransmitSuccess = mIrSelfLearningManager.transmit(INFRARED_FREQUENCY, INFRARED_CODES);
                    if (isTransmitSuccess) {
                        MmiLog.info(TAG, "twoWayTransmit, transmit ok");
                    } else {
                        // continue skips the sleeps, so the next attempt begins at once.
                        continue;
                    }

                    // sleep for waiting state ready, then start learning right now.
                    MmiCommonUtil.sleep(IR_LEARN_STATE_ACTION_INTERVAL);
                    boolean isStartLearnSuccess;
                    // stopTestItem sets mIsTestStopped before entering the synchronized
                    // stopInfraredLearning. Either this block sees the flag and returns without
                    // starting, or it starts learning first and the stop then ends that session.
                    synchronized (InfraredTest.this) {
                        if (mIsTestStopped) {
                            return;
                        }
                        isStartLearnSuccess = mIrSelfLearningManager.startLearning();
                        if (isStartLearnSuccess) {
                            mIsReadyToStopLearning = true;
                        }
                    }
                    if (isStartLearnSuccess) {
                        MmiLog.info(TAG, "twoWayTransmit, start learning ok, transmit times: ", dataTransmitTimes);
                    } else {
                        continue;
                    }

                    mHandler.sendEmptyMessage(MSG_UPDATE_UI_IR_LEARNING);
                    // Blocks for up to six polls of 500 ms each.
                    boolean isIrLearnSuccessfully = isIrLearnedSuccessfully();
                    if (isIrLearnSuccessfully) {
                        MmiLog.info(TAG, "twoWayTransmit, infrared test success");
                        // The item must be marked finished first, since startNextTestItem finishes
                        // the activity only when isTestFinished is true.
                        MmiItemManager.setTestFinished();
                        startNextTestItem();
                        return; // now infrared test is finished, return.
                    }
                    // Stops the failed session directly rather than through stopInfraredLearning,
                    // so mIsReadyToStopLearning stays true. The result is only logged.
                    boolean isStopLearningStatus = mIrSelfLearningManager.stopLearning();
                    MmiLog.info(TAG, "twoWayTransmit, stop learning status: ", isStopLearningStatus);
                    MmiCommonUtil.sleep(STOP_IR_LEARN_DELAY_TIME); // delay after stop IrLearn.
                } catch (UnsupportedOperationException ex) {
                    MmiLog.error(TAG, "twoWayTransmit, transmit data, IR operation exception");
                    Message.obtain(mHandler,
                    MSG_SET_TEST_FAIL, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, 0).sendToTarget();
                    return;
                }
            }
            // set test failed for infrared transmit times over time.
            if (!mIsTestStopped) {
                MmiLog.error(TAG, "twoWayTransmit, infrared test over time");
                Message.obtain(mHandler, MSG_SET_TEST_FAIL, MmiErrorCode.INFRARED_TEST_TIMES_IS_OVER, 0).sendToTarget();
            }
        }

        // for devices which do not support irda learn.
        private void oneWayTransmit() {
            int dataTransmitTimes = 0;
            while (dataTransmitTimes < TRANSMIT_MAX_TIMES && !mIsTestStopped) {
                dataTransmitTimes += 1; // accumulates data transmit times.
                Message.obtain(mHandler, MSG_UPDATE_UI_IR_SENDING, dataTransmitTimes, 0).sendToTarget();
                mConsumerIrManager.transmit(INFRARED_FREQUENCY, INFRARED_CODES);
                MmiLog.info(TAG, "oneWayTransmit, transmit ok ", dataTransmitTimes);
                MmiCommonUtil.sleep(IR_LEARN_STATE_ACTION_INTERVAL);
            }
            if (!mIsTestStopped) {
                MmiLog.info(TAG, "oneWayTransmit, transmit times: ", TRANSMIT_MAX_TIMES);
                mHandler.sendEmptyMessage(MSG_UPDATE_UI_IR_COMPLETED);
                MmiItemManager.setTestFinished();
            }
        }
    }

    // Stop infrared learning.
    private synchronized void stopInfraredLearning() {
        if (!mIsReadyToStopLearning) {
            MmiLog.warn(TAG, "stopInfraredLearning, infraredTest has been stop");
            return;
        }
        if (mIrSelfLearningManager == null) {
            MmiLog.warn(TAG, "stopInfraredLearning abort, IrSelfLearningManager is null");
            return;
        }

        try {
            boolean stopLearningStatus = mIrSelfLearningManager.stopLearning();
            if (stopLearningStatus) {
                mIsReadyToStopLearning = false;
                MmiLog.info(TAG, "stopInfraredLearning success");
            } else {
                MmiItemManager.setTestResult(this, MmiErrorCode.INFRARED_TEST_STOP_LEARNING_FAIL);
                MmiLog.error(TAG, "stopInfraredLearning fail");
            }
        } catch (UnsupportedOperationException ex) {
            MmiLog.error(TAG, "stopInfraredLearning fail, stop learning exception");
        }
    }

    // Check infrared codes is learned successfully.
    private boolean isIrLearnedSuccessfully() {
        if (mIrSelfLearningManager == null) {
            MmiLog.error(TAG, "isIrLearnedSuccessfully false, mIrSelfLearningManager is null");
            return false;
        }

        boolean existError = false; // mark: whether exist error.
        boolean irLearningStatus = false; // mark: is learning infrared codes.
        int learningStatusTimes = 0;
        while (learningStatusTimes < GET_LEARNING_STATUS_MAX_TIMES) {
            learningStatusTimes += 1; // accumulates learning status times.
            MmiCommonUtil.sleep(IR_LEARN_STATE_ACTION_INTERVAL);

            try {
                irLearningStatus = mIrSelfLearningManager.getLearningStatus();
                if (irLearningStatus) {
                    MmiLog.info(TAG, "isIrLearnedSuccessfully true, get learning status success");
                    break;
                }
            } catch (UnsupportedOperationException ex) {
                existError = true;
                MmiLog.info(TAG, "isIrLearnedSuccessfully false, get learning status exception");
                break;
            }
        }

        if (existError) {
            return false;
        } else if (!irLearningStatus) {
            MmiLog.error(TAG, "isIrLearnedSuccessfully false, ",
                "the learning status is not got in ", GET_LEARNING_STATUS_MAX_TIMES, " times");
            return false;
        }
        return true;
    }

    // Set test failed.
    private void setTestFailed(int errorCode) {
        MmiLog.error(TAG, "setTestFailed, errorCode: ", errorCode);
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode);
    }
}
