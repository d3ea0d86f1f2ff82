/*
 * Runs a laser calibration as a camera test item. Once the preview is running and the operator
 * presses volume-down (or a compass scene matches, depending on a camera capability), it sends a
 * series of laser feature commands through the camera feature manager and reads each command's
 * outcome from preview capture results. There are two paths: a configured list of
 * name:command:time entries fetched from the camera and walked one index at a time through
 * MSG_START_NEXT_FEATURE, or a fixed default sequence driven by timed handler messages and the
 * MAP_FEATURE_ACTIONS table. Both paths share mHandler, the camera feature manager and
 * mIsCalibratingStarted, and they end by marking the item finished and handing over to the base
 * class's next-item handling. Failures go to mUiHandler with an error code offset from
 * LASER_CALIBRATE_START_FAILED by the command id.
 */
package com.hihonor.mmitest.items.camera;

import android.graphics.Color;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiCameraManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiStartActionManager;
import com.hihonor.mmitest.model.interfaces.MmiSceneListener;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiCondition;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * class LaserCalibrateTest
 */
public class LaserCalibrateTest extends CameraBase implements MmiSceneListener {

    /**
     * Time the torch stays on after the FOV command before MSG_TURN_OFF_FLASH_LIGHT turns it off;
     * a picture follows 2000 ms after that.
     */
    private static final long TURN_OFF_FLASH_LIGHT_DELAY_TIME = 3000;

    /**
     * Handler message ids for the default sequence; ids 1 to 7 equal the LASER_CALIBRATE_* command
     * ids they start, and MAP_FEATURE_ACTIONS pairs them that way.
     */
    private static final int MSG_START_CALIBRATE = 1;

    private static final int MSG_OFFSET_CALIBRATE = 2;

    private static final int MSG_CROSSTALK_CALIBRATE = 3;

    private static final int MSG_MEASURE_DISTANCE_FAR = 4;

    private static final int MSG_FOV_CALIBRATE = 5;

    private static final int MSG_MEASURE_DISTANCE_NEAR = 6;

    private static final int MSG_SAVE_RESULT = 7;

    private static final int MSG_STOP_CALIBRATE = 8;

    private static final int MSG_TURN_OFF_FLASH_LIGHT = 9;

    private static final int MSG_TAKE_PICTURE = 10;

    /**
     * Drives the configured path: arg1 carries the list index to start and obj a Boolean telling
     * whether an operator trigger caused the message.
     */
    private static final int MSG_START_NEXT_FEATURE = 201;

    private static final int PRESSED_TIME_FOR_START_CALIBRATE = 1;

    private static final int PRESSED_TIME_FOR_CROSSTALK_CALIBRATE = 2;

    private static final int PRESSED_TIME_FOR_MEASURE_DISTANCE_FAR = 3;

    private static final int PRESSED_TIME_FOR_FOV_CALIBRATE = 4;

    private static final int PRESSED_TIME_FOR_MEASURE_DISTANCE_NEAR = 5;

    /**
     * Time stopTestItem blocks after sending the stop command, before the base class stops the
     * test.
     */
    private static final long STOP_TEST_DELAY_TIME = 500L;

    /**
     * Command ids passed to startLaserFeatureTest; on the default path mTestIndex holds the last
     * one sent, and processResult and startNextStep use it to decide which step a capture result
     * belongs to.
     */
    private static final int LASER_CALIBRATE_START_CMD = 1;

    private static final int LASER_CALIBRATE_OFFSET_CMD = 2;

    private static final int LASER_CALIBRATE_CROSS_TALK_CMD = 3;

    private static final int LASER_CALIBRATE_FAR_CMD = 4;

    private static final int LASER_CALIBRATE_FOV_CMD = 5;

    private static final int LASER_CALIBRATE_NEAR_CMD = 6;

    private static final int LASER_CALIBRATE_SAVE_RESULT_CMD = 7;

    private static final int LASER_CALIBRATE_STOP_CMD = 8;

    /**
     * Field positions inside a configured "name:command:time" entry after splitting on ':'.
     */
    private static final int FEATURE_CMD_ID_INDEX = 1;

    private static final int FEATURE_NAME_INDEX = 0;

    private static final int FEATURE_TIME_INDEX = 2;

    /**
     * An entry with fewer fields than this ends parsing of the configuration.
     */
    private static final int MIN_CAMERA_PARAMETER_LENGTH = 3;

    /**
     * Default-sequence start offsets from the trigger, all posted at once by startLaserTest:
     * crosstalk at 3.2 s, FOV at 7 s and near distance at 15.7 s. Each one runs only if its
     * prerequisite step has already succeeded by then.
     */
    private static final long XTALK_FEATURE_DELAY_TIME = 3200L;

    private static final long FOV_FEATURE_DELAY_TIME = 7000L;

    private static final long NEAR_DISTANCE_FEATURE_DELAY_TIME = 15700L;

    /**
     * Pause between a successful step and the step that startNextStep chains to it.
     */
    private static final long FEATURE_ACTION_DELAY_TIME_DEFAULT = 100L;

