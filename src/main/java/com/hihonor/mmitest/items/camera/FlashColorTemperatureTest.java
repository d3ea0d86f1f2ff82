/*
 * Runs a camera flash test over one or more groups read from a capability string, where each group
 * sets a title, a camera mask and a start trigger (button, volume-down key or automatic). Within a
 * group, startCttAction sets parameters for one capture and posts a take-picture message.
 * onPictureTaken reads a result code from the JPEG's EXIF description and restarts preview on
 * success, and the first preview frame then calls startCttAction for the next capture. Once the
 * capture count passes the total, checkProcessResult posts a message to mHandler, which either
 * finishes the item or moves to the next group. Starting needs both the light state from preview
 * results and a foolproof policy check, and every failure goes to mUiHandler as MSG_TEST_FAILED.
 */
package com.hihonor.mmitest.items.camera;

import android.content.Context;
import android.graphics.Color;
import android.hardware.camera2.CaptureResult;
import android.media.ExifInterface;
import android.media.Image;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Size;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiCameraManager;
import com.hihonor.mmitest.controller.MmiFoolproofManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.model.ItemConstant;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiCondition;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

/**
 * mUiHandler, mCameraFeaturesManager, mLogTag and the views are inherited from CameraBase, whose
 * hooks (initTestParameter, onPreview, onPictureTaken, processOnFirstFrame) drive the capture loop
 * below.
 */
public class FlashColorTemperatureTest extends CameraBase {
    /**
     * Result codes parsed from the EXIF image description; checkPicDataResult maps each non-zero
     * one to its own error code and message.
     */
    private static final int CHECK_PICTURE_SUCCESS = 0;
    private static final int CHECK_PICTURE_FAIL = 1;
    private static final int CHECK_PICTURE_DUAL_FLASHLIGHT_FAIL = 2;
    private static final int CHECK_PICTURE_WARM_FLASHLIGHT_FAIL = 3;
    private static final int CHECK_PICTURE_COLD_FLASHLIGHT_FAIL = 4;
    private static final int CHECK_PICTURE_TARGET_POSITION_FAIL = 5;

    /**
     * Third state for updateUiHintView, used between groups to re-enable the action button.
     */
    private static final int BUTTON_STATE_RESET = 2;
    private static final int TEST_STATE_IDLE = 0;
    private static final int TEST_STATE_TESTING = 1;
    /**
     * The only message mHandler handles; stopTestItem removes pending copies.
     */
    private static final int MSG_START_NEXT_GROUP_TEST = 0;
    /**
     * Positions of the three comma-separated fields of one group in the capability string.
     */
    private static final int INDEX_CTT_TEST_TITLE = 0;
    private static final int INDEX_CAMERA_MASK = 1;
    private static final byte DEFAULT_CAMERA_MARK = 6;
    private static final int INDEX_TEST_START_TYPE = 2;
    private static final int DEFAULT_START_TYPE = 1;
    /**
     * A group with any other field count makes getCameraParameterList reject the whole string.
     */
    private static final int CAMERA_PARAMETER_LENGTH = 3;
    private static final String DEFAULT_TITLE = "Dual-Camera CTT Test";
    private static final String FEATURE_COMPASS_CUSTOMIZE = "ro.mmi.ctt_support_compass_customize";

