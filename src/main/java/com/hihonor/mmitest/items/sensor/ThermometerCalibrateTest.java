/*
 * Runs a factory test that walks a thermometer sensor through a list of calibration points read
 * from a native config string. A start trigger calls tryToStart, which posts a start message to a
 * background HandlerThread. The trigger is either a volume-down press or a scene callback, chosen
 * by a system property. That thread sends the native calibrate command, waits the configured
 * interval, reads the result and posts the outcome to the UI handler. The UI handler runs a
 * once-per-second waiting hint, advances the config cursor on each success and finishes the test
 * after the last point; mIsCalibrating and mIsTestStopped gate new starts.
 */
package com.hihonor.mmitest.items.sensor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.controller.MmiStartActionManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.model.interfaces.MmiSceneListener;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Arrays;
import java.util.Locale;

/**
 * The thermometer calibrate test activity class.
 *
 *   <ul>This class do the following things during test.
 *   <li>Read the calibrate points and calibrate parameters from the native thermometer calibrate config</li>
 *   <li>Trigger a thermometer calibration at the specific moment</li>
 *   <li>Check the result of the thermometer calibration</li></ul>
 */
public class ThermometerCalibrateTest extends BaseActivity implements MmiSceneListener {
    private static final String TAG = "ThermometerCalibrateTest";

    // Key for start type to config test activity start mode, such as normal start mode, special action start mode.
    private static final String KEY_THERMOMETER_CALIBRATE_START_TYPE =
        "ro.mmi.thermometer_calibrate_test_start_type";

    /**
     * Sensor id passed to each native call here: reading the config, starting a calibration and
     * reading its result.
     */
    private static final int THERMOMETER_ID = 65574;

    /**
     * Messages handled on the calibration thread through mCalibrationHandler.
     */
    private static final int MSG_CALIBRATE_START = 0;
    private static final int MSG_CALIBRATE_CHECK_RESULT = 1;

    /**
     * UI message; arg1 carries the hint state to show, either STATE_WAITING_RESULT or
     * STATE_STAGE_SUCCESS.
     */
    private static final int MSG_SHOW_WAIT_COMMAND = 2;

    /**
     * UI message; arg1 carries the nonzero native result code, which is appended to the failure
     * info.
     */
    private static final int MSG_SHOW_TEST_FAILED = 3;

    // Update hint info every 1 seconds to show dynamic message to user
    private static final long UPDATE_UI_HINT_INFO_DELAY_TIME = 1 * 1000; // unit: millisecond

    /**
     * Hint states understood by updateHintInfo; any other value is logged and ignored.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_WAITING_RESULT = 2;
    private static final int STATE_STAGE_SUCCESS = 3;

    /**
     * Holds the parsed calibration points and the current cursor; the calibration thread reads it
     * and the UI thread advances it.
     */
    private ThermometerCalibrateConfig mCalibrateConfig = new ThermometerCalibrateConfig();

    /**
     * Counter shown in the waiting hint; it grows by one per refresh and is reset to 0 when a
     * stage succeeds.
     */
    private int mCount = 0;
    /**
     * Default until initStartTypeParameter reads the configured start type.
     */
    private int mStartType = MmiConstants.START_TYPE_KEY_VOLUME_DOWN;
    /**
     * Set by tryToStart and cleared only when a stage succeeds, so a second trigger during a
     * calibration is rejected.
     */
    private boolean mIsCalibrating = false;
    /**
     * Set once by stopTestItem; makes repeated stops return early and blocks any further start
     * through isReadyToStart.
     */
    private boolean mIsTestStopped = false;

    private TextView mHintTextView = null;
    private MmiStartActionManager mMmiStartActionManager = null;

    /**
     * Bound to the calibration thread's looper; it stays null when initParameters fails before the
     * thread starts, which is why users check it.
     */
    private Handler mCalibrationHandler = null;
    private ThermometerCalibrateThread mCalibrationThread = null;