    /**
     * Default-sequence table keyed by message id; FeatureParameter holds the dependency fields.
     */
    private static final Map<Integer, FeatureParameter> MAP_FEATURE_ACTIONS = new HashMap<>();

    /**
     * Configured features in order, flattened from the camera's nested configuration; an empty
     * list selects the default sequence.
     */
    private List<LaserFeatureParameter> mFeatureList = new LinkedList<>();

    private boolean mIsFeatureConfigured = false;

    /**
     * Set by startLaserTest. Preview results are checked, and the stop command is sent on
     * teardown, only once this is true.
     */
    private boolean mIsCalibratingStarted = false;

    /**
     * How the test is started: volume-down by default, or compass detection when the camera
     * capability asks for it (see initStartType).
     */
    private int mStartType = MmiConstants.START_TYPE_KEY_VOLUME_DOWN;

    /**
     * Index into mFeatureList of the entry being run or waiting for a trigger; -999 remains when
     * nothing is configured, so isFeatureIndexValid rejects it.
     */
    private int mCurrentFeatureIndex = -999;

    /**
     * Last command id sent on the default path; 0 means none, and MSG_STOP_CALIBRATE resets it to
     * 0.
     */
    private int mTestIndex = 0;

    /**
     * Default-path success flags, with slot = command id minus one: offset sets slot 1, and so on
     * up to near distance in slot 5. Slot 0 is never set. Dependent steps read these through
     * mDependIdx.
     */
    private boolean[] mSubItemsResults = {false, false, false, false, false, false};

    /**
     * Created only when the start type is compass detection; used to re-arm scene 1 after a match.
     */
    private MmiStartActionManager mMmiStartActionManager = null;

    static {
        // Dependencies: crosstalk needs offset (slot 1), FOV needs the far measurement (slot 3)
        // and near distance needs FOV (slot 4). The other steps run unconditionally when their
        // message arrives.
        MAP_FEATURE_ACTIONS.put(MSG_START_CALIBRATE, new FeatureParameter(LASER_CALIBRATE_START_CMD,
                R.string.laser_calibrate_hint_start, 0, false));
        MAP_FEATURE_ACTIONS.put(MSG_OFFSET_CALIBRATE, new FeatureParameter(LASER_CALIBRATE_OFFSET_CMD,
                R.string.laser_calibrate_hint_offset, 0, false));
        MAP_FEATURE_ACTIONS.put(MSG_CROSSTALK_CALIBRATE, new FeatureParameter(LASER_CALIBRATE_CROSS_TALK_CMD,
                R.string.laser_calibrate_hint_crosstalk, 1, true));
        MAP_FEATURE_ACTIONS.put(MSG_MEASURE_DISTANCE_FAR, new FeatureParameter(LASER_CALIBRATE_FAR_CMD,
                R.string.laser_calibrate_hint_measure_distance_far, 0, false));
        MAP_FEATURE_ACTIONS.put(MSG_FOV_CALIBRATE, new FeatureParameter(LASER_CALIBRATE_FOV_CMD,
                R.string.laser_calibrate_hint_fov, 3, true));
        MAP_FEATURE_ACTIONS.put(MSG_MEASURE_DISTANCE_NEAR, new FeatureParameter(LASER_CALIBRATE_NEAR_CMD,
                R.string.laser_calibrate_hint_measure_distance_near, 4, true));
        MAP_FEATURE_ACTIONS.put(MSG_SAVE_RESULT, new FeatureParameter(LASER_CALIBRATE_SAVE_RESULT_CMD,
                R.string.laser_calibrate_hint_save_result, 0,
                false));
    }

    /**
     * Dispatches every timed step of both paths; stopTestItem removes each message kind posted
     * here so that no step runs after the stop.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(mLogTag, "handleMessage, msg is null");
                return;
            }
            MmiLog.info(mLogTag, "handleMessage, Message id: ", msg.what);
            switch (msg.what) {
                case MSG_START_CALIBRATE:
                case MSG_OFFSET_CALIBRATE:
                case MSG_CROSSTALK_CALIBRATE:
                case MSG_MEASURE_DISTANCE_FAR:
                case MSG_FOV_CALIBRATE:
                case MSG_MEASURE_DISTANCE_NEAR:
                case MSG_SAVE_RESULT:
                    // Messages 1 to 7 all go through the MAP_FEATURE_ACTIONS lookup.
                    processStartRequest(msg.what);
                    break;
                case MSG_STOP_CALIBRATE:
                    // Ends the default path after a successful save; with mTestIndex back at 0,
                    // startNextStep no longer matches any step.
                    processStopFeature();
                    mTestIndex = 0;
                    break;
                case MSG_TURN_OFF_FLASH_LIGHT:
                    MmiLog.info(mLogTag, "handleMessage, turn off flashlight");
                    // Second half of the FOV flash sequence: torch off, then a picture 2000 ms
                    // later.
                    getCameraFeatureManager().setCameraFlashMode(CaptureRequest.FLASH_MODE_OFF);
                    sendEmptyMessageDelayed(MSG_TAKE_PICTURE, 2000);
                    break;
                case MSG_TAKE_PICTURE:
                    MmiLog.info(mLogTag, "handleMessage, take picture start");
                    takePicture();
                    break;
                case MSG_START_NEXT_FEATURE:
                    MmiLog.info(mLogTag, "handleMessage, try startNextLaserFeature");
                    // A non-Boolean obj counts as not triggered, so such a message cannot start an
                    // entry that needs a trigger.
                    startNextLaserFeature(msg.arg1,
                            (msg.obj instanceof Boolean) ? (boolean) msg.obj : false);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onSceneUnMatched() {
        // do nothing
    }

    /**
     * Compass-start counterpart of the volume-down key. It re-arms scene 1 and starts the test if
     * ready; otherwise it hands over to the base class's next-item handling. Nothing happens when
     * the start type is not compass detection.
     */
    @Override
    public void onSceneMatched() {
        MmiLog.info(mLogTag, "onSceneMatched");
        if (mStartType == MmiConstants.START_TYPE_COMPASS_DETECTION) {
            if (mMmiStartActionManager != null) {
                mMmiStartActionManager.resetStateValue(1);
            }
            if (isReadyToStart(mStartType)) {
                startLaserTest(mStartType);
            } else {
                super.startNextTestItem();
            }
        }
    }