    /**
     * Delay in milliseconds between setting capture parameters and posting MSG_TAKE_PICTURE.
     */
    private static final long TAKE_PICTURE_DELAY_TIME = 100;
    /**
     * Number of preview results counted before the automatic start type may begin.
     */
    private static final int TIMES_GET_ENV_STATE_IN_AUTO_MODE = 3;
    /**
     * Values passed per capture: capture n (1-based mCount) uses entry n-1, e.g. the third capture
     * uses 135; counts above 8 fall back to the first entry.
     */
    private static final int[] ARRAY_CURRENT_INDEXS = {
            112, 207, 135, 159, 183, 239, 271, 303
    };
    /**
     * Replaced by getDualFlashCaptureCount in initStatus; it stays 8 only when the features
     * manager is null.
     */
    private int mTotalCaptureCount = 8;
    /**
     * 1-based number of the current capture in the group; reaching mTotalCaptureCount + 1 triggers
     * the result check instead of a capture.
     */
    private int mCount = 0;
    /**
     * Count of pictures that passed checkPicData in this group; also numbers the picture file.
     */
    private int mJpegIndex = 0;
    /**
     * Set after a picture passes, so the next first preview frame continues the loop; cleared
     * before each capture.
     */
    private boolean mIsTakePicture = false;
    /**
     * Once true, onPreview stops updating the light state and the volume key no longer starts a
     * run; cleared per group.
     */
    private boolean mIsTestStarted = false;
    private boolean mIsEnvStateOk = false;
    /**
     * Capped at TIMES_GET_ENV_STATE_IN_AUTO_MODE and never reset, so later groups in auto mode
     * start on their first preview result.
     */
    private int mPreviewCount = 0;
    /**
     * Index into mCameraParamList of the group being tested.
     */
    private int mIndexOfCameraIdMaskList = 0;
    private String mTestTitle = DEFAULT_TITLE;
    private byte mTestCameraMask = DEFAULT_CAMERA_MARK;
    private int mTestStartType = DEFAULT_START_TYPE;
    private List<CameraParameter> mCameraParamList = new LinkedList<>();
    private FoolproofPolicy mFoolproofPolicy = null;

