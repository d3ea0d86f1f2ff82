/*
 * Runs an infrared self-learning test screen. It dims the window, initializes the IR device, and
 * lets one button start or stop a background learn-then-transmit loop. In each round the worker
 * starts learning, polls every 500 ms until a code is captured, reads the frequency and code,
 * stops learning, transmits, then waits 1 s before the next round. Two volatile flags are shared
 * between the UI thread and the worker, and mIsReadyToStopLearning is only read or changed under
 * the activity's monitor. Back or Home stops the test and asks for confirmation; confirming
 * finishes with result 2, and onDestroy stops the test and calls deviceExit.
 */
package com.hihonor.mmitest.items;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hihonor.android.irself.IrSelfLearningManager;
import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

public class InfraredAssistActivity extends BaseActivity {
    private static final String TAG = "InfraredAssistActivity";

    // handler message ids
    private static final int MSG_UPDATE_UI_IR_SENDING = 0;
    private static final int MSG_UPDATE_UI_IR_LEARNING = 1;
    private static final int MSG_UPDATE_HAND_PRESS = 2;
    private static final int MSG_SET_TEST_FAIL = 3;

    /**
     * After each click the button stays disabled for 1500 ms, so rapid taps cannot toggle start
     * and stop back to back.
     */
    private static final long UPDATE_BUTTON_STATE_DELAY_TIME = 1500;
    /**
     * Pause after each transmit before the worker begins the next learning round.
     */
    private static final long RETRY_TRANSMIT_DELAY_TIME = 1000;
    /**
     * Serves both as the poll interval for getLearningStatus and as the time the sending icon
     * shows before learning is stopped.
     */
    private static final long IR_LEARN_STATE_ACTION_INTERVAL = 500;
    /**
     * Window brightness on the 0 to 1 scale, applied only to this activity's window in
     * initTestParameter.
     */
    private static final float SCREEN_BRIGHTNESS_LEVEL = 0.039F;

    /**
     * Cleared by stopInfraredTest or by an IR exception in the worker, and checked by both worker
     * loops. It is volatile so the worker sees a write made on the UI thread.
     */
    private volatile boolean mIsLearningStarted = false; // flag of stopping IR activities
    /**
     * True from a successful startLearning until a successful stopLearning. It lets the UI thread
     * and the worker each see whether a session still needs stopping.
     */
    private volatile boolean mIsReadyToStopLearning = false;
    private ImageView mImageTestStatus = null;
    private TextView mViewTestStatus = null;
    private Button mButton = null;
    private AlertDialog mAlertDialog = null;
    private IrSelfLearningManager mIrSelfLearningManager = null;