    /**
     * Results are checked only while calibration runs and the test has not stopped, so frames
     * before the trigger cannot fail the item.
     */
    @Override
    public void onPreview(CaptureResult result, boolean isFirstFrame) {
        super.onPreview(result, isFirstFrame);
        if (mIsCalibratingStarted && !mIsTestStopped) {
            checkLaserFeatureTestResult(result);
        }
    }

    /**
     * Volume-down is the operator trigger. It starts the test, or resumes a configured entry
     * waiting for a trigger, when the start type is volume-down and isReadyToStart allows it; in
     * every other case it goes to the base class's startNextTestItem. Key repeats and null events
     * are consumed without action, so holding the key does not fire twice.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        MmiLog.info(mLogTag, "onKeyDown, keyCode: ", keyCode, ", event: ", event);
        if (event == null || event.getRepeatCount() > 0) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (mStartType == MmiConstants.START_TYPE_KEY_VOLUME_DOWN && isReadyToStart(mStartType)) {
                startLaserTest(mStartType);
            } else {
                super.startNextTestItem();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads the start type and the configured list. A non-empty list selects the configured path
     * and points mCurrentFeatureIndex at entry 0; otherwise the index stays at -999.
     */
    @Override
    protected void initTestParameter() {
        super.initTestParameter();
        initStartType();
        mFeatureList = getLaserConfigList();
        mIsFeatureConfigured = mFeatureList.size() > 0;
        mCurrentFeatureIndex = mIsFeatureConfigured ? 0 : mCurrentFeatureIndex;
    }

    /**
     * Shows the title; fails when the base layout setup fails or there is no title view.
     */
    @Override
    protected boolean initLayoutParameter() {
        if (!super.initLayoutParameter()) {
            return false;
        }
        MmiLog.info(mLogTag, "initLayoutParameter");
        if (mTitleTextView == null) {
            MmiLog.error(mLogTag, "initLayoutParameter, init failed, Title TextView is null");
            return false;
        }
        mTitleTextView.setText(getTitle());
        mTitleTextView.setVisibility(View.VISIBLE);

        return true;
    }

    @Override
    protected int getTestCameraId() {
        return MmiCameraManager.getLogicalMultiCameraId(this);
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.LASER_CALIBRATE_OPEN_CAMERA_EXCEPTION;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.LASER_CALIBRATE_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected boolean needDoTouchAutoFocus() {
        return false;
    }

    @Override
    protected void setPreviewParameter() {
        MmiLog.info(mLogTag, "setPreviewParameter, do nothing");
        // do nothing
    }

    /**
     * The FOV step's picture is written to this file in the app's private MMICamera directory.
     */
    @Override
    protected File getPictureFileName() {
        /**
         * MMICamera folder is internal storage path of test app, its mask is 0,the app has all
         * permissions for this path and files under this path.
         */
        return new File(getDir("MMICamera", MODE_PRIVATE), "LaserCalibrateTest_FOV.jpg");
    }

    /**
     * The initial prompt appears only once preview frames arrive, centered and yellow through
     * setHintText.
     */
    @Override
    protected void processOnFirstFrame() {
        super.processOnFirstFrame();
        setHintText(R.string.laser_calibrate_hint);
    }

    /**
     * A second call returns at once. Pending steps are removed first, so none can send a command
     * after the stop command. The stop command is sent only if calibration ever started, and the
     * 500 ms sleep blocks the calling thread before base teardown.
     */
    @Override
    protected void stopTestItem() {
        if (mIsTestStopped) {
            MmiLog.warn(mLogTag, "stopTestItem, test item has been stopped, just return");
            return;
        }
        mHandler.removeMessages(MSG_START_NEXT_FEATURE);
        mHandler.removeMessages(MSG_START_CALIBRATE);
        mHandler.removeMessages(MSG_OFFSET_CALIBRATE);
        mHandler.removeMessages(MSG_CROSSTALK_CALIBRATE);
        mHandler.removeMessages(MSG_MEASURE_DISTANCE_NEAR);
        mHandler.removeMessages(MSG_FOV_CALIBRATE);
        mHandler.removeMessages(MSG_MEASURE_DISTANCE_FAR);
        mHandler.removeMessages(MSG_SAVE_RESULT);
        mHandler.removeMessages(MSG_STOP_CALIBRATE);
        mHandler.removeMessages(MSG_TURN_OFF_FLASH_LIGHT);
        mHandler.removeMessages(MSG_TAKE_PICTURE);
        if (mIsCalibratingStarted) {
            startFeature(LASER_CALIBRATE_STOP_CMD);
        }
        MmiCommonUtil.sleep(STOP_TEST_DELAY_TIME);
        super.stopTestItem();
    }

    /**
     * Overrides the base hook so that a call made while the test is ready starts the laser test
     * (cmdType 0 is only logged) instead of moving on. This class's own hand-overs call
     * super.startNextTestItem directly to skip this check.
     */
    @Override
    protected void startNextTestItem() {
        if (isReadyToStart(0)) {
            startLaserTest(0);
        } else {
            super.startNextTestItem();
        }
    }

    /**
     * Failures go to the base UI handler as MSG_TEST_FAILED, with the error code in arg1 and the
     * text in obj.
     */
    private void sendProcessFailedMessage(int errorCode, String errorInfo) {
        MmiLog.error(mLogTag, "sendProcessFailedMessage, error code: ", errorCode,
                ", error info: ", errorInfo);
        Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED, errorCode, 0,
                errorInfo).sendToTarget();
    }