    private Handler mHandler =
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg == null) {
                        MmiLog.error(mLogTag, "handleMessage fail, msg is null");
                        return;
                    }
                    MmiLog.info(mLogTag, "handleMessage, message id: ", msg.what);
                    switch (msg.what) {
                        case MSG_START_NEXT_GROUP_TEST:
                            // With two groups, finishing index 0 gives 1 >= 2, so the next group
                            // starts; finishing index 1 gives 2 >= 2, so the item ends.
                            if (mCameraParamList != null
                                    && mIndexOfCameraIdMaskList + 1 >= mCameraParamList.size()) {
                                MmiItemManager.setTestFinished();
                                Message.obtain(mUiHandler, CameraBase.MSG_START_NEXT_ITEM).sendToTarget();
                            } else {
                                switchToNextColorTemperatureItem();
                            }
                            break;
                        default:
                            MmiLog.warn(mLogTag, "handleMessage, msg type not support");
                            break;
                    }
                }
            };

    /**
     * Button start for the default start type; checkEnvStateReady posts the failure itself, while
     * a compass failure only logs here and the policy shows its own hints.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == null) {
            MmiLog.error(mLogTag, "onClick fail, view is null");
            return;
        }
        if (view.getId() == R.id.action_button) {
            MmiLog.info(mLogTag, "Button is clicked");
            if (!checkEnvStateReady()) {
                MmiLog.error(mLogTag, "onClick, env state is not ready");
                return;
            }
            if (!checkCompassEnvReady()) {
                MmiLog.error(mLogTag, "onClick, Compass env state is not ready");
                return;
            }
            // Disables the button for the whole run; switchToNextColorTemperatureItem re-enables
            // it for the next group.
            updateUiHintView(TEST_STATE_TESTING);
            startCttAction();
        }
    }

    /**
     * Repeated key events are consumed without action, and after the test is stopped every key
     * goes to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event == null || event.getRepeatCount() > 0) {
            return true;
        }
        MmiLog.info(mLogTag, "keyCode: ", keyCode);
        if (mIsTestStopped) {
            return super.onKeyDown(keyCode, event);
        }
        // start type 2: the test is started by key press
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                && mTestStartType == MmiConstants.START_TYPE_KEY_VOLUME_DOWN
                && !mIsTestStarted) {
            // A dark environment posts a failure and lets the base class handle the key; a compass
            // mismatch consumes the key without starting.
            if (!checkEnvStateReady()) {
                return super.onKeyDown(keyCode, event);
            }
            if (checkCompassEnvReady()) {
                updateUiHintView(TEST_STATE_IDLE);
                startCttAction();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Each preview result refreshes the light state until a run starts; a null features manager
     * forces the state to not ready.
     */
    @Override
    public void onPreview(CaptureResult partialResult, boolean firstFrame) {
        super.onPreview(partialResult, firstFrame);
        if (mIsTestStarted) {
            return;
        }
        if (mCameraFeaturesManager == null) {
            MmiLog.error(mLogTag, "onPreview, mCameraFeaturesManager is null");
            mIsEnvStateOk = false;
            return;
        }
        mIsEnvStateOk = mCameraFeaturesManager.isEnvStateReady(partialResult);
        if (mPreviewCount < TIMES_GET_ENV_STATE_IN_AUTO_MODE) {
            mPreviewCount++;
        }
        // start type 3: the test starts automatically once the environment state is checked
        if (mTestStartType == MmiConstants.START_TYPE_AUTO
                && mPreviewCount == TIMES_GET_ENV_STATE_IN_AUTO_MODE) {
            if (!checkEnvStateReady()) {
                return;
            }
            if (checkCompassEnvReady()) {
                startCttAction();
            } else {
                Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                        MmiErrorCode.CTT_CHECK_COMPASS_STATE_NOT_READY, 0, "Compass env is abnormal!")
                        .sendToTarget();
            }
        }
    }

    /**
     * Reads the file named by getPictureFileName with the current mJpegIndex, so the index must be
     * incremented only after the check.
     */
    @Override
    public void onPictureTaken(Image data) {
        super.onPictureTaken(data);
        String savePath = null;
        try {
            savePath = getPictureFileName().getCanonicalPath();
        } catch (IOException e) {
            MmiLog.error(mLogTag, "onPictureTaken, get file path fail");
        }
        if (checkPicData(savePath)) {
            MmiLog.info(mLogTag, "onPictureTaken, checkPicData success, mJpegIndex: ", mJpegIndex);
            mIsTakePicture = true;
            // Counting the picture and restarting preview makes the next first frame call
            // startCttAction; on failure, checkPicData has already posted the failure and the loop
            // stops.
            mJpegIndex++;
            startPreview();
        } else {
            MmiLog.error(mLogTag, "onPictureTaken, checkPicData fail, mJpegIndex: ", mJpegIndex);
        }
    }

    @Override
    protected int getTestCameraId() {
        return MmiCameraManager.getLogicalMultiCameraId(this);
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.CTT_OPEN_CAMERA_EXCEPTION;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.CTT_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected boolean needDoTouchAutoFocus() {
        return false;
    }

    /**
     * Returns a 0x0 size when the features manager is missing; otherwise the size depends on the
     * current group's mask.
     */
    @Override
    protected Size getTargetPictureSize() {
        if (mCameraFeaturesManager == null) {
            return new Size(0, 0);
        }
        return mCameraFeaturesManager.getPictureSizeByMultiCameraId(mTestCameraMask);
    }

    /**
     * The foolproof policy is set up first; if it fails, the list and counters are left unset and
     * the compass policy has already reported the failure.
     */
    @Override
    protected void initTestParameter() {
        super.initTestParameter();
        MmiLog.info(mLogTag, "initTestParameter");

        mFoolproofPolicy = MmiPropertyManager.isFeatureSupported(FEATURE_COMPASS_CUSTOMIZE, false)
                ? new CompassFoolproofPolicy()
                : new FoolproofPolicy();
        if (!mFoolproofPolicy.initEnv(this)) {
            MmiLog.error(mLogTag, "initTestParameter, failed to init compass coupling "
                    + "foolproof env");
            return;
        }
        // Any malformed group yields an empty list and fails the test; a missing or unsupported
        // capability yields one default group.
        mCameraParamList = getCameraParameterList();
        if (MmiCommonUtil.isListEmpty(mCameraParamList)) {
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                    MmiErrorCode.CTT_TEST_CONFIG_INVALID, 0, "Camera Parameter Conf Invalid!")
                    .sendToTarget();
            return;
        }
        // initStatus must run before the first capture so mTotalCaptureCount comes from the
        // features manager.
        initStatus();
        getCurrentItemParameters();
    }

    @Override
    protected void setPreviewParameter() {
        MmiLog.info(mLogTag, "setPreviewParameter");
        if (mCameraFeaturesManager != null) {
            mCameraFeaturesManager.setMultiCameraMask(mTestCameraMask);
            mCameraFeaturesManager.setCttPreviewParameter();
        }
    }

    /**
     * For mJpegIndex 3 and mask 6 the file is CTT_3_mask_6.jpg in the app's private MMICamera
     * directory.
     */
    @Override
    protected File getPictureFileName() {
        return new File(
                this.getDir("MMICamera", Context.MODE_PRIVATE),
                "CTT_" + mJpegIndex + "_mask_" + mTestCameraMask + ".jpg");
    }

    /**
     * Releases the foolproof policy and drops any pending group switch so nothing runs after the
     * item stops.
     */
    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        if (mFoolproofPolicy != null) {
            mFoolproofPolicy.onCompleted();
        }
        mHandler.removeMessages(MSG_START_NEXT_GROUP_TEST);
    }

    /**
     * Resets the per-group counters only; the group index and start flags are handled by
     * switchToNextColorTemperatureItem.
     */
    private void initStatus() {
        if (mCameraFeaturesManager != null) {
            mTotalCaptureCount = mCameraFeaturesManager.getDualFlashCaptureCount();
        }
        mCount = 0;
        mJpegIndex = 0;
    }

    /**
     * Runs on every preview restart, and mIsTakePicture decides whether this restart continues the
     * capture loop or just shows the idle hints.
     */
    @Override
    protected void processOnFirstFrame() {
        super.processOnFirstFrame();
        updateUiHintView(TEST_STATE_IDLE);
        if (mIsTakePicture) {
            startCttAction();
        }
    }

    /**
     * Any missing view fails the whole test with a software error instead of updating part of the
     * UI.
     */
    private void updateUiHintView(int testState) {
        if (mActionButton == null || mHintTextView == null || mTitleTextView == null) {
            MmiLog.error(mLogTag, "updateUiHintView abort, mActionButton, mHintTextView "
                    + "or mTitleTextView is null");
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR,
                    0, null).sendToTarget();
            return;
        }
        MmiLog.info(mLogTag, "updateUiHintView, test state: ", testState);

        switch (testState) {
            case TEST_STATE_IDLE:
                // Only the default start type shows the button; its text is set only when it
                // changes from hidden to visible.
                if (mTestStartType == DEFAULT_START_TYPE) {
                    if (mActionButton.getVisibility() != View.VISIBLE) {
                        mActionButton.setVisibility(View.VISIBLE);
                        mActionButton.setText(R.string.dual_flashlight_calibrate_hint);
                    }
                } else {
                    mActionButton.setVisibility(View.GONE);
                }
                MmiCondition.setViewCenterInRelativeLayout(mLayoutView, mHintTextView);
                mHintTextView.setVisibility(View.VISIBLE);
                mHintTextView.setTextColor(Color.YELLOW);
                mHintTextView.setText(R.string.calib_hint);
                mTitleTextView.setText(mTestTitle);
                mTitleTextView.setVisibility(View.VISIBLE);
                break;
            case TEST_STATE_TESTING:
                mActionButton.setEnabled(false);
                break;
            // The button is re-enabled only if this group uses the button start and it is already
            // visible.
            case BUTTON_STATE_RESET:
                if (mTestStartType == DEFAULT_START_TYPE && mActionButton.getVisibility() == View.VISIBLE) {
                    mActionButton.setEnabled(true);
                }
                break;
            default:
                MmiLog.warn(mLogTag, "updateUiHintView, invalid test state");
                break;
        }
    }

    /**
     * With a total of 8, calls 1 to 8 each set parameters and post one picture, and call 9 checks
     * the result instead.
     */
    private void startCttAction() {
        if (mCameraFeaturesManager == null) {
            return;
        }
        mCount++;
        mIsTestStarted = true;
        MmiLog.info(mLogTag, "startCttAction, action count: ", mCount, ", mIsTestStarted: ",
                mIsTestStarted);
        if (mCount > mTotalCaptureCount) {
            checkProcessResult();
        } else {
            mIsTakePicture = false;
            // The first entry is a fallback in case mCount exceeds the table length.
            int currentValue = ARRAY_CURRENT_INDEXS[0];
            if (mCount > 0 && mCount <= ARRAY_CURRENT_INDEXS.length) {
                currentValue = ARRAY_CURRENT_INDEXS[mCount - 1];
            } else {
                MmiLog.warn(mLogTag, "startCttAction, Current value index is invalid, use the first one");
            }
            mCameraFeaturesManager.setCttPictureParameter(currentValue, mCount);
            mUiHandler.sendEmptyMessageDelayed(CameraBase.MSG_TAKE_PICTURE, TAKE_PICTURE_DELAY_TIME);
        }
    }

    /**
     * With a total of 8, a passing group has mJpegIndex 8 and mCount 9; any mismatch fails with a
     * software error.
     */
    private void checkProcessResult() {
        MmiLog.info(mLogTag, "checkProcessResult, mJpegIndex: ", mJpegIndex, ", mCount: ", mCount,
                ", mTotalCaptureCount: ", mTotalCaptureCount);
        if (mJpegIndex != mTotalCaptureCount || mCount - 1 != mTotalCaptureCount) {
            MmiLog.error(mLogTag, "checkProcessResult fail");
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR,
                    0, null).sendToTarget();
        } else {
            mHandler.sendEmptyMessage(MSG_START_NEXT_GROUP_TEST);
        }
    }

    /**
     * Posting MSG_TEST_FAILED is a side effect here, so callers only need to return on false.
     */
    private boolean checkEnvStateReady() {
        if (!mIsEnvStateOk) {
            MmiLog.error(mLogTag, "checkEnvStateReady status is mistake, just return false");
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                    MmiErrorCode.CTT_ENV_STATE_NOT_READY, 0, "Environment light is abnormal!")
                    .sendToTarget();
            return false;
        } else {
            return true;
        }
    }

    /**
     * The base policy always passes; the compass policy may show hints and a toast before
     * returning false.
     */
    private boolean checkCompassEnvReady() {
        if (mFoolproofPolicy == null || !mFoolproofPolicy.isFoolproofPrepared()) {
            MmiLog.error(mLogTag, "checkCompassEnvReady, compass is in wrong position");
            return false;
        }
        return true;
    }

    /**
     * The camera result is read from the image description tag; a file that cannot be read or has
     * no description fails the test.
     */
    private boolean checkPicData(String imagePath) {
        ExifInterface ext;
        try {
            ext = new ExifInterface(imagePath);
        } catch (IOException e) {
            MmiLog.error(mLogTag, "checkPicData, new ExifInterface failed for error");
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR,
                    0, null).sendToTarget();
            return false;
        }
        String resultStr = ext.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION);
        if (resultStr == null) {
            MmiLog.error(mLogTag, "checkPicData, ext.getAttribute return null");
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR,
                    0, null).sendToTarget();
            return false;
        }
        // A description that is not a number becomes -1. It falls into the default case and fails
        // with a generic UI error message.
        int result = MmiCommonUtil.parseInt(resultStr, -1);
        MmiLog.info(mLogTag, "checkPicData, original resultStr: ", resultStr, ", result: ", result);
        return checkPicDataResult(result);
    }

    /**
     * Only CHECK_PICTURE_SUCCESS returns true; each other case posts its own failure before
     * returning false.
     */
    private boolean checkPicDataResult(int result) {
        MmiLog.info(mLogTag, "checkPicDataResult, result: ", result);
        String checkInfo = "Take picture " + "CTT_" + mJpegIndex + "_mask_" + mTestCameraMask;
        String displayInfo = "CTT: " + mTestTitle + System.getProperty("line.separator");
        switch (result) {
            case CHECK_PICTURE_SUCCESS:
                MmiLog.info(mLogTag, checkInfo, " success");
                return true;
            case CHECK_PICTURE_FAIL:
                MmiLog.error(mLogTag, checkInfo, " fail");
                Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                        MmiErrorCode.CTT_CHECK_PIC_DATA_FAIL, 0, displayInfo + " fail")
                        .sendToTarget();
                return false;
            case CHECK_PICTURE_DUAL_FLASHLIGHT_FAIL:
                MmiLog.error(mLogTag, checkInfo, " DUAL FLASHLIGHT FAIL");
                Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                        MmiErrorCode.CTT_CHECK_DUAL_FLASHLIGHT_FAIL, 0,
                        displayInfo + " DUAL FLASHLIGHT FAIL").sendToTarget();
                return false;
            case CHECK_PICTURE_WARM_FLASHLIGHT_FAIL:
                MmiLog.error(mLogTag, checkInfo, " WARM FLASHLIGHT FAIL");
                Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                        MmiErrorCode.CTT_CHECK_WARM_FLASHLIGHT_FAIL, 0,
                        displayInfo + " WARM FLASHLIGHT FAIL").sendToTarget();
                return false;
            case CHECK_PICTURE_COLD_FLASHLIGHT_FAIL:
                MmiLog.error(mLogTag, checkInfo, " COLD FLASHLIGHT FAIL");
                Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                        MmiErrorCode.CTT_CHECK_COLD_FLASHLIGHT_FAIL, 0,
                        displayInfo + " COLD FLASHLIGHT FAIL").sendToTarget();
                return false;
            case CHECK_PICTURE_TARGET_POSITION_FAIL:
                MmiLog.error(mLogTag, checkInfo, " TARGET POSITION FAIL");
                Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                        MmiErrorCode.CTT_CHECK_TARGET_POSITION_FAIL, 0,
                        displayInfo + " TARGET POSITION " + "FAIL").sendToTarget();
                return false;
            // Unknown result codes fail with a log line and a generic UI error message.
            default:
                MmiLog.error(mLogTag, "checkPicDataResult, not support");
                Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR,
                        0, null).sendToTarget();
                return false;
        }
    }

    /**
     * Expects groups separated by ';', each as title,mask,startType, e.g. "Main,6,1;Wide,5,3"
     * gives two groups; only the title is trimmed.
     */
    private List<CameraParameter> getCameraParameterList() {
        if (mCameraFeaturesManager == null) {
            return new LinkedList<>();
        }
        MmiLog.info(mLogTag, "getCameraParameterList");
        String cameraParaStr =
                mCameraFeaturesManager.getStringValueFromCapabilityTag(
                        CameraConstants.ANDROID_CTT_TEST_PARA);
        List<CameraParameter> retList = new LinkedList<>();
        if (!TextUtils.isEmpty(cameraParaStr)
                && !"Unsupported".equals(cameraParaStr)) { // when not empty
            String[] cameraParaStrArray = cameraParaStr.split(";");
            for (String para : cameraParaStrArray) {
                String[] ret = para.split(",");
                // One bad group discards all groups, not just that one.
                if (ret.length != CAMERA_PARAMETER_LENGTH) {
                    MmiLog.error(mLogTag, "getCameraParameterList, cameraPara length invalid");
                    return new LinkedList<>();
                }
                byte mask = MmiCommonUtil.parseByte(ret[INDEX_CAMERA_MASK], (byte) -1);
                int startType = MmiCommonUtil.parseInt(ret[INDEX_TEST_START_TYPE], -1);
                // -1 is the parse fallback, so a configured mask or start type of -1 is also
                // rejected.
                if (mask == (byte) -1 || startType == -1) {
                    MmiLog.error(mLogTag, "getCameraParameterList, cameraPara invalid, mask: ",
                            mask, ", starType: ", startType);
                    return new LinkedList<>();
                }
                retList.add(new CameraParameter(ret[INDEX_CTT_TEST_TITLE].trim(), mask, startType));
            }
        } else { // when empty
            MmiLog.error(mLogTag, "getCameraParameterList, cameraParaStr is empty or not config, "
                    + "init default value");
            retList.add(new CameraParameter(DEFAULT_TITLE, DEFAULT_CAMERA_MARK, DEFAULT_START_TYPE));
        }
        return retList;
    }

    /**
     * Order matters: advance the index, clear the flags, load the group, reset the counters, then
     * apply the new mask's picture size.
     */
    private void switchToNextColorTemperatureItem() {
        MmiLog.info(mLogTag, "switchToNextColorTemperatureItem");
        mIndexOfCameraIdMaskList++;
        mIsTestStarted = false;
        // With mIsTakePicture cleared, the next first frame does not continue capturing, so the
        // new group waits for its own start trigger.
        mIsTakePicture = false;
        getCurrentItemParameters();
        initStatus();
        updateUiHintView(BUTTON_STATE_RESET);
        // The preview is restarted only when setPictureSize returns false.
        if (mCameraFeaturesManager != null
                && !mCameraFeaturesManager.setPictureSize(getTargetPictureSize())) {
            mCameraFeaturesManager.restartPreview();
        }
    }

    /**
     * An out-of-range index leaves the previous group's values in place.
     */
    private void getCurrentItemParameters() {
        if (mCameraParamList != null && mIndexOfCameraIdMaskList < mCameraParamList.size()) {
            mTestTitle = mCameraParamList.get(mIndexOfCameraIdMaskList).mCameraTitle;
            mTestCameraMask = mCameraParamList.get(mIndexOfCameraIdMaskList).mCameraMask;
            mTestStartType = mCameraParamList.get(mIndexOfCameraIdMaskList).mStartType;
        }
        MmiLog.info(mLogTag, "getCurrentItemParameters, mIndexOfCameraIdMaskList:",
                mIndexOfCameraIdMaskList, ", mTestTitle: ", mTestTitle, ", mTestCameraMask: ",
                mTestCameraMask, ", mTestStartType: ", mTestStartType);
    }

    /**
     * Shown by the compass policy when the device position check fails.
     */
    private void updateViewWhenNotReady() {
        if (mHintTextView != null) {
            MmiLog.info(mLogTag, "updateViewWhenNotReady");
            mHintTextView.setText(R.string.flash_color_compass_device_place_mismatch);
            mHintTextView.setTextColor(Color.YELLOW);
        }
    }

    private void showToastHint(String msg) {
        MmiLog.info(mLogTag, "showToastHint, hint: ", msg);
        MmiCommonUtil.showToast(this, msg, Toast.LENGTH_SHORT);
    }

    /**
     * One test group parsed from the capability string.
     */
    private static class CameraParameter {
        private String mCameraTitle;
        private byte mCameraMask;
        private int mStartType;

        CameraParameter(String testTitle, byte cameraMask, int startType) {
            mCameraTitle = testTitle;
            mCameraMask = cameraMask;
            mStartType = startType;
        }
    }

    /**
     * Default policy, used when the compass feature property is off; it always reports ready and
     * holds nothing to release.
     */
    private class FoolproofPolicy {
        protected boolean initEnv(Context context) {
            return true;
        }

        protected boolean isFoolproofPrepared() {
            return true;
        }

        protected void onCompleted() {
        }
    }

    /**
     * Registers with MmiFoolproofManager under this item's id for the compass scenario and checks
     * the device position before and during a run.
     */
    private class CompassFoolproofPolicy extends FoolproofPolicy
            implements MmiFoolproofManager.FoolproofCallback {
        MmiFoolproofManager.SensorFoolproofActor mSensor = null;

        @Override
        protected boolean initEnv(Context context) {
            MmiLog.info(mLogTag, "initEnv");
            Optional<MmiFoolproofManager.SensorFoolproofActor> foolproofActor =
                    MmiFoolproofManager.getInstance()
                            .register(context,
                                    ItemConstant.FLASH_COLOR_TEMPERATURE_TEST.getItemId(),
                                    MmiFoolproofManager.FoolproofScenarioEnum.COMPASS, this);
            // A failed registration fails the test, and returning false makes initTestParameter
            // stop early.
            if (!foolproofActor.isPresent()) {
                MmiLog.error(mLogTag, "initEnv, failed to register compass sensor");
                setTestFailed(MmiErrorCode.CTT_CHECK_COMPASS_UNAVAILABLE,
                        "Compass sensor is unavailable");
                return false;
            } else {
                mSensor = foolproofActor.get();
                return true;
            }
        }

        @Override
        protected boolean isFoolproofPrepared() {
            MmiLog.info(mLogTag, "isFoolproofPrepared");
            // When the compass check fails, the matched-times count is reset, and the user gets a
            // hint and a toast; with no sensor, the base result applies.
            if (mSensor != null && !mSensor.isFoolproofPrepared()) {
                MmiLog.error(mLogTag, "isFoolproofPrepared, Compass is in wrong position");
                mSensor.resetMatchedTimes();
                updateViewWhenNotReady();
                showToastHint(getString(R.string.flash_color_compass_test_hint));
                return false;
            }
            return super.isFoolproofPrepared();
        }

        @Override
        protected void onCompleted() {
            MmiLog.info(mLogTag, "onCompleted");
            // Unregisters only if registration succeeded in initEnv.
            if (mSensor != null) {
                MmiFoolproofManager.getInstance()
                        .unregister(ItemConstant.FLASH_COLOR_TEMPERATURE_TEST.getItemId());
            }
        }

        /**
         * While a run is active, invalid compass data fails the test; the return value tells the
         * manager whether a run is in progress.
         */
        @Override
        public boolean onFoolproofSensorDataChanged() {
            if (mIsTestStarted && mSensor != null) {
                if (!mSensor.isValidCurrentSensorData()) {
                    MmiLog.error(mLogTag, "onFoolproofSensorDataChanged, foolproof fail");
                    setTestFailed(MmiErrorCode.CTT_CHECK_COMPASS_STATE_NOT_READY,
                            "Compass env is abnormal");
                }
            }
            return mIsTestStarted;
        }
    }
}
