/*
 * Takes two IR pictures on the front logical multi-camera and needs the camera feature manager to
 * report a pass for each before moving to the next item. initTestParameter reads a detection delay
 * and a camera-ID mask from capability tags. setPreviewParameter applies the mask and sets test
 * state 18 to 1. A volume-down press arms the check and requests a picture, and each non-first
 * preview frame asks for result 14 until it is defined. A first pass re-arms the check and takes
 * another picture after the delay, a second pass finishes the item, and a failure reports which
 * pass failed.
 */
package com.hihonor.mmitest.items.camera;

import android.graphics.Color;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiCameraManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiCondition;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.io.File;

public class IrFlashlightTest extends CameraBase {
    private static final int MAX_TAKE_PICTURE_COUNT = 2;

    /**
     * Handled by mHandler, which marks the item finished and asks the UI handler for the next
     * item.
     */
    private static final int MSG_START_NEXT_CAMERA_TEST = 0;

    /**
     * Milliseconds between the first passing check and the second picture, parsed from a
     * capability tag.
     */
    private int mIrDetectionDelayTime;

    /**
     * Multi-camera mask from a capability tag; it is applied in setPreviewParameter and shown in
     * the hint and in the picture file name.
     */
    private byte mComputerVersionCameraIdMask;

    /**
     * True from the volume-down press until the second pass; it blocks further presses and selects
     * the wait-for-result hint.
     */
    private boolean mIsTesting = false;

    /**
     * Arms checkTestResult for preview frames; it is cleared after each defined result so that one
     * picture yields one verdict.
     */
    private boolean mIsReadyToGetResult = false;

    /**
     * Number of defined results received so far: 1 after the first check and 2 after the second.
     */
    private int mTestIndex = 0;