    /**
     * Configured-path step for one list index. It refuses to start while the previous entry has
     * not reported success, records the index as current, and stops there if the entry needs a
     * trigger that has not come. Otherwise it sends the command and posts the next index,
     * untriggered, after the entry's time. Example: two entries in one group with times 500 and
     * 1000; entry 0 starts on the key press and entry 1 is posted 500 ms later, and if entry 0 has
     * no success result by then, the item fails.
     */
    private void startNextLaserFeature(int featureIndex, boolean isTriggered) {
        MmiLog.info(mLogTag, "startNextLaserFeature, mCurrentFeatureIndex: ",
                mCurrentFeatureIndex, ", featureIndex: ", featureIndex,
                ", isTriggered: ", isTriggered,
                ", mIsFeatureConfigured: ", mIsFeatureConfigured);
        // Past the end of the list (index equals size after the last entry) this just returns,
        // which ends the chain.
        if (!mIsFeatureConfigured || isProcessStopped() || !isFeatureIndexValid(featureIndex)) {
            MmiLog.warn(mLogTag, "startNextLaserFeature, abort for invalid state");
            return;
        }
        // Example: entry 2 with command 4 starting before entry 1 has finished reports
        // LASER_CALIBRATE_START_FAILED + 3.
        if (featureIndex > 0 && !mFeatureList.get(featureIndex - 1).isFinished()) {
            StringBuilder errorInfo = new StringBuilder("ErrorInfo: ");
            errorInfo.append(mFeatureList.get(featureIndex).mFeatureName);
            errorInfo.append(" start failed for ");
            errorInfo.append(mFeatureList.get(featureIndex - 1).mFeatureName);
            errorInfo.append(" is not finished");
            MmiLog.error(mLogTag, "startNextLaserFeature, ", errorInfo.toString());
            sendProcessFailedMessage(
                    mFeatureList.get(featureIndex).mFeatureCommandId + MmiErrorCode.LASER_CALIBRATE_START_FAILED
                            - 1,
                    errorInfo.toString());
            return;
        }

        // Set before the trigger check so that a later key press, through isReadyToStart and
        // startLaserTest, resumes exactly this entry.
        mCurrentFeatureIndex = featureIndex;
        if (isTriggerNeeded(featureIndex) && !isTriggered) {
            MmiLog.warn(mLogTag, "startNextLaserFeature, isTriggered: ", isTriggered);
            return;
        }

        // Finished is cleared so that the next entry waits for this entry's own success result.
        mFeatureList.get(featureIndex).setStarted(true);
        mFeatureList.get(featureIndex).setFinished(false);
        String hintText = mFeatureList.get(featureIndex).mFeatureName + " start";
        setHintText(hintText);
        MmiLog.info(mLogTag, "startNextLaserFeature, ", hintText);

        // A configured stop command is not sent to the camera here; the item is marked finished
        // and handed over, and no next entry is posted.
        if (mFeatureList.get(featureIndex).mFeatureCommandId == LASER_CALIBRATE_STOP_CMD) {
            processStopFeature();
        } else {
            // Drops any earlier pending step, so only one MSG_START_NEXT_FEATURE chain stays
            // alive.
            mHandler.removeMessages(MSG_START_NEXT_FEATURE);
            Message msg = mHandler.obtainMessage(MSG_START_NEXT_FEATURE,
                    featureIndex + 1, 0, false);
            mHandler.sendMessageDelayed(msg, mFeatureList.get(featureIndex).mFeatureTime);
            getCameraFeatureManager().startLaserFeatureTest(
                    mFeatureList.get(featureIndex).mFeatureCommandId);
            // Same flash sequence as the default path: torch on now, off after 3000 ms, picture
            // 2000 ms after that.
            if (mFeatureList.get(featureIndex).mFeatureCommandId == LASER_CALIBRATE_FOV_CMD) {
                getCameraFeatureManager().setCameraFlashMode(CaptureRequest.FLASH_MODE_TORCH);
                mHandler.sendEmptyMessageDelayed(MSG_TURN_OFF_FLASH_LIGHT,
                        TURN_OFF_FLASH_LIGHT_DELAY_TIME);
            }
        }
    }

