/*
 * Runs a PDAF calibration test on the camera preview, started by the volume-down key, an on-screen
 * button or a compass scene, depending on a system property read in initTestParameter. Every start
 * path checks isReadyToStart and then calls startPdafCalibrationSpecPosition. In the multi-camera
 * setup, mCameraIdList holds positions, each with a list of camera IDs: mTestPositionIndex steps
 * through positions and mPositionFeatureIndex steps through the cameras at the current position.
 * While mIsCalibrating is set, each non-first preview frame is polled by
 * checkPdafCalibrationResult. A zero result advances to the next camera or position, or finishes
 * the item; any other value is decoded into an error code and reported as a failure through
 * mUiHandler.
 */
package com.hihonor.mmitest.items.camera;

import android.graphics.Color;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;
import android.os.Message;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiCameraManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.controller.MmiStartActionManager;
import com.hihonor.mmitest.model.interfaces.MmiSceneListener;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiCondition;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Arrays;
import java.util.LinkedList;

public class PdafCalibrateTest extends CameraBase implements MmiSceneListener {
    /**
     * Property key for the start type, read in initTestParameter with 2 passed as the second
     * argument.
     */
    private static final String CONFIG_PDAF_CALIB_START_TYPE = "ro.mmi.pdaf_calib_start_type";

    // Execution of calibration data: error code
    private static final int PDAF_MAIN_CAMERA_FAILED = 1;
    /**
     * Values compared against the high nibble of the calibration result in formatErrorCodeAndInfo.
     */
    private static final int PDAF_SUB_CAMERA_FAILED = 2;
    private static final int PDAF_MAIN_SUB_CAMERA_FAILED = 3;

    /**
     * States passed both as the msg.obj of MSG_UPDATE_TEST_VIEW and directly to updateUiHintView.
     */
    private static final int TEST_STATE_IDLE = 0;
    private static final int TEST_STATE_TESTING = 1;

    /**
     * Masks that split a result byte: for 0x35, (0x35 & 0xff) >> 4 gives 3 and 0x35 & 0xf gives 5;
     * bits above the lowest byte never reach the high part.
     */
    private static final int RESULT_HIGH_BIT_MASK = 0Xff;
    private static final int RESULT_HIGH_VALUE_OFFSET = 4;
    private static final int RESULT_LOW_BIT_MASK = 0Xf;

    /**
     * Zero means no camera has been started at the current position, and no position has been
     * started in the run.
     */
    private static final int INDEX_INIT = 0;
    private static final int MSG_UPDATE_TEST_VIEW = 0;

    /**
     * Default used until initTestParameter overwrites it from the property.
     */
    private int mStartType = MmiConstants.START_TYPE_KEY_VOLUME_DOWN;
    /**
     * Set once a calibration command is sent and cleared when a defined result arrives; it gates
     * polling in onPreview and any new start in isReadyToStart.
     */
    private boolean mIsCalibrating = false;
    /**
     * Incremented before a position's first camera runs, so during the n-th position it equals n;
     * it is also the index getPositionCameraIdList reads.
     */
    private int mTestPositionIndex = INDEX_INIT;

    /**
     * Number of cameras already started at the current position; while it is non-zero,
     * isReadyToStart refuses a new trigger.
     */
    private int mPositionFeatureIndex = INDEX_INIT;

    /**
     * Outer list is positions and inner lists are camera IDs; an empty outer list selects the
     * single-camera path in isMultiCameraConfig.
     */
    private LinkedList<LinkedList<Byte>> mCameraIdList = new LinkedList<>();
    private LinkedList<Byte> mPositionCameraIdList = new LinkedList<>();
    /**
     * Camera under calibration, used as the lookup key for the error code and in log info; it
     * stays 1 unless multi-camera data is loaded.
     */
    private byte mCurrentCameraId = 1;

    /**
     * Both filled by formatErrorCodeAndInfo and sent together in the failure message.
     */
    private String mResultInfo = null;
    private int mCurrentErrorCode = MmiErrorCode.PDAF_CALIBRATE_RESULT_FAILED;

    // Records the mapping between the camera ID and the error code.
    private SparseIntArray mErrorCodeHashMap = new SparseIntArray();

    /**
     * Only created when the start type is compass detection.
     */
    private MmiStartActionManager mMmiStartActionManager = null;