    private int mPictureIndex = 0;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (null == msg) {
                return;
            }
            MmiLog.info(mLogTag, "handleMessage, message id: ", msg.what);
            if (msg.what == MSG_START_NEXT_CAMERA_TEST) {
                switchToNextCameraTest();
            }
        }
    };

    @Override
    protected int getTestCameraId() {
        return MmiCameraManager.getLogicalMultiCameraIdByFacing(this, 1);
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.IR_FLASHLIGHT_TEST_OPEN_CAMERA_FAILED;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.IR_FLASHLIGHT_TEST_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected boolean needDoTouchAutoFocus() {
        return false;
    }

    @Override
    protected void addWindowFlags() {
        super.addWindowFlags();
        MmiCondition.setFullScreen(getWindow());
    }

    @Override
    protected void initTestParameter() {
        super.initTestParameter();
        // A parse failure fails the item through the UI handler instead of throwing.
        boolean getParameterResult = getParameterFromTag();
        if (!getParameterResult) {
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                    MmiErrorCode.IR_FLASHLIGHT_TEST_GET_PARAMETER_FAILED, 0, "Get Parameter failed!").sendToTarget();
            return;
        }
    }

    private boolean getParameterFromTag() {
        MmiLog.info(mLogTag, "getParameterFromTag");
        int delayTime;
        String stringValueFromCapabilityTag = getCameraFeatureManager()
                .getStringValueFromCapabilityTag(CameraConstants.ANDROID_INFRARED_LIGHT_TEST_DELAY_TIME);
        try {
            // A missing or non-numeric tag value throws NumberFormatException here, and the method
            // returns false.
            delayTime = Integer.parseInt(stringValueFromCapabilityTag);
            mIrDetectionDelayTime = delayTime;
        } catch (NumberFormatException e) {
            MmiLog.error(mLogTag, "get mIrDetectionDelayTime failed : ", e.getMessage());
            return false;
        }
        // A value that parses but equals the undefined-result constant is treated as missing, even
        // though it has already been stored.
        if (delayTime == CameraConstants.UNDEFINED_RESULT_VALUE) {
            MmiLog.error(mLogTag, "get mIrDetectionDelayTime failed");
            return false;
        }

        String cameraParaStr = getCameraFeatureManager()
                .getStringValueFromCapabilityTag(CameraConstants.ANDROID_INFRARED_LIGHT_TEST_CAMERA_ID);
        // An empty value or the literal Unsupported is rejected before parsing.
        if (cameraParaStr.isEmpty() || "Unsupported".equals(cameraParaStr)) {
            MmiLog.error(mLogTag, "get mComputerVersionCameraIdMask failed");
            return false;
        }
        try {
            // trim allows surrounding spaces, so " 4 " gives 4; values outside the byte range
            // -128..127 throw, and the method returns false.
            mComputerVersionCameraIdMask = Byte.parseByte(cameraParaStr.trim());
        } catch (NumberFormatException e) {
            MmiLog.error(mLogTag, "get mComputerVersionCameraIdMask failed : ", e.getMessage());
            return false;
        }
        MmiLog.debug(mLogTag, "mIrDetectionDelayTime : ", mIrDetectionDelayTime,
                ", mComputerVersionCameraIdMask : ", mComputerVersionCameraIdMask);
        return true;
    }

    @Override
    protected boolean initLayoutParameter() {
        // The base return value is ignored; setup goes ahead only if both the layout view and the
        // hint view exist.
        super.initLayoutParameter();
        if (null == mLayoutView || null == mHintTextView) {
            MmiLog.error(mLogTag, "initLayoutParameter fail, view component is invalid");
            return false;
        }
        MmiLog.info(mLogTag, "initLayoutParameter");
        mHintTextView.setTextColor(Color.BLUE);
        mHintTextView.setVisibility(View.VISIBLE);
        mHintTextView.setText(getTitle());
        MmiCondition.setViewCenterInRelativeLayout(mLayoutView, mHintTextView);
        return true;
    }

    @Override
    protected File getPictureFileName() {
        // Names each picture by mask and picture index inside the app's private MMICamera
        // directory; mask 4 with index 0 gives Infrared_Light_CameraID_4_Num_0.jpg.
        return new File(getDir("MMICamera", 0), "Infrared_Light_CameraID_"
                + mComputerVersionCameraIdMask + "_Num_" + mPictureIndex + ".jpg");
    }

    @Override
    protected void setPreviewParameter() {
        getCameraFeatureManager().setMultiCameraMask(mComputerVersionCameraIdMask);
        // Turns test state 18 on; stopTestItem sets it back to 0.
        getCameraFeatureManager().setMmiCameraTestState(18, (byte) 1);
    }

    @Override
    protected void processOnFirstFrame() {
        super.processOnFirstFrame();
        // The first frame refreshes the hint only while the item is still running.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(mLogTag, "processOnFirstFrame just return, test item has finished");
            return;
        }
        updateTestView();
    }

    @Override
    public void onPreview(CaptureResult result, boolean isFirstFrame) {
        super.onPreview(result, isFirstFrame);
        // The first frame is never checked; later frames are checked only while a check is armed.
        if (!isFirstFrame && mIsReadyToGetResult) {
            checkTestResult(result);
        }
    }

    @Override
    public void onPictureTaken(Image image) {
        super.onPictureTaken(image);
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(mLogTag, "onPictureTaken just return, test item has finished");
            return;
        }
        // Each picture taken advances the file index and restarts preview, which supplies the
        // frames for the next check.
        mPictureIndex++;
        startPreview();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Held keys are consumed; a null event passes this check and reaches the volume-down test.
        if (null != event && event.getRepeatCount() > 0) {
            MmiLog.warn(mLogTag, "Illegal key event");
            return true;
        }
        MmiLog.info(mLogTag, "onKeyDown, keyCode: ", keyCode);
        // Ignored once testing has begun, so a press during the two-picture sequence does nothing.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && !MmiItemManager.isTestFinished() && !mIsTesting) {
            startInfraredLightTest();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        mIsTesting = false;
        // Test state 18 is reset after the base class stop, and any pending switch to the next
        // test or re-arming of the second check is dropped.
        getCameraFeatureManager().setMmiCameraTestState(18, (byte) 0);
        mHandler.removeCallbacksAndMessages(null);
    }

    private void switchToNextCameraTest() {
        MmiLog.info(mLogTag, "switchToNextCameraTest");
        MmiItemManager.setTestFinished();
        Message.obtain(mUiHandler, CameraBase.MSG_START_NEXT_ITEM).sendToTarget();
    }

    private void updateTestView() {
        MmiLog.info(mLogTag, "updateTestView, current test index: ", mTestIndex);
        String hintText = "CAMERA ID MASK: " + mComputerVersionCameraIdMask
                + System.lineSeparator();
        if (mIsTesting) {
            hintText += getString(R.string.picture_gray_value_check_wait_result);
        } else {
            hintText += getString(R.string.picture_gray_value_check_take_picture);
        }
        if (null != mHintTextView) {
            mHintTextView.setText(getTitle() + System.lineSeparator() + hintText);
        }
    }

    private void startInfraredLightTest() {
        MmiLog.info(mLogTag, "startInfraredLightTest");
        mIsTesting = true;
        // The check is armed before the picture is requested, so the first defined preview result
        // after the request is evaluated.
        mIsReadyToGetResult = true;
        mUiHandler.sendEmptyMessage(CameraBase.MSG_TAKE_PICTURE);
    }

    private void checkTestResult(CaptureResult result) {
        int checkResult = getCameraFeatureManager().getCameraFeatureTestResult(result, 14);
        // This frame has no verdict yet; later frames keep being checked.
        if (checkResult == CameraConstants.UNDEFINED_RESULT_VALUE) {
            return;
        }
        MmiLog.info(mLogTag, "checkTestResult, current index: ", mTestIndex);
        // The index is advanced and the check disarmed before branching, so each branch sees 1 for
        // the first verdict and 2 for the second.
        mTestIndex++;
        mIsReadyToGetResult = false;
        // More than two verdicts cannot belong to this sequence, so the item is ended.
        if (mTestIndex > MAX_TAKE_PICTURE_COUNT) {
            MmiLog.error(mLogTag, "checkTestResult, illegal test index");
            mHandler.sendEmptyMessage(MSG_START_NEXT_CAMERA_TEST);
            return;
        }
        if (checkResult == 0) {
            MmiLog.info(mLogTag, "checkTestResult success");
            if (mTestIndex == 1) {
                // First check passed, wait for the configured delay before the second check
                mHandler.postDelayed(() -> mIsReadyToGetResult = true, mIrDetectionDelayTime);
                // Example: a delay of 500 re-arms the check and requests the second picture, both
                // 500 ms after the first pass.
                mUiHandler.sendEmptyMessageDelayed(CameraBase.MSG_TAKE_PICTURE, mIrDetectionDelayTime);
            } else {
                // Second pass: testing ends and the item moves on.
                mIsTesting = false;
                mHandler.sendEmptyMessage(MSG_START_NEXT_CAMERA_TEST);
            }
        } else {
            MmiLog.error(mLogTag, "checkTestResult fail, result: ", checkResult);
            int errorCode;
            // The error code shows which of the two checks failed, and the message keeps the raw
            // result.
            if (mTestIndex == 1) {
                errorCode = MmiErrorCode.IR_FLASHLIGHT_TEST_FIRST_TEST_FAILED;
            } else {
                errorCode = MmiErrorCode.IR_FLASHLIGHT_TEST_SECOND_TEST_FAILED;
            }
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED, errorCode, 0,
                    "ErrorInfo: [TestIndex = " + mTestIndex + "] result= " + checkResult).sendToTarget();
        }
    }
}