    /**
     * Marks the whole item finished, which also makes isProcessStopped true, and goes straight to
     * the base next-item handling.
     */
    private void processStopFeature() {
        MmiLog.info(mLogTag, "processStopFeature, Stop Calibrate start");
        MmiItemManager.setTestFinished();
        super.startNextTestItem();
    }

    /**
     * Maps a default-path message to its command and hint; dependent steps go through the
     * prerequisite check first.
     */
    private void processStartRequest(int msgId) {
        FeatureParameter featureParameter = MAP_FEATURE_ACTIONS.get(msgId);
        if (featureParameter == null) {
            MmiLog.warn(mLogTag, "processStartRequest, invalid msgId: ", msgId);
            return;
        }
        if (featureParameter.mIsDepending) {
            startFeature(featureParameter.mFeatureCmd, featureParameter.mHintResId, featureParameter.mDependIdx);
        } else {
            startFeature(featureParameter.mFeatureCmd, featureParameter.mHintResId);
        }
    }

    /**
     * Runs a dependent step only when its prerequisite slot in mSubItemsResults is set; an
     * out-of-range slot returns without starting or reporting anything. Example: if crosstalk
     * fires at 3.2 s while offset has not succeeded, slot 1 is false and the code uses mTestIndex,
     * the last command sent (offset, 2), giving LASER_CALIBRATE_START_FAILED + 1.
     */
    private void startFeature(int featureCmd, int hintTextId, int lastIndex) {
        MmiLog.info(mLogTag, "startFeature, try ", getString(hintTextId));
        if (lastIndex >= mSubItemsResults.length) {
            return;
        }

        if (!mSubItemsResults[lastIndex]) {
            MmiLog.error(mLogTag, "startFeature, try ", getString(hintTextId),
                    " terminated for last feature no callback");
            sendProcessFailedMessage(mTestIndex + MmiErrorCode.LASER_CALIBRATE_START_FAILED
                    - 1, null);
            return;
        }
        // The FOV torch is switched on only after the command has been sent.
        startFeature(featureCmd, hintTextId);
        if (featureCmd == LASER_CALIBRATE_FOV_CMD) {
            getCameraFeatureManager().setCameraFlashMode(CaptureRequest.FLASH_MODE_TORCH);
            mHandler.sendEmptyMessageDelayed(MSG_TURN_OFF_FLASH_LIGHT,
                    TURN_OFF_FLASH_LIGHT_DELAY_TIME);
        }
    }

    /**
     * Sends the command, then shows the step's hint.
     */
    private void startFeature(int featureCmd, int hintTextId) {
        MmiLog.info(mLogTag, "startFeature, featureCmd: ", featureCmd, getString(hintTextId));
        startFeature(featureCmd);
        setHintText(hintTextId);
    }

    /**
     * Records the command so that later non-undefined preview results are attributed to it.
     */
    private void startFeature(int cmd) {
        getCameraFeatureManager().startLaserFeatureTest(cmd);
        mTestIndex = cmd;
    }

    /**
     * The general calibration prompt is also centered and turned yellow; other hints keep the
     * current position and color.
     */
    private void setHintText(int sourceId) {
        if (mHintTextView == null || mLayoutView == null) {
            MmiLog.error(mLogTag, "setHintText, abort for mHintTextView or mLayoutView is null");
            return;
        }
        if (sourceId == R.string.laser_calibrate_hint) {
            MmiCondition.setViewCenterInRelativeLayout(mLayoutView, mHintTextView);
            mHintTextView.setTextColor(Color.YELLOW);
        }
        mHintTextView.setVisibility(View.VISIBLE);
        mHintTextView.setText(sourceId);
    }

    /**
     * Shows a literal hint built from a configured feature name.
     */
    private void setHintText(String hintText) {
        if (mHintTextView == null || mLayoutView == null) {
            MmiLog.error(mLogTag, "setHintText, abort for mHintTextView is null");
            return;
        }
        mHintTextView.setVisibility(View.VISIBLE);
        mHintTextView.setText(hintText);
    }