    /**
     * Posts hint updates from the preview result path to the thread whose looper this Handler was
     * bound to when it was built.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            MmiLog.info(mLogTag, "handleMessage, id: ", msg.what);
            if (msg.what == MSG_UPDATE_TEST_VIEW) {
                // msg.obj holds the int state autoboxed by Message.obtain, so this cast unboxes
                // it.
                int state = (int) msg.obj;
                updateUiHintView(state);
            }
        }
    };

    @Override
    public void onSceneMatched() {
        MmiLog.info(mLogTag, "onSceneMatched");
        // Scene events are ignored unless the compass start type is configured.
        if (mStartType == MmiConstants.START_TYPE_COMPASS_DETECTION) {
            if (mMmiStartActionManager != null) {
                mMmiStartActionManager.resetStateValue(1);
            }
            // If the test cannot start when the scene matches, the item is skipped in favour of
            // the next one.
            if (isReadyToStart()) {
                startPdafCalibrationSpecPosition();
            } else {
                startNextTestItem();
            }
        }
    }

    @Override
    public void onSceneUnMatched() {
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view != null && view.getId() == R.id.action_button) {
            if (isReadyToStart()) {
                MmiLog.info(mLogTag, "onClick, button is clicked.");
                startPdafCalibrationSpecPosition();
            }
        }
    }

    @Override
    public void onPreview(CaptureResult result, boolean isFirstFrame) {
        super.onPreview(result, isFirstFrame);
        // The first frame is handled by processOnFirstFrame; results are only polled while a
        // calibration command is pending.
        if (!isFirstFrame && mIsCalibrating) {
            checkPdafCalibrationResult(result);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Null and repeated key events are consumed, so holding the key cannot send a second
        // start.
        if (event != null && event.getRepeatCount() <= 0) {
            MmiLog.info(mLogTag, "onKeyDown, keyCode: ", keyCode);
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                MmiLog.info(mLogTag, "onKeyDown, mIsPreviewing: ", mIsPreviewing,
                    ", mIsCalibrating: ", mIsCalibrating);
                // Volume-down only starts calibration under its own start type; otherwise the key
                // falls through to the superclass.
                if (mStartType == MmiConstants.START_TYPE_KEY_VOLUME_DOWN) {
                    if (isReadyToStart()) {
                        startPdafCalibrationSpecPosition();
                        return true;
                    }
                }
            }
        } else {
            MmiLog.warn(mLogTag, "onKeyDown, illegal key event");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void initTestParameter() {
        super.initTestParameter();
        mStartType = MmiPropertyManager.getItemStartType(
            CONFIG_PDAF_CALIB_START_TYPE, 2);
        // If trigger is compass, register the compass scene.
        if (mStartType == MmiConstants.START_TYPE_COMPASS_DETECTION) {
            mMmiStartActionManager = MmiStartActionManager.getInstance(this);
            // On a failed registration the method returns before the multi-camera lists load, so
            // mCameraIdList stays empty and the single-camera path is used.
            if (!mMmiStartActionManager.registerScene(1, this)) {
                mMmiStartActionManager.clear();
                MmiLog.error(mLogTag, "initTestParameter, register compass scene fail");
                return;
            }
        }
        // Obtain information about multi-cameras.
        boolean isMultiCameraSupported = getCameraFeatureManager().isMultiCameraSupported();
        // mTestPositionIndex and mPositionFeatureIndex are still zero here, so this loads the
        // first position's list and its first camera ID.
        if (isMultiCameraSupported) {
            mCameraIdList = getCameraFeatureManager().getPdafCalibrateCameraId();
            mPositionCameraIdList = getPositionCameraIdList();
            mCurrentCameraId = getCurrentMultiCameraId();
        }
        MmiLog.info(mLogTag, "initTestParameter, mStartType: ",
            mStartType, ", mIsMultiCameraSupported: ", isMultiCameraSupported);
    }

    @Override
    protected int getTestCameraId() {
        return MmiCameraManager.getLogicalMultiCameraId(this);
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.PDAF_CALIBRATE_CAMERA_OPEN_FAILED;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.PDAF_CALIBRATE_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected boolean needDoTouchAutoFocus() {
        MmiLog.info(mLogTag, "needDoAutoFocus false");
        return false;
    }

    @Override
    protected void setPreviewParameter() {
        MmiLog.info(mLogTag, "setPreviewParameter, overwrite to do nothing");
        return;
    }

    @Override
    protected void processOnFirstFrame() {
        super.processOnFirstFrame();
        // Shows the idle hint only between positions, so a first frame that arrives while a
        // position's cameras are still being run does not reset the hint.
        if (mPositionFeatureIndex == INDEX_INIT) {
            MmiLog.info(mLogTag, "processOnFirstFrame, mPositionFeatureIndex: ",
                    mPositionFeatureIndex);
            updateUiHintView(TEST_STATE_IDLE);
        }
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // Drops pending hint updates so none touch the views after the item stops.
        mHandler.removeMessages(MSG_UPDATE_TEST_VIEW);
        if (mStartType == MmiConstants.START_TYPE_COMPASS_DETECTION) {
            if (mMmiStartActionManager != null) {
                mMmiStartActionManager.unregisterScene(1, this);
            }
        }
    }

    @Override
    protected void setTestFailed(int result, String message) {
        // Marks the item unfinished in addition to the superclass failure handling.
        super.setTestFailed(result, message);
        MmiItemManager.setTestUnfinished();
    }

    /**
     * Check whether the operation button can be clicked.
     *
     * @return return true if the test item and condition are ready.
     */
    private boolean isReadyToStart() {
        // A start needs a running preview, an unfinished item, no pending result, and no position
        // left half done.
        boolean isTestItemReady = !MmiItemManager.isTestFinished() && mIsPreviewing;
        boolean isTestConditionReady = !mIsCalibrating && mPositionFeatureIndex == INDEX_INIT;
        return isTestItemReady && isTestConditionReady;
    }

