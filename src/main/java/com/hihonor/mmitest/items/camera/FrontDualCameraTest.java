/*
 * Runs the front dual-camera check in two passes on camera 1. The first pass previews in mode 0
 * with the RGB title. The first accepted `startNextTestItem` call switches to mode 2, the mono
 * pass, if the camera supports it, and the next accepted call finishes the activity. The
 * `mIsMonoCameraTest` flag is shared: `setCameraPreviewMode` sets it, and both `updateTestView`
 * and `startNextTestItem` read it. Moving on needs both the `MmiItemManager` finished flag and the
 * 2-second minimum delay. Every preview frame after the first has its OTP value checked, and a
 * failure posts `MSG_TEST_FAILED`.
 */
package com.hihonor.mmitest.items.camera;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Message;
import android.view.View;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

public class FrontDualCameraTest extends CameraBase {

    /**
     * Decides which pass is running: false for the mode 0 RGB pass, true for the mode 2 mono pass.
     */
    private boolean mIsMonoCameraTest = false;

    @Override
    protected void setPreviewParameter() {
        MmiLog.info(mLogTag, "setPreviewParameter");
        setCameraPreviewMode((byte) 0);
    }

    @Override
    public void onPreview(CaptureResult result, boolean isFirstFrame) {
        super.onPreview(result, isFirstFrame);

        // The OTP check skips the first frame, then runs on every later frame of either pass.
        if (!isFirstFrame) {
            checkFrontDualCameraOtpResult(result);
        }
    }

    @Override
    protected void processOnFirstFrame() {
        super.processOnFirstFrame();
        // Sets up the title and autofocus hint for whichever pass the flag says is running.
        updateTestView();
        // Blocks `startNextTestItem` until the 2000 ms `MSG_MIN_DELAY_TIME` message has been
        // handled.
        mIsDelayTimeCompleted = false;
        mUiHandler.sendEmptyMessageDelayed(CameraBase.MSG_MIN_DELAY_TIME,
            2000L);
    }

    @Override
    protected int getTestCameraId() {
        return 1;
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.FRONT_DUAL_CAMERA_OPEN_CAMERA_FAIL;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.FRONT_DUAL_CAMERA_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected void stopTestItem() {
        MmiItemManager.setTestFinished();
        // With the flag set, any later accepted `startNextTestItem` call takes the finish branch
        // instead of starting the mono pass.
        mIsMonoCameraTest = true;
        super.stopTestItem();
    }

    @Override
    protected void startNextTestItem() {
        MmiLog.info(mLogTag, "startNextTestItem");
        // Both gates must pass. An unfinished item or an unexpired delay only shows a toast and
        // leaves the pass unchanged.
        if (!MmiItemManager.isTestFinished() || !mIsDelayTimeCompleted) {
            showUncompletedToast();
            return;
        }
        // Second accepted press: the mono pass is done, so the item stops, returns `RESULT_OK` and
        // closes.
        if (mIsMonoCameraTest) {
            stopTestItem();
            setResult(RESULT_OK);
            finish();
            return;
        }
        if (getCameraFeatureManager().isDualCameraModeSupported(
            (byte) 2)) {
            mIsFocusing = false;
            // Mode 2 sets `mIsMonoCameraTest` and clears the finished flag, so the mono pass must
            // be completed again before the next press counts.
            setCameraPreviewMode((byte) 2);
            getCameraFeatureManager().startPreview();
        } else {
            MmiLog.error(mLogTag, "startNextTestItem, auxiliary channel is invalid");
            setTestFailed(MmiErrorCode.FRONT_DUAL_CAMERA_AUXILIARY_CHANNEL_BLOCKED, null);
        }
    }

    private void updateTestView() {
        if (mAutoFocusImageView == null || mHintTextView == null || mTitleTextView == null) {
            MmiLog.error(mLogTag, "mAutoFocusImageView or mHintTextView is null!");
            return;
        }
        boolean isFrontMonoCameraSupportAf = getCameraFeatureManager().
            isMonoCameraSupportAutoFocus();
        boolean isFrontCameraSupportAf = getCameraFeatureManager().
            isFocusModeSupported(CaptureRequest.CONTROL_AF_MODE_AUTO);
        // If the current pass's camera has no autofocus, the pass is marked finished at once and
        // the focus hint is hidden. Otherwise the finished flag stays cleared, as
        // `setCameraPreviewMode` left it.
        if ((mIsMonoCameraTest && !isFrontMonoCameraSupportAf)
            || (!mIsMonoCameraTest && !isFrontCameraSupportAf)) {
            MmiLog.info(mLogTag, "updateTestView, set view gone");
            MmiItemManager.setTestFinished();
            mAutoFocusImageView.setVisibility(View.GONE);
            mHintTextView.setVisibility(View.GONE);
        } else {
            MmiLog.info(mLogTag, "updateTestView, set view visible");
            mAutoFocusImageView.setVisibility(View.VISIBLE);
            mAutoFocusImageView.setImageResource(R.drawable.auto_focus);
            mHintTextView.setVisibility(View.VISIBLE);
            mHintTextView.setText(getString(R.string.test_autofocus));
        }
        mTitleTextView.setVisibility(View.VISIBLE);
        mTitleTextView.setText(getString(mIsMonoCameraTest
            ? R.string.front_mono_camera : R.string.front_rgb_camera));
    }

    /**
     * Clears the finished flag before choosing the pass, so each mode switch starts a pass that is
     * not yet done.
     */
    private void setCameraPreviewMode(byte previewModeMode) {
        MmiLog.info(mLogTag, "setCameraPreviewMode, mode: ",
            previewModeMode);
        MmiItemManager.setTestUnfinished();
        switch (previewModeMode) {
            case 0:
                mIsMonoCameraTest = false;
                break;
            case 2:
                mIsMonoCameraTest = true;
                break;
            // Any mode other than 0 or 2 marks the item finished and returns without sending the
            // mode to the feature manager.
            default:
                MmiLog.warn(mLogTag, "setCameraPreviewMode,the mode do not need test and just set test finished.");
                MmiItemManager.setTestFinished();
                return;
        }
        getCameraFeatureManager().setDualCameraPreviewMode(previewModeMode);
    }

    private void checkFrontDualCameraOtpResult(CaptureResult result) {
        int dualCameraOtpResult = getCameraFeatureManager().getCameraOtpResult(result);
        // 0 means success, -999 means the OTP check is still in progress
        if (dualCameraOtpResult == 0
            || dualCameraOtpResult == CameraConstants.UNDEFINED_RESULT_VALUE) {
            return;
        }
        MmiLog.error(mLogTag, "checkFrontDualCameraOtpResult fail, front camera OTP result: ",
            dualCameraOtpResult);
        // `arg1` carries the error code and `obj` carries the text with the raw OTP value, for the
        // `MSG_TEST_FAILED` handler.
        Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
            MmiErrorCode.FRONT_DUAL_CAMERA_OTP_CHECK_FAIL, 0,
            "ErrorInfo:OTP result=" + dualCameraOtpResult)
                .sendToTarget();
    }
}