    /**
     * Starts or resumes calibration. On the configured path it marks the current entry started,
     * which keeps isReadyToStart false until the chain moves on, and posts that entry as
     * triggered. On the default path it queues the start command now and the three dependent steps
     * at fixed offsets; offset, far, save and stop are chained from results instead.
     */
    private void startLaserTest(int cmdType) {
        logFeatureProcessState("startLaserTest", cmdType);
        mIsCalibratingStarted = true;
        if (mIsFeatureConfigured) {
            if (!isFeatureIndexValid(mCurrentFeatureIndex)) {
                MmiLog.error(mLogTag, "startLaserTest fail, invalid index: ", mCurrentFeatureIndex);
                return;
            }
            mFeatureList.get(mCurrentFeatureIndex).setStarted(true);
            mHandler.removeMessages(MSG_START_NEXT_FEATURE);
            Message.obtain(mHandler, MSG_START_NEXT_FEATURE, mCurrentFeatureIndex,
                    0, true).sendToTarget();
        } else {
            mHandler.sendEmptyMessage(MSG_START_CALIBRATE);
            mHandler.sendEmptyMessageDelayed(MSG_CROSSTALK_CALIBRATE, XTALK_FEATURE_DELAY_TIME);
            mHandler.sendEmptyMessageDelayed(MSG_FOV_CALIBRATE, FOV_FEATURE_DELAY_TIME);
            mHandler.sendEmptyMessageDelayed(MSG_MEASURE_DISTANCE_NEAR, NEAR_DISTANCE_FEATURE_DELAY_TIME);
        }
    }

    /**
     * UNDEFINED_RESULT_VALUE means this frame carries no feature result and is ignored; on both
     * paths 0 is success and any other value is a failure.
     */
    private void checkLaserFeatureTestResult(CaptureResult checkedResult) {
        int result = getCameraFeatureManager().getCameraFeatureTestResult(
                checkedResult, 4);
        if (result == CameraConstants.UNDEFINED_RESULT_VALUE) {
            return;
        }
        if (mIsFeatureConfigured) {
            processResultConfigured(result);
        } else {
            processResult(result);
        }
    }

    /**
     * Applies a result to the current configured entry. Success marks it finished so that the next
     * entry may start. A failure reports command id + LASER_CALIBRATE_START_FAILED - 1, so command
     * 5 gives + 4, except for the stop command, whose failure is only logged.
     */
    private void processResultConfigured(int result) {
        if (!isFeatureIndexValid(mCurrentFeatureIndex)) {
            MmiLog.warn(mLogTag, "processResultConfigured, mCurrentFeatureIndex is invalid: ",
                    mCurrentFeatureIndex);
            return;
        }
        if (result == 0) {
            String hintInfo = mFeatureList.get(mCurrentFeatureIndex).mFeatureName + " success";
            MmiLog.info(mLogTag, "processResultConfigured, ", hintInfo);
            setHintText(hintInfo);
            mFeatureList.get(mCurrentFeatureIndex).setFinished(true);
        } else {
            StringBuilder errorInfo = new StringBuilder("ErrorInfo: ");
            errorInfo.append(mFeatureList.get(mCurrentFeatureIndex).mFeatureName);
            errorInfo.append(" failed");
            errorInfo.append(",result=");
            errorInfo.append(result);
            if (mFeatureList.get(mCurrentFeatureIndex).mFeatureCommandId != LASER_CALIBRATE_STOP_CMD) {
                MmiLog.error(mLogTag, "processResultConfigured, LaserCalibration fail!!", errorInfo.toString());
                sendProcessFailedMessage(
                        mFeatureList.get(mCurrentFeatureIndex).mFeatureCommandId +
                                MmiErrorCode.LASER_CALIBRATE_START_FAILED
                                - 1, errorInfo.toString());
            } else {
                MmiLog.error(mLogTag, "processResultConfigured, ", errorInfo.toString());
            }
        }
    }

    /**
     * Default-path result: success advances through startNextStep. A failure reports mTestIndex +
     * LASER_CALIBRATE_START_FAILED - 1 for commands up to save (7), while a failure with the stop
     * command (8) is ignored.
     */
    private void processResult(int result) {
        if (result == 0) {
            startNextStep();
        } else if (mTestIndex <= LASER_CALIBRATE_SAVE_RESULT_CMD) {
            MmiLog.error(mLogTag, "processResult, Laser Calibration fail!!");
            sendProcessFailedMessage(
                    mTestIndex + MmiErrorCode.LASER_CALIBRATE_START_FAILED
                            - 1, "ErrorInfo:result=" + result);
        }
    }