    /**
     * Update prompt text by test state.
     *
     * @param state indicating test state, 0: TEST_STATE_IDLE, 1: TEST_STATE_TESTING.
     */
    private void updateUiHintView(int state) {
        if (mActionButton == null || mHintTextView == null || mTitleTextView == null) {
            MmiLog.error(mLogTag,
                "updateUiHintView, failed for mActionButton or mHintTextView or mTitleTextView is null");
            return;
        }
        MmiLog.info(mLogTag, "updateUiHintView, state: ", state);
        String hintMessage = "";
        switch (state) {
            case TEST_STATE_IDLE:
                MmiCondition.setViewCenterInRelativeLayout(mLayoutView, mHintTextView);
                mHintTextView.setTextColor(Color.YELLOW);
                mHintTextView.setVisibility(View.VISIBLE);
                // The title is set only the first time it is shown.
                if (mTitleTextView.getVisibility() != View.VISIBLE) {
                    mTitleTextView.setVisibility(View.VISIBLE);
                    mTitleTextView.setText(R.string.pdaf_calibration_test);
                }
                // Only the button start type shows and enables the action button; other types just
                // get a text hint.
                if (mStartType == MmiConstants.START_TYPE_BUTTON) {
                    mActionButton.setText(R.string.pdaf_calibrate_start);
                    mActionButton.setVisibility(View.VISIBLE);
                    mActionButton.setEnabled(true);
                    hintMessage = getString(R.string.start_hint_button);
                } else {
                    hintMessage = getString(R.string.start_hint_volume_down_key);
                }
                break;

            case TEST_STATE_TESTING:
                hintMessage = getString(R.string.calibrating);
                if (mStartType == MmiConstants.START_TYPE_BUTTON) {
                    mActionButton.setEnabled(false);
                }
                break;

            default:
                MmiLog.error(mLogTag, "updateUiHintView, invalid test state");
                break;
        }

        // While testing in the multi-camera setup, the hint is prefixed with the camera ID read at
        // the current feature index, e.g. "Camera 2", a line separator, then the calibrating text.
        if (isMultiCameraConfig() && state != TEST_STATE_IDLE) {
            hintMessage = "Camera " + getCurrentMultiCameraId() + System.lineSeparator() + hintMessage;
        }
        mHintTextView.setText(hintMessage);
    }

    /**
     * Start calibration for the new point.
     */
    private void startPdafCalibrationSpecPosition() {
        MmiLog.info(mLogTag, "startPdafCalibrationSpecPosition, mTestPositionIndex: ",
                mTestPositionIndex);
        // Once every position has been started, a further start only logs an error and sends
        // nothing.
        if (isMultiCameraConfig()) {
            if (mTestPositionIndex < mCameraIdList.size()) {
                // The position list is fetched before the index is incremented, because
                // getPositionCameraIdList reads mTestPositionIndex.
                mPositionCameraIdList = getPositionCameraIdList();
                mTestPositionIndex++;
                startPdafCalibration();
            } else {
                MmiLog.error(mLogTag,
                        "startPdafCalibrationSpecPosition, invalid configure, total Position number: ",
                        mCameraIdList.size());
            }
        } else {
            startPdafCalibration();
        }
    }