    /**
     * Bound to the looper of the thread that constructs the activity; the calibration thread posts
     * its outcomes here so the views are updated on that thread.
     */
    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage, UI handleMessage, msg is null");
                return;
            }

            MmiLog.info(TAG, "handleMessage, UI handleMessage, message id: ", msg.what);
            switch (msg.what) {
                case MSG_SHOW_TEST_FAILED:
                    // The native code lands in the info text, e.g. a result of 3 gives the error
                    // text followed by "result=3".
                    setProcessFailed(MmiErrorCode.THERMOMETER_CALIBRATE_TEST_RESULT_FAILED,
                        getString(R.string.error_info) + "result=" + msg.arg1);
                    break;
                case MSG_SHOW_WAIT_COMMAND:
                    // For STATE_WAITING_RESULT this reschedules itself every second; for
                    // STATE_STAGE_SUCCESS it advances to the next point.
                    updateHintInfo(msg.arg1);
                    break;
                default:
                    MmiLog.error(TAG, "handleMessage, UI handleMessage, invalid message id");
                    break;
            }
        }
    };

    @Override
    public void onSceneMatched() {
        MmiLog.debug(TAG, "onSceneMatched");
        // Scene matches start a calibration only in compass-detection start mode; in other modes
        // they are ignored.
        if (mStartType == MmiConstants.START_TYPE_COMPASS_DETECTION) {
            if (mMmiStartActionManager != null) {
                // Resets scene 1, the same scene id registered in initStartTypeParameter, before
                // the start attempt.
                mMmiStartActionManager.resetStateValue(1);
            }
            // When no start is possible (finished, busy or stopped), startNextTestItem either
            // finishes the activity or shows the uncompleted toast.
            if (!tryToStart()) {
                startNextTestItem();
            }
        }
    }

    @Override
    public void onSceneUnMatched() {}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        MmiLog.debug(TAG, "onKeyDown, keyCode: ", keyCode);
        // Only the first press of a key is handled; null events and auto-repeats are consumed
        // without any action.
        if ((event != null) && (event.getRepeatCount() <= 0)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    // If the start is refused, handling falls through to the base class.
                    if (mStartType == MmiConstants.START_TYPE_KEY_VOLUME_DOWN && tryToStart()) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
            return super.onKeyDown(keyCode, event);
        }
        MmiLog.warn(TAG, "onKeyDown, illegal onKeyDown event, ignore it");
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each failure inside initParameters has already been reported through setProcessFailed,
        // so here it is only logged.
        if (initParameters()) {
            MmiLog.debug(TAG, "onCreate, init test parameter ok");
        } else {
            MmiLog.error(TAG, "onCreate, init test parameter fail");
        }
    }

    @Override
    protected void stopTestItem() {
        // The base class stop runs on every call, before the guard below.
        super.stopTestItem();

        // Needed because setProcessFailed and startNextTestItem both call this, so it can be
        // reached more than once.
        if (mIsTestStopped) {
            MmiLog.warn(TAG, "stopTestItem, the test item has been stopped, just return");
            return;
        }
        mIsTestStopped = true;

        // Removing the pending refresh stops the one-second waiting-hint loop.
        mUiHandler.removeMessages(MSG_SHOW_TEST_FAILED);
        mUiHandler.removeMessages(MSG_SHOW_WAIT_COMMAND);

        if (mMmiStartActionManager != null) {
            mMmiStartActionManager.unregisterScene(1, this);
        }

        if (mCalibrationHandler != null) {
            mCalibrationHandler.removeMessages(MSG_CALIBRATE_START);
            mCalibrationHandler.removeMessages(MSG_CALIBRATE_CHECK_RESULT);
        } else {
            MmiLog.error(TAG, "stopTestItem, thermometer calibration handler is null, ignore it");
        }

        if (mCalibrationThread != null && mCalibrationThread.isAlive()) {
            // quitSafely lets messages already due run and then ends the looper; the delayed start
            // and check messages were removed just above.
            mCalibrationThread.quitSafely();
        } else {
            MmiLog.error(TAG,
                "stopTestItem, thermometer calibration thread state is illegal, can't quit normally");
        }
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Pressing the power key during the test is recorded as a failure and stops the test.
        setProcessFailed(MmiErrorCode.THERMOMETER_CALIBRATE_TEST_POWER_KEY_IS_PRESSED,
            getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // The finished flag is set by updateSuccessHintInfo after the last point; before that the
        // user only sees the uncompleted toast and stays here.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, ThermometerCalibrateTest is finished.");
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    /**
     * Steps run in a fixed order: clear results, parse the config, read the start type, build the
     * views, start the thread, create its handler. Any failure reports through setProcessFailed
     * and returns false, leaving later fields null.
     */
    private boolean initParameters() {
        MmiLog.debug(TAG, "initParameters");

        MmiItemManager.clearTestResult(this);

        // The config must parse first because the idle hint shown below reads the current command
        // index.
        if (!mCalibrateConfig.init()) {
            MmiLog.error(TAG, "initParameters fail, thermometer calibration config invalid");
            setProcessFailed(MmiErrorCode.THERMOMETER_CALIBRATE_TEST_CONFIG_INVALID,
                "Error Info: Config Invalid");
            return false;
        }

        if (!initStartTypeParameter()) {
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }
        setContentView(R.layout.thermometer_calibrate_test);
        mHintTextView = findViewById(R.id.thermometer_calibrate_hint_text);
        if (mHintTextView == null) {
            MmiLog.error(TAG, "initParameters fail, mHintTextView is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }

        // Shows the first point's command before any start trigger arrives.
        updateHintInfo(STATE_IDLE);
        mCalibrationThread = new ThermometerCalibrateThread("MmiThermometerCalibrateThread");
        try {
            // Uncaught exceptions on the calibration thread are only logged.
            mCalibrationThread.setUncaughtExceptionHandler(
                (t, e) -> MmiLog.error(TAG, "uncaughtException, thermometer calibrate thread gets exception"));
            mCalibrationThread.start();
        }  catch (SecurityException e) {
            MmiLog.error(TAG, "initParameters, thermometer calibration thread set handler failed");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }  catch (IllegalThreadStateException e) {
            MmiLog.error(TAG,
                "initParameters, thermometer calibration thread start failed: illegal thread state");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }

        // HandlerThread.getLooper waits until the started thread has its looper. The thread object
        // itself is the callback, so every message runs its handleMessage on that thread.
        mCalibrationHandler = new Handler(mCalibrationThread.getLooper(), mCalibrationThread);

        return true;
    }

    /**
     * Reads the start type from the property, defaulting to volume-down; in compass mode it
     * registers this listener for scene 1 and, on failure, clears the manager and returns false.
     */
    boolean initStartTypeParameter() {
        mStartType = MmiPropertyManager.getItemStartType(KEY_THERMOMETER_CALIBRATE_START_TYPE,
            MmiConstants.START_TYPE_KEY_VOLUME_DOWN);
        MmiLog.debug(TAG, "initStartTypeParameter, mStartType: ", mStartType);

        if (mStartType == MmiConstants.START_TYPE_COMPASS_DETECTION) {
            mMmiStartActionManager = MmiStartActionManager.getInstance(this);
            if (!mMmiStartActionManager.registerScene(1, this)) {
                mMmiStartActionManager.clear();
                MmiLog.error(TAG,
                    "initStartTypeParameter fail, mMmiStartActionManager register compass error");
                return false;
            }
        }
        return true;
    }

    private void updateHintInfo(int state) {
        if (mHintTextView == null) {
            MmiLog.error(TAG, "updateHintInfo abort, mHintTextView is null, state: ", state);
            return;
        }

        MmiLog.debug(TAG, "updateHintInfo, state: ", state);
        switch (state) {
            case STATE_IDLE:
                updateIdleHintInfo();
                break;
            case STATE_WAITING_RESULT:
                updateWaitingHintInfo();
                break;
            case STATE_STAGE_SUCCESS:
                updateSuccessHintInfo();
                break;
            default:
                MmiLog.warn(TAG, "updateHintInfo, state not support, just ignore");
                break;
        }
    }

    /**
     * Formats the hint with the current command, e.g. for a first pair "5,3000" the hint shows 5.
     */
    private void updateIdleHintInfo() {
        String idleHintInfo = String.format(Locale.ENGLISH,
            getString(R.string.therm_calibrate_hint), mCalibrateConfig.getCommandIndex());
        if (mHintTextView == null) {
            MmiLog.error(TAG, "updateIdleHintInfo abort, mHintTextView is null, STATE_IDLE: ", idleHintInfo);
            return;
        }

        mHintTextView.setText(idleHintInfo);
        MmiLog.debug(TAG, "updateIdleHintInfo, STATE_IDLE: ", idleHintInfo);
    }

    /**
     * Runs as a self-rescheduling loop: each call shows mCount, increments it and posts itself
     * again after one second, so the hint counts 0, 1, 2 until success or stop removes the
     * message.
     */
    private void updateWaitingHintInfo() {
        String waitingHintInfo = String.format(Locale.ENGLISH, getString(R.string.therm_calibrate_wait),
            mCalibrateConfig.getCommandIndex(), mCount);

        if (mHintTextView == null) {
            MmiLog.error(TAG, "updateWaitingHintInfo abort, mHintTextView is null, STATE_WAITING_RESULT: ",
                waitingHintInfo);
            return;
        }

        mHintTextView.setText(waitingHintInfo);
        MmiLog.debug(TAG, "updateWaitingHintInfo, STATE_WAITING_RESULT: ", waitingHintInfo);

        mCount++;

        // Removing before sending keeps at most one refresh pending, even when the loop is
        // restarted.
        mUiHandler.removeMessages(MSG_SHOW_WAIT_COMMAND);
        mUiHandler.sendMessageDelayed(
            mUiHandler.obtainMessage(MSG_SHOW_WAIT_COMMAND, STATE_WAITING_RESULT, 0),
            UPDATE_UI_HINT_INFO_DELAY_TIME);
    }

    private void updateSuccessHintInfo() {
        // Cancels the pending refresh first so the waiting text cannot overwrite the success text.
        mUiHandler.removeMessages(MSG_SHOW_WAIT_COMMAND);

        // Formatted before the cursor advances, so it names the point that just passed.
        String successHintInfo = String.format(Locale.ENGLISH, getString(R.string.therm_calibrate_suc),
            mCalibrateConfig.getCommandIndex());

        if (mHintTextView == null) {
            MmiLog.error(TAG, "updateSuccessHintInfo abort, mHintTextView is null, STATE_STAGE_SUCCESS: ",
                successHintInfo);
            return;
        }

        mHintTextView.setText(successHintInfo);
        MmiLog.debug(TAG, "updateSuccessHintInfo, STATE_STAGE_SUCCESS: ", successHintInfo);

        // Advancing and clearing the flag and counter let the next trigger start the next point
        // with a fresh counter.
        mCalibrateConfig.incrementCurrentIndex();
        mIsCalibrating = false;
        mCount = 0;

        // E.g. with two points, after the second success the cursor is 2, which is not below 2, so
        // the test is marked finished and the activity moves on.
        if (mCalibrateConfig.isCalibrateFinished()) {
            MmiItemManager.setTestFinished();
            startNextTestItem();
        }
    }

    private boolean isReadyToStart() {
        MmiLog.debug(TAG, "isReadyToStart, mIsCalibrating: ", mIsCalibrating,
            ", mIsTestStopped: ", mIsTestStopped, ", isCalibrateFinished: ",
            mCalibrateConfig.isCalibrateFinished());
        // A start needs points left, no calibration in flight, no stop and no finished test.
        return !mCalibrateConfig.isCalibrateFinished()
            && !mIsCalibrating
            && !mIsTestStopped
            && !MmiItemManager.isTestFinished();
    }

    private boolean tryToStart() {
        if (isReadyToStart()) {
            // The flag is set before posting, so a second trigger arriving before the thread runs
            // is refused.
            mIsCalibrating = true;
            if (mCalibrationHandler != null) {
                // Removing first keeps at most one start pending. The method returns true once a
                // start is accepted, even when the missing handler turns it into a failure.
                mCalibrationHandler.removeMessages(MSG_CALIBRATE_START);
                mCalibrationHandler.sendEmptyMessage(MSG_CALIBRATE_START);
            } else {
                MmiLog.error(TAG, "tryToStart fail, mCalibrationHandler is null");
                setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            }
            return true;
        }
        return false;
    }

    private void setProcessFailed(int errorCode, String errorInfo) {
        MmiLog.warn(TAG, "setProcessFailed, errorCode: ", errorCode, ", errorInfo: ", errorInfo);
        // Stopping first removes pending messages and blocks new starts before the result is
        // recorded.
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode, errorInfo);
    }

    /**
     * Acts as both the background looper thread and the Handler.Callback for mCalibrationHandler,
     * so calibration commands and result checks run off the UI thread, one at a time.
     */
    private class ThermometerCalibrateThread extends HandlerThread implements Handler.Callback {
        private ThermometerCalibrateThread(String name) {
            super(name);
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg == null) {
                return true;
            }
            int message = msg.what;
            MmiLog.info(TAG, "handleMessage, thermometer calibration thread handle message id: ",
                message);

            switch (message) {
                case MSG_CALIBRATE_START:
                    startThermometerCalibration();
                    mUiHandler.removeMessages(MSG_SHOW_WAIT_COMMAND);
                    // Starts the waiting-hint loop on the UI thread as soon as the command has
                    // been issued; the counter continues from its current value.
                    mUiHandler.obtainMessage(MSG_SHOW_WAIT_COMMAND, STATE_WAITING_RESULT, 0).sendToTarget();
                    break;
                case MSG_CALIBRATE_CHECK_RESULT:
                    checkThermometerCalibrationResult();
                    break;
                default:
                    MmiLog.error(TAG,
                        "handleMessage, thermometer calibration thread, invalid message id, just ignore");
                    break;
            }
            return true;
        }

        /**
         * Issues the native command for the current point, then schedules the result check after
         * that point's interval in milliseconds. E.g. "5,3000" sends command 5 and reads the
         * result 3000 ms later.
         */
        private void startThermometerCalibration() {
            int commandIndex = mCalibrateConfig.getCommandIndex();
            int commandTimeInterval = mCalibrateConfig.getCommandTimeInterval();

            // A value of -1 from the getters means the cursor is past the last point; the method
            // then returns without issuing a command or scheduling a check.
            if (commandIndex == -1 || commandTimeInterval == -1) {
                MmiLog.error(TAG, "startThermometerCalibration abort, cmd: ", commandIndex,
                    ", interval: ", commandTimeInterval);
                return;
            }

            MmiLog.debug(TAG, "startThermometerCalibration, calibrate cmd: ", commandIndex,
                ", interval: ", commandTimeInterval);
            MmiNativeManager.startSensorCalibrate(THERMOMETER_ID, commandIndex);

            if (mCalibrationHandler != null) {
                mCalibrationHandler.removeMessages(MSG_CALIBRATE_CHECK_RESULT);
                mCalibrationHandler.sendEmptyMessageDelayed(MSG_CALIBRATE_CHECK_RESULT, commandTimeInterval);
                return;
            }

            MmiLog.error(TAG, "startThermometerCalibration error, fail to send checking result msg");
        }

        private void checkThermometerCalibrationResult() {
            // A result of 0 means the stage passed; any other value fails the test with that code.
            int result = MmiNativeManager.getSensorCalibrateResult(THERMOMETER_ID);
            MmiLog.debug(TAG, "checkThermometerCalibrationResult, result: ", result);

            if (result == 0) {
                // Success goes through the hint path as STATE_STAGE_SUCCESS, which is where the
                // cursor advances.
                Message nextCommandMsg = mUiHandler.obtainMessage(MSG_SHOW_WAIT_COMMAND, STATE_STAGE_SUCCESS, 0);
                mUiHandler.sendMessage(nextCommandMsg);
            } else {
                Message failMsg = mUiHandler.obtainMessage(MSG_SHOW_TEST_FAILED, result, 0);
                mUiHandler.sendMessage(failMsg);
            }
        }
    }

    /**
     * Parsed list of command and interval pairs, with a cursor over them.
     */
    private class ThermometerCalibrateConfig {
        // The format of the config string is the pairs of values which follow the format below
        // command index1,command time interval1;command index2,command time interval2....
        private static final int CONFIG_FIELDS_LENGTH_MIN = 2;
        private static final int CONFIG_ITEMS_LENGTH_MIN = 1;
        private static final int COMMAND_INDEX = 0;
        private static final int COMMAND_TIME_INDEX = 1;

        /**
         * Before init the arrays are empty and the count is 0, so the getters return -1 and
         * isCalibrateFinished reports true.
         */
        private int[] mCommandIndexes = new int[0];
        private int[] mCommandTimeIntervals = new int[0];
        private int mCalibratePointNum = 0;
        private int mCurrentIndex = 0;

        private void incrementCurrentIndex() {
            // Capped at the point count, so the cursor never goes past one beyond the last pair.
            if (mCurrentIndex < mCalibratePointNum) {
                mCurrentIndex++;
            }
        }

        private boolean isCalibrateFinished() {
            return mCurrentIndex >= mCalibratePointNum;
        }

        private int getCommandIndex() {
            if (isCommandIndexValid()) {
                return mCommandIndexes[mCurrentIndex];
            }
            // -1 signals that the cursor is outside the parsed pairs.
            return -1;
        }

        private int getCommandTimeInterval() {
            if (isCommandIndexValid()) {
                return mCommandTimeIntervals[mCurrentIndex];
            }
            return -1;
        }

        private boolean isCommandIndexValid() {
            return mCurrentIndex >= 0 && mCurrentIndex < mCalibratePointNum;
        }

        /**
         * E.g. "5,3000;6,2000" becomes commands [5, 6], intervals [3000, 2000] and a point count
         * of 2. Fields after the second in a pair are ignored, and any pair whose fields parse to
         * -1 rejects the whole config.
         */
        private boolean init() {
            String configInfo = MmiNativeManager.getThermometerCalibrateConfig(THERMOMETER_ID);
            if (TextUtils.isEmpty(configInfo)) {
                MmiLog.error(TAG, "init failed, configInfo is empty, configInfo: ", configInfo);
                return false;
            }
            MmiLog.debug(TAG, "init, configInfo: ", configInfo);

            // Only the whole string is trimmed. String.split drops trailing empty strings, so
            // "5,3000;" yields one item, while a leading ";" yields an empty item that fails the
            // field check below.
            String[] configItems = configInfo.trim().split(";");
            if (configItems == null || configItems.length < CONFIG_ITEMS_LENGTH_MIN) {
                MmiLog.error(TAG, "init failed, configInfo split failed: ", Arrays.toString(configItems));
                return false;
            }
            mCommandIndexes = new int[configItems.length];
            mCommandTimeIntervals = new int[configItems.length];

            for (int i = 0; i < configItems.length; i++) {
                if (configItems[i] == null) {
                    MmiLog.error(TAG, "init failed, configItem is null, idx: ", i);
                    return false;
                }

                String[] configFields = configItems[i].split(",");
                if (configFields == null || configFields.length < CONFIG_FIELDS_LENGTH_MIN) {
                    MmiLog.error(TAG, "init failed, configItem split failed: ", Arrays.toString(configFields));
                    return false;
                }

                // A field that does not parse falls back to -1, as does a literal "-1"; the check
                // below rejects both.
                mCommandIndexes[i] = MmiCommonUtil.parseInt(configFields[COMMAND_INDEX], -1);
                mCommandTimeIntervals[i] = MmiCommonUtil.parseInt(configFields[COMMAND_TIME_INDEX], -1);

                if (mCommandIndexes[i] == -1 || mCommandTimeIntervals[i] == -1) {
                    MmiLog.error(TAG, "init failed, fields of configItem invalid: ", Arrays.toString(configFields));
                    return false;
                }
            }

            // Set only after every pair has parsed, so a failed init keeps the point count at 0.
            mCalibratePointNum = configItems.length;
            return true;
        }
    }
}