    /**
     * Acts on the success of the step in mTestIndex. Start, crosstalk, near and save each chain
     * their follow-up after 100 ms (offset, far, save, stop). Offset, far and FOV only set their
     * flag, because crosstalk, FOV and near are already queued at fixed times by startLaserTest.
     */
    private void startNextStep() {
        switch (mTestIndex) {
            case LASER_CALIBRATE_START_CMD:
                MmiLog.info(mLogTag, "LASER_CALIBRATE_START_CMD success");
                setHintText(R.string.laser_calibrate_hint_start_finish);
                mHandler.sendEmptyMessageDelayed(MSG_OFFSET_CALIBRATE,
                        FEATURE_ACTION_DELAY_TIME_DEFAULT);
                break;
            case LASER_CALIBRATE_OFFSET_CMD:
                MmiLog.info(mLogTag, "LASER_CALIBRATE_OFFSET_CMD success");
                setHintText(R.string.laser_calibrate_hint_offset_finish);
                mSubItemsResults[1] = true;
                break;
            case LASER_CALIBRATE_CROSS_TALK_CMD:
                MmiLog.info(mLogTag, "LASER_CALIBRATE_CROSS_TALK_CMD success");
                setHintText(R.string.laser_calibrate_hint_crosstalk_finish);
                mSubItemsResults[2] = true;
                mHandler.sendEmptyMessageDelayed(MSG_MEASURE_DISTANCE_FAR,
                        FEATURE_ACTION_DELAY_TIME_DEFAULT);
                break;
            case LASER_CALIBRATE_FAR_CMD:
                MmiLog.info(mLogTag, "LASER_CALIBRATE_FAR_CMD success");
                setHintText(R.string.laser_calibrate_hint_measure_distance_far_finish);
                mSubItemsResults[3] = true;
                break;
            case LASER_CALIBRATE_FOV_CMD:
                MmiLog.info(mLogTag, "LASER_CALIBRATE_FOV_CMD success");
                setHintText(R.string.laser_calibrate_hint_fov_finish);
                mSubItemsResults[4] = true;
                break;
            case LASER_CALIBRATE_NEAR_CMD:
                MmiLog.info(mLogTag, "LASER_CALIBRATE_NEAR_CMD success");
                setHintText(R.string.laser_calibrate_hint_measure_distance_near_finish);
                mSubItemsResults[5] = true;
                mHandler.sendEmptyMessageDelayed(MSG_SAVE_RESULT,
                        FEATURE_ACTION_DELAY_TIME_DEFAULT);
                break;
            case LASER_CALIBRATE_SAVE_RESULT_CMD:
                MmiLog.info(mLogTag, "LASER_CALIBRATE_SAVE_RESULT_CMD success");
                setHintText(R.string.laser_calibrate_hint_save_result_finish);
                mHandler.sendEmptyMessageDelayed(MSG_STOP_CALIBRATE,
                        FEATURE_ACTION_DELAY_TIME_DEFAULT);
                break;
            default:
                MmiLog.warn(mLogTag, "Invalid feature cmd");
                break;
        }
    }

    /**
     * Ready means the preview is running, the test has not stopped, and either the current
     * configured entry exists and has not been started or, on the default path, calibration has
     * not started yet; this blocks a second key press from restarting. cmdType is only logged.
     */
    private boolean isReadyToStart(int cmdType) {
        logFeatureProcessState("isReadyToStart", cmdType);
        if (!mIsPreviewing || isProcessStopped()) {
            return false;
        }
        if (mIsFeatureConfigured) {
            return isFeatureIndexValid(mCurrentFeatureIndex) && !mFeatureList.get(
                    mCurrentFeatureIndex).isStarted();
        } else {
            return !mIsCalibratingStarted;
        }
    }

    private void logFeatureProcessState(String processName, int cmdType) {
        MmiLog.info(mLogTag, processName,
                ", mIsPreviewing: ", mIsPreviewing,
                ", mIsCalibratingStarted: ", mIsCalibratingStarted,
                ", mIsFeatureConfigured", mIsFeatureConfigured,
                ", mCurrentFeatureIndex: ", mCurrentFeatureIndex,
                ", mStartType: ", mStartType,
                ", cmdType: ", cmdType);

    }

    /**
     * Reads the start type byte from a camera capability: 0x80 maps to volume-down and any other
     * byte is used as the start type itself. For compass detection it registers this object for
     * scene 1, whose matches arrive in onSceneMatched; if registration fails, the manager is
     * cleared.
     */
    private void initStartType() {
        byte result = getCameraFeatureManager().getByteValueFromCapabilityTag(
                CameraConstants.HN_MMI_LASER_CALIBRATE_START_TYPE);
        mStartType = (result == (byte) 0x80) ? MmiConstants.START_TYPE_KEY_VOLUME_DOWN : result;
        MmiLog.info(mLogTag, "initStartType, mStartType: ", mStartType);
        if (mStartType == MmiConstants.START_TYPE_COMPASS_DETECTION) {
            mMmiStartActionManager = MmiStartActionManager.getInstance(this);
            if (!mMmiStartActionManager.registerScene(1, this)) {
                MmiLog.error(mLogTag, "initStartType, register compass scene fail");
                mMmiStartActionManager.clear();
            }
        }
    }

    /**
     * Stopped either locally or because the item was marked finished through MmiItemManager.
     */
    private boolean isProcessStopped() {
        MmiLog.info(mLogTag, "isProcessStopped, mShouldStopTest: ", mIsTestStopped);
        return mIsTestStopped || MmiItemManager.isTestFinished();
    }

    private boolean isFeatureIndexValid(int index) {
        return index >= 0 && index < mFeatureList.size();
    }

    /**
     * Out-of-range indexes count as needing a trigger.
     */
    private boolean isTriggerNeeded(int index) {
        return !isFeatureIndexValid(index) || mFeatureList.get(index).isCommandNeeded();
    }