    /**
     * Send the command to run the calibration command at this position.
     */
    private void startPdafCalibration() {
        // Runs before mPositionFeatureIndex is incremented, so the hint names the camera about to
        // be calibrated rather than the next one.
        updateUiHintView(TEST_STATE_TESTING);
        if (isMultiCameraConfig()) {
            // Reads the ID at the current feature index, then increments, so mPositionFeatureIndex
            // ends up counting the cameras started.
            mCurrentCameraId = getCurrentMultiCameraId();
            mPositionFeatureIndex++;
            startWithNewParameter(mCurrentCameraId);
            MmiLog.info(mLogTag, "start calibrate, mCurrentCameraId: ", mCurrentCameraId);
        } else {
            // Single-camera setup sends one command, and its result goes through the same check as
            // the multi-camera path.
            getCameraFeatureManager().startPdafCalibrateTest();
        }
        // Set last, so polling begins on the next non-first preview frame.
        mIsCalibrating = true;
    }

    /**
     * To view the PDAF calibration result status,
     * first check whether the current position is sucessful,
     * determine whether to exit the test by the number of feature items,
     * and check whether to exit the test by the number of data queue groups.
     */
    private void checkPdafCalibrationResult(CaptureResult checkedResult) {
        // An undefined value means no result yet; mIsCalibrating stays set and the next frame
        // polls again.
        int result = getCameraFeatureManager().getCameraFeatureTestResult(checkedResult, 6);
        if (result == CameraConstants.UNDEFINED_RESULT_VALUE) {
            return;
        }
        // Cleared before branching, so later frames stop polling unless startPdafCalibration sets
        // it again.
        mIsCalibrating = false;

        //Used to identify test results for logs.
        String currentPositionTestInfo = "[" + mCurrentCameraId + ", "
                + mTestPositionIndex + ", " + mPositionFeatureIndex + "]";
        if (result == 0) {
            MmiLog.info(mLogTag, "checkPdafCalibrationResult, PDAFCalibrate success: ",
                    currentPositionTestInfo);
            //Determine whether the test exits or needs to be performed again.
            if (mPositionFeatureIndex >= mPositionCameraIdList.size()) {
                MmiLog.info(mLogTag,
                        "checkPdafCalibrationResult, Features in this position Calibrate successfully");
                mPositionFeatureIndex = INDEX_INIT;
                // mTestPositionIndex was incremented when this position started, so it equals the
                // number of positions completed.
                if (mTestPositionIndex >= mCameraIdList.size()) {
                    MmiLog.info(mLogTag,
                            "checkPdafCalibrationResult, Features in all positions Calibrate successfully");
                    mTestPositionIndex = INDEX_INIT;
                    MmiItemManager.setTestFinished();
                    Message.obtain(mUiHandler, CameraBase.MSG_START_NEXT_ITEM).sendToTarget();
                } else {
                    // More positions remain: the hint returns to idle, and the next position waits
                    // for another trigger.
                    Message.obtain(mHandler, MSG_UPDATE_TEST_VIEW, TEST_STATE_IDLE).sendToTarget();
                    MmiLog.info(mLogTag,
                            "checkPdafCalibrationResult, mores features needs calibrating in other positions");
                }
            } else {
                startPdafCalibration();
            }
        } else {
            formatErrorCodeAndInfo(result, currentPositionTestInfo);
            // A non-zero result ends the item as failed, with the decoded error code and the info
            // string built from the high nibble, low nibble and position triple.
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                mCurrentErrorCode, 0, "ErrorInfo: " + mResultInfo).sendToTarget();
        }
    }

    /**
     * Read and format the error code and record the detailed result information.
     * @param result results of calibration for PDAF features.
     * @param currentPositionTestInfo details of the current position information.
     */
    private void formatErrorCodeAndInfo(int result, String currentPositionTestInfo) {
        MmiLog.info(mLogTag, "formatErrorCodeAndInfo, result: ",
                result, ", currentPositionTestInfo: ", currentPositionTestInfo);
        // For result 0x2B, resultHigh is 2 and resultDown is 11.
        int resultHigh = ((result & RESULT_HIGH_BIT_MASK) >> RESULT_HIGH_VALUE_OFFSET);
        int resultDown = (result & RESULT_LOW_BIT_MASK);
        // Initialize the error cause.
        mErrorCodeHashMap.put(mCurrentCameraId, MmiErrorCode.PDAF_CALIBRATE_RESULT_FAILED);
        switch (resultHigh) {
            case PDAF_MAIN_CAMERA_FAILED:
                mErrorCodeHashMap.put(6, MmiErrorCode.PDAF_CALIBRATE_RESULT_FIRST_CAMERA_FAILED);
                mErrorCodeHashMap.put(10, MmiErrorCode.PDAF_CALIBRATE_RESULT_FIRST_CAMERA_FAILED);
                mErrorCodeHashMap.put(2, MmiErrorCode.PDAF_CALIBRATE_RESULT_FIRST_CAMERA_FAILED);
                mErrorCodeHashMap.put(4, MmiErrorCode.PDAF_CALIBRATE_RESULT_SECOND_CAMERA_FAILED);
                mErrorCodeHashMap.put(8, MmiErrorCode.PDAF_CALIBRATE_RESULT_THIRD_CAMERA_FAILED);
                break;

            case PDAF_SUB_CAMERA_FAILED:
                mErrorCodeHashMap.put(6, MmiErrorCode.PDAF_CALIBRATE_RESULT_SECOND_CAMERA_FAILED);
                mErrorCodeHashMap.put(10, MmiErrorCode.PDAF_CALIBRATE_RESULT_THIRD_CAMERA_FAILED);
                break;

            case PDAF_MAIN_SUB_CAMERA_FAILED:
                mErrorCodeHashMap.put(6, MmiErrorCode.PDAF_CALIBRATE_RESULT_FIRST_SECOND_CAMERA_FAILED);
                mErrorCodeHashMap.put(10, MmiErrorCode.PDAF_CALIBRATE_RESULT_FIRST_THIRD_CAMERA_FAILED);
                break;

            default:
                MmiLog.error(mLogTag, "formatErrorCodeAndInfo, invalid resultHigh");
                break;
        }
        mResultInfo = resultHigh + ", " + resultDown + ", " + currentPositionTestInfo;
        // The key was put just above, so this lookup always finds a value; clearing the map keeps
        // one call's overrides from leaking into the next.
        mCurrentErrorCode = mErrorCodeHashMap.get(mCurrentCameraId);
        mErrorCodeHashMap.clear();
    }

    /**
     * Execute the command calibrated in this position.
     *
     * @param cameraId index of camera.
     */
    private void startWithNewParameter(byte cameraId) {
        // Set the camera id mask of the next pdaf_calib.
        getCameraFeatureManager().setMultiCameraMask(cameraId);
        // Set pdaf_calib Status, i.e. that this position needs to be calibrated.
        getCameraFeatureManager().setPadfCalibrateTestState((byte) 1);

        // The picture size depends on the camera ID; the preview is restarted only when
        // setPictureSize returns false.
        Size pictureSize = getCameraFeatureManager().getPictureSizeByMultiCameraId(cameraId);
        if (!getCameraFeatureManager().setPictureSize(pictureSize)) {
            getCameraFeatureManager().restartPreview();
        }
    }

    /**
     * Get camera ID information from the configuration list.
     */
    private LinkedList<Byte> getPositionCameraIdList() {
        LinkedList<Byte> positionCameraIdList = new LinkedList<>();
        // Returns an empty list when there are no positions or all have been consumed;
        // getCurrentMultiCameraId then falls back to 1.
        if (mCameraIdList == null || mTestPositionIndex >= mCameraIdList.size()) {
            return positionCameraIdList;
        }
        // Returns the inner list held in mCameraIdList itself, so the caller shares it with the
        // configuration.
        positionCameraIdList = mCameraIdList.get(mTestPositionIndex);
        MmiLog.info(mLogTag, "getPositionCameraIdList, position camera id list: ",
                Arrays.toString(positionCameraIdList.toArray()));
        return positionCameraIdList;
    }

    /**
     * Obtains the camera ID of the current position.
     */
    private byte getCurrentMultiCameraId() {
        // Returns 1 when the list is missing or every camera at this position has been started,
        // e.g. a list of size 2 with an index of 2.
        if (mPositionCameraIdList == null || mPositionFeatureIndex >= mPositionCameraIdList.size()) {
            MmiLog.error(mLogTag, "getCurrentMultiCameraId, failed for mPositionCameraIdList: ",
                    mPositionCameraIdList + ", mPositionFeatureIndex: ", mPositionFeatureIndex);
            return 1;
        }
        MmiLog.info(mLogTag, "getCurrentMultiCameraId, mPositionFeatureIndex: ",
                mPositionFeatureIndex, ", Current multi camera id: ", mCurrentCameraId);
        return mPositionCameraIdList.get(mPositionFeatureIndex);
    }

    /**
     * Check whether the test item is a multi-camera test item.
     *
     * @return true if is multi-camera.
     */
    private boolean isMultiCameraConfig() {
        // Multi-camera mode depends only on whether any positions were loaded in
        // initTestParameter.
        return mCameraIdList != null && mCameraIdList.size() > 0;
    }
}