    /**
     * Created with the no-argument constructor during activity construction, so it runs on the
     * main thread. The worker posts icon changes here because views may not be touched from its
     * thread. For MSG_SET_TEST_FAIL, arg1 carries the error code.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }

            MmiLog.info(TAG, "handleMessage, message id: ", msg.what);

            switch (msg.what) {
                case MSG_UPDATE_UI_IR_SENDING:
                    mImageTestStatus.setBackgroundResource(R.drawable.infrared_sending);
                    break;
                case MSG_UPDATE_UI_IR_LEARNING:
                    mImageTestStatus.setBackgroundResource(R.drawable.infrared_learning);
                    break;
                case MSG_UPDATE_HAND_PRESS:
                    mButton.setEnabled(true);
                    break;
                case MSG_SET_TEST_FAIL:
                    setTestFailed(msg.arg1);
                    break;
                default:
                    MmiLog.error(TAG, "handleMessage fail, do not support this message");
                    break;
            }
        }
    };

    /**
     * The button's current text decides the action. A click whose text matches neither string
     * returns before the button is disabled.
     */
    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mButton == null) {
                MmiLog.error(TAG, "onClick fail, mButton is null");
                return;
            }

            MmiLog.info(TAG, "onClick");

            CharSequence text = mButton.getText();
            if (text == null) {
                MmiLog.error(TAG, "onClick fail, button text is null");
                return;
            }

            String buttonExtra = text.toString();
            // Compared with the same string resources that startInfraredTest and stopInfraredTest
            // write, so those texts must stay in step with this check.
            if (buttonExtra.equals(getString(R.string.start_infrared_test))) {
                startInfraredTest();
            } else if (buttonExtra.equals(getString(R.string.stop_infrared_test))) {
                stopInfraredTest();
            } else {
                MmiLog.error(TAG, "onClick fail, invalid text");
                return;
            }

            // stopInfraredTest removes any pending MSG_UPDATE_HAND_PRESS, but this send comes
            // after it, so the button is still re-enabled after a stop click.
            mButton.setEnabled(false);
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_HAND_PRESS, UPDATE_BUTTON_STATE_DELAY_TIME);
        }
    };

    /**
     * Consumes every key down so the default Back handling never runs; the actions happen on key
     * up instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        MmiLog.info(TAG, "onKeyDown, keyCode: ", keyCode);

        // Repeats are ignored, so holding a key shows the dialog only once.
        if (msg == null || msg.getRepeatCount() > 0) {
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
                // If the dialog could not be built, Back and Home do nothing and the test keeps
                // running.
                if (mAlertDialog == null) {
                    MmiLog.error(TAG, "onKeyUp fail, mAlertDialog is null");
                    break;
                }

                // The button is enabled here because stopInfraredTest removed the pending
                // re-enable message.
                stopInfraredTest();
                mButton.setEnabled(true);
                mAlertDialog.setMessage(getString(R.string.msg_exit_infrared_test));
                MmiCommonUtil.showDialog(mAlertDialog, true);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the log differs; each failure inside initTestParameter has already recorded a
        // result through setTestFailed.
        if (initTestParameter()) {
            MmiLog.info(TAG, "onCreate, init test parameter ok");
        } else {
            MmiLog.error(TAG, "onCreate, init test parameter fail");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The learning session is stopped before deviceExit releases the device.
        stopInfraredTest();

        // Local copy, so the null check and the calls below use the same reference.
        IrSelfLearningManager irSelfLearningManager = mIrSelfLearningManager;
        if (irSelfLearningManager == null) {
            MmiLog.info(TAG, "onDestroy, mIrSelfLearningManager is null");
            return;
        }

        try {
            if (irSelfLearningManager.deviceExit()) {
                MmiLog.info(TAG, "onDestroy, deviceExit success");
            } else {
                MmiLog.error(TAG, "onDestroy, deviceExit fail");
                // A false return or an exception records an error result for the item. Either way
                // the activity still finishes being destroyed.
                MmiItemManager.setTestResult(this, MmiErrorCode.INFRARED_TEST_EXIT_DEVICE_FAIL);
            }
        } catch (UnsupportedOperationException e) {
            MmiLog.error(TAG, "onDestroy, deviceExit error");
            MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
        }
    }

    /**
     * Disables the base class's navigation, so the screen can only be left through the exit
     * dialog.
     */
    @Override
    protected void goBackTestItem() {
        MmiLog.warn(TAG, "goBackTestItem, not allowed, do nothing");
    }

    private boolean initTestParameter() {
        MmiLog.info(TAG, "initTestParameter");

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = SCREEN_BRIGHTNESS_LEVEL;
        window.setAttributes(lp);

        // The layout must provide all three views. If one is missing, the test is failed with a
        // software error and the method returns false before the listener is attached.
        setContentView(R.layout.infrared_activity);

        mImageTestStatus = findViewById(R.id.image_test_status);
        if (mImageTestStatus == null) {
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            MmiLog.error(TAG, "initTestParameter fail, mImageTestStatus is null");
            return false;
        }

        mViewTestStatus = findViewById(R.id.view_test_status);
        if (mViewTestStatus == null) {
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            MmiLog.error(TAG, "initTestParameter fail, mViewTestStatus is null");
            return false;
        }

        mButton = findViewById(R.id.button_start_test);
        if (mButton == null) {
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            MmiLog.error(TAG, "initTestParameter fail, mButton is null");
            return false;
        }

        mButton.setOnClickListener(mListener);

        // Its boolean result is not checked here; failures are reported inside it through
        // setTestFailed.
        initIrLearningManager();

        // initDialog yields an optional dialog, and orElse(null) turns an empty one into null,
        // which onKeyUp checks. The confirm button sets result code 2 and finishes.
        mAlertDialog = MmiCommonUtil.initDialog(this, getString(R.string.msg_exit_infrared_test),
            getString(R.string.alert_dialog_confirm),
            (DialogInterface dialog, int which) -> {
                setResult(2);
                finish();
            }).orElse(null);
        if (mAlertDialog != null) {
            // The cancel button only logs. The test stays stopped because onKeyUp stopped it
            // before showing the dialog.
            mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.alert_dialog_cancel),
                (DialogInterface dialog, int which) -> {
                    MmiLog.info(TAG, "onClick, cancel");
                });
        }

        return true;
    }

    private boolean initIrLearningManager() {
        MmiLog.info(TAG, "initIrLearningManager");

        // getDefault can return null, in which case the test fails with a software error.
        mIrSelfLearningManager = IrSelfLearningManager.getDefault();
        if (mIrSelfLearningManager == null) {
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            MmiLog.error(TAG, "initIrLearningManager, get default IrSelfLearningManager error");
            return false;
        }

        try {
            // A false return and an exception map to different error codes: device init failure
            // versus software error.
            if (!mIrSelfLearningManager.deviceInit()) {
                MmiLog.error(TAG, "initIrLearningManager, deviceInit fail");
                setTestFailed(MmiErrorCode.INFRARED_TEST_DEVICE_INIT_FAIL);
                return false;
            }
        } catch (UnsupportedOperationException e) {
            MmiLog.error(TAG, "initIrLearningManager, deviceInit exception");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        return true;
    }

    private void startInfraredTest() {
        MmiLog.info(TAG, "startInfraredTest");

        // The UI switches to the running state before the checks. Any failure below goes through
        // setTestFailed, whose stopInfraredTest call resets the text to start.
        mButton.setText(getString(R.string.stop_infrared_test));
        mImageTestStatus.setBackgroundResource(R.drawable.infrared_learning);
        mViewTestStatus.setText(R.string.infrared_start_learning);

        if (mIrSelfLearningManager == null) {
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            MmiLog.error(TAG, "startInfraredTest, mIrSelfLearningManager is null");
            return;
        }

        try {
            if (!mIrSelfLearningManager.hasIrSelfLearning()) {
                setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                MmiLog.error(TAG, "startInfraredTest, no self learning feature");
                return;
            }
        } catch (UnsupportedOperationException e) {
            MmiLog.error(TAG, "startInfraredTest, get self learning feature exception");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }

        // A new task is created on each start. AsyncTask.execute runs tasks one after another on
        // its serial executor, so a new task waits while an older one is still finishing.
        new InfraredVerifyAssistantTask().execute();
    }

    private void stopInfraredTest() {
        MmiLog.info(TAG, "stopInfraredTest");

        if (mButton != null) {
            mButton.setText(getString(R.string.start_infrared_test));
        }
        if (mImageTestStatus != null) {
            mImageTestStatus.setBackgroundResource(R.drawable.icon_infrared);
        }
        if (mViewTestStatus != null) {
            mViewTestStatus.setText(R.string.infrared_stop_learning);
        }
        // The worker exits its loops the next time it checks this flag. A sleep or manager call
        // already in progress completes first.
        mIsLearningStarted = false;
        // Pending messages are removed so a queued icon update cannot replace the stopped icon
        // after this point.
        mHandler.removeMessages(MSG_UPDATE_UI_IR_SENDING);
        mHandler.removeMessages(MSG_UPDATE_UI_IR_LEARNING);
        mHandler.removeMessages(MSG_UPDATE_HAND_PRESS);
        mHandler.removeMessages(MSG_SET_TEST_FAIL);

        // Uses the same lock as the worker. The flag was cleared before the lock is taken, so the
        // worker cannot start a new session afterward, and a session it already started shows up
        // as mIsReadyToStopLearning.
        synchronized (this) {
            if (mIsReadyToStopLearning) {
                try {
                    if (mIrSelfLearningManager.stopLearning()) {
                        mIsReadyToStopLearning = false;
                        MmiLog.info(TAG, "stopInfraredTest, stopLearning success");
                    } else {
                        MmiLog.error(TAG, "stopInfraredTest, stopLearning fail");
                        // If stopLearning fails, an error result is recorded and the flag stays
                        // true, so a later stop attempts it again.
                        MmiItemManager.setTestResult(this, MmiErrorCode.INFRARED_TEST_STOP_LEARNING_FAIL);
                    }
                } catch (UnsupportedOperationException e) {
                    MmiLog.error(TAG, "stopInfraredTest, stopLearning exception");
                }
            }
        }
    }

    /**
     * The loop and UI are stopped first, then the error code is stored as the item's result.
     */
    private void setTestFailed(int errorCode) {
        MmiLog.error(TAG, "setTestFailed, errorCode: ", errorCode);

        stopInfraredTest();
        MmiItemManager.setTestResult(this, errorCode);
    }

    /**
     * doInBackground returns 0 on every path, and the task defines no onPostExecute.
     */
    private class InfraredVerifyAssistantTask extends AsyncTask<Void, Void, Integer> {
        protected Integer doInBackground(Void... params) {
            // Only this null check uses the local copy; the loop below reads the field directly.
            IrSelfLearningManager irSelfLearningManager = mIrSelfLearningManager;
            if (irSelfLearningManager == null) {
                MmiLog.error(TAG, "mIrSelfLearningManager is null");
                return 0;
            }

            MmiLog.info(TAG, "doInBackground, InfraredVerifyAssistantTask start");

            mIsLearningStarted = true;

            while (mIsLearningStarted) {
                // 发送消息，显示接收图标
                mHandler.sendEmptyMessage(MSG_UPDATE_UI_IR_LEARNING);

                boolean canLearn;
                try {
                    synchronized (InfraredAssistActivity.this) {
                        // The flag is tested inside the lock, so no session starts once
                        // stopInfraredTest has cleared the flag and taken the lock.
                        canLearn = mIsLearningStarted && mIrSelfLearningManager.startLearning();
                        if (canLearn) {
                            mIsReadyToStopLearning = true;
                        }
                    }
                } catch (UnsupportedOperationException e) {
                    MmiLog.error(TAG, "doInBackground, start learning exception");
                    return 0;
                }

                // A refused startLearning makes the next round begin at once, with no pause.
                if (!canLearn) {
                    continue;
                }

                // 尝试循环发送
                tryToTransmitAgain();
                // Pause between rounds so learning does not restart immediately after a transmit.
                MmiCommonUtil.sleep(RETRY_TRANSMIT_DELAY_TIME);
            }

            return 0;
        }

        /**
         * Polls the learning status every 500 ms until a code is captured or the test stops. It
         * then stops learning and transmits the captured frequency and code. The transmit result
         * is only logged and does not fail the test.
         */
        private void tryToTransmitAgain() {
            boolean isContinueToTry = true;

            while (isContinueToTry && mIsLearningStarted) {
                MmiCommonUtil.sleep(IR_LEARN_STATE_ACTION_INTERVAL);

                try {
                    // A true status means a code has been captured; false keeps polling every 500
                    // ms.
                    if (mIrSelfLearningManager.getLearningStatus()) {
                        int frequency = mIrSelfLearningManager.readIRFrequency();
                        int[] irCode = mIrSelfLearningManager.readIRCode();

                        mHandler.sendEmptyMessage(MSG_UPDATE_UI_IR_SENDING);
                        // Keeps the sending icon visible for 500 ms before learning is stopped.
                        MmiCommonUtil.sleep(IR_LEARN_STATE_ACTION_INTERVAL);

                        synchronized (InfraredAssistActivity.this) {
                            // stopInfraredTest may already have ended the session on the UI
                            // thread, so stopLearning is called only if the flag is still set.
                            if (!mIsReadyToStopLearning) {
                                MmiLog.info(TAG, "tryToTransmitAgain, learning already stopped");
                            } else if (mIrSelfLearningManager.stopLearning()) {
                                mIsReadyToStopLearning = false;
                                MmiLog.info(TAG, "tryToTransmitAgain, stopLearning success");
                            } else {
                                MmiLog.error(TAG, "tryToTransmitAgain, stopLearning fail");
                            }
                        }

                        // transmit runs whether learning was stopped here, was already stopped, or
                        // failed to stop.
                        boolean isTransmitSuccess = mIrSelfLearningManager.transmit(
                            frequency,
                            irCode);
                        MmiLog.info(TAG, "tryToTransmitAgain, isTransmitSuccess: ",
                            isTransmitSuccess);

                        // Ends polling for this round; the outer loop then pauses and starts
                        // learning again.
                        isContinueToTry = false;
                    }
                } catch (UnsupportedOperationException e) {
                    // Clearing the shared flag ends both loops, so the task returns. The UI is not
                    // reset on this path.
                    mIsLearningStarted = false;
                    MmiLog.error(TAG, "tryToTransmitAgain, IR operation exception");
                }
            }
        }
    }

}