    /**
     * Flattens the nested configuration: each inner list is a group, each string is
     * "name:command:time", and every entry records its group index and its position within the
     * group. Unparseable numbers become -999. Example: [["a:1:500","b:2:900"],["c:3:2000"]] yields
     * a(0,0), b(0,1) and c(1,0); a and c need a trigger, and b follows a automatically.
     */
    private List<LaserFeatureParameter> getLaserConfigList() {
        MmiLog.info(mLogTag, "getLaserConfigList, start");
        List<LaserFeatureParameter> retList = new LinkedList<>();
        LinkedList<LinkedList<String>> configList =
                getCameraFeatureManager().getLaserCalibrateConfig();
        int firstIndex = 0;
        int secondIndex = 0;
        for (LinkedList<String> configuredItems : configList) {
            if (configuredItems == null) {
                MmiLog.error(mLogTag, "getLaserConfigList, configuredItems is null");
                continue;
            }
            for (String configuredItem : configuredItems) {
                if (configuredItem == null) {
                    MmiLog.error(mLogTag, "getLaserConfigList, configuredItem is null");
                    continue;
                }
                String[] configuredParameters = configuredItem.split(":");
                // A short entry stops parsing: entries read before it are kept, and the rest,
                // including later groups, are dropped.
                if (configuredParameters == null
                        || configuredParameters.length < MIN_CAMERA_PARAMETER_LENGTH) {
                    MmiLog.error(mLogTag,
                            "getLaserConfigList, configured parameters length is invalid");
                    return retList;
                }
                LaserFeatureParameter parameter = new LaserFeatureParameter(
                        configuredParameters[FEATURE_NAME_INDEX].trim(),
                        MmiCommonUtil.parseInt(
                                configuredParameters[FEATURE_CMD_ID_INDEX].trim(), -999),
                        MmiCommonUtil.parseInt(
                                configuredParameters[FEATURE_TIME_INDEX].trim(), -999),
                        firstIndex, secondIndex);
                retList.add(parameter);
                secondIndex++;
            }
            secondIndex = 0;
            firstIndex++;
        }
        return retList;
    }

    /**
     * class LaserFeatureParameter
     */
    private class LaserFeatureParameter {
        /**
         * One configured feature step. mFeatureTime is the delay in ms before the next entry is
         * posted. A command id of -999 makes the entry count as already started and finished, so
         * it never blocks the entry after it. The first entry of each group needs an operator
         * trigger.
         */
        private String mFeatureName;

        private int mFeatureCommandId;

        private int mFeatureTime;

        private int mFirstDimensionIndex;

        private int mSecondDimensionIndex;

        private boolean mIsFinished;

        private boolean mIsStarted;

        private boolean mIsCommandNeeded;

        LaserFeatureParameter(String featureName, int featureCommandId, int featureTime,
                int firstIndex,
                int secondIndex) {
            mFeatureName = featureName;
            mFeatureCommandId = featureCommandId;
            mFeatureTime = featureTime;
            mFirstDimensionIndex = firstIndex;
            mSecondDimensionIndex = secondIndex;
            mIsFinished = (featureCommandId == -999);
            mIsStarted = (featureCommandId == -999);
            mIsCommandNeeded = (firstIndex == -999 || secondIndex == 0);
        }

        /**
         * Every setter and getter here logs the full entry state on each access.
         */
        private void setFinished(boolean isFinished) {
            mIsFinished = isFinished;
            logFeatureState("setFinished");
        }

        private void setStarted(boolean isStarted) {
            mIsStarted = isStarted;
            logFeatureState("setStarted");
        }

        private boolean isFinished() {
            logFeatureState("isFinished");
            return mIsFinished;
        }

        private boolean isStarted() {
            logFeatureState("isStarted");
            return mIsStarted;
        }

        private boolean isCommandNeeded() {
            logFeatureState("isCommandNeeded");
            return mIsCommandNeeded;
        }

        private void logFeatureState(String cmd) {
            MmiLog.info(mLogTag, cmd,
                    ", mFeatureName: ", mFeatureName,
                    ", mFeatureCommandId: ", mFeatureCommandId,
                    ", mFirstDimensionIndex: ", mFirstDimensionIndex,
                    ", mSecondDimensionIndex: ", mSecondDimensionIndex,
                    ", mIsFinished: ", mIsFinished,
                    ", mIsStarted: ", mIsStarted,
                    ", mIsCommandNeeded: ", mIsCommandNeeded);
        }
    }

    /**
     * class FeatureParameter
     */
    private static class FeatureParameter {
        /**
         * One default-path step: a command id, a hint resource and, when mIsDepending is set, the
         * mSubItemsResults slot that must be true before the step may run.
         */
        private int mFeatureCmd;
        private int mHintResId;
        private int mDependIdx;
        private boolean mIsDepending;

        private FeatureParameter(int featureCmd, int hintResId, int dependIdx, boolean isDepending) {
            mFeatureCmd = featureCmd;
            mHintResId = hintResId;
            mDependIdx = dependIdx;
            mIsDepending = isDepending;
        }
    }
}
