/*
 * Tests the third front camera through camera 1, with multi-camera mask 8 and the tele picture
 * size. Each preview frame reads the OTP value until a definite result arrives, and that result
 * latches `mIsOtpCheckCompleted`. A non-zero result posts `MSG_TEST_FAILED`. The item counts as
 * finished after any autofocus callback, or on the first frame when autofocus is not supported.
 * `startNextTestItem` proceeds only once the 2-second delay has ended and preview is running.
 */
package com.hihonor.mmitest.items.camera;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Message;
import android.util.Size;
import android.view.View;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

public class FrontThirdCameraTest extends CameraBase {
    /**
     * Latched once OTP returns a value other than the pending one, so later frames skip the check.
     */
    boolean mIsOtpCheckCompleted = false;

    @Override
    protected int getTestCameraId() {
        return 1;
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.FRONT_THIRD_CAMERA_TEST_OPEN_CAMERA_FAILED;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.FRONT_THIRD_CAMERA_TEST_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected boolean needDoTouchAutoFocus() {
        MmiLog.info(mLogTag, "needDoTouchAutoFocus");
        boolean ret = false;
        // The query throws `IllegalArgumentException` when the capability tag cannot be read. The
        // catch then posts a software-error failure and returns false.
        try {
            ret = getCameraFeatureManager().isCameraFocusModeSupported(
                CameraConstants.HN_CAMERA_THIRD_AVAILABLE_MODES,
                CaptureRequest.CONTROL_AF_MODE_AUTO);
            MmiLog.info(mLogTag, "Front third camera need do auto focus = " + ret);
        } catch (IllegalArgumentException e) {
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, 0,
                "ErrorInfo: error config.")
                .sendToTarget();
        }
        return ret;
    }

    @Override
    public void onPreview(CaptureResult result, boolean isFirstFrame) {
        super.onPreview(result, isFirstFrame);
        if (!mIsOtpCheckCompleted) {
            checkThirdCameraOtpResult(result);
        }
    }

    @Override
    protected void setPreviewParameter() {
        MmiLog.info(mLogTag, "setPreviewParameter");
        // Mask 8 selects the camera set used for this preview.
        getCameraFeatureManager().setMultiCameraMask((byte) 8);
    }

    @Override
    public void onAutoFocus(int focusResult) {
        super.onAutoFocus(focusResult);
        // Marks the item finished whatever `focusResult` is, so a failed focus also lets the user
        // move on.
        MmiItemManager.setTestFinished();
    }

    @Override
    protected Size getTargetPictureSize() {
        return getCameraFeatureManager().getTeleCameraPictureSize();
    }

    @Override
    protected void processOnFirstFrame() {
        super.processOnFirstFrame();
        // Without touch autofocus no `onAutoFocus` callback is awaited, so the item is finished
        // here. This also covers the failure path of `needDoTouchAutoFocus`, which returns false.
        if (!needDoTouchAutoFocus()) {
            MmiItemManager.setTestFinished();
        }
        if (mTitleTextView != null) {
            mTitleTextView.setVisibility(View.VISIBLE);
            mTitleTextView.setText(getString(R.string.front_third_camera_test));
        }
        mUiHandler.sendEmptyMessageDelayed(CameraBase.MSG_MIN_DELAY_TIME,
            2000L);
    }

    @Override
    protected void startNextTestItem() {
        // Both conditions are needed. Either one being false keeps the user on this item with a
        // toast.
        if (mIsDelayTimeCompleted && mIsPreviewing) {
            super.startNextTestItem();
        } else {
            MmiLog.info(mLogTag,
                "startNextTestItem abort, mIsDelayTimeCompleted: ",
                mIsDelayTimeCompleted, ", mIsPreviewing: ", mIsPreviewing);
            showUncompletedToast();
        }
    }

    private void checkThirdCameraOtpResult(CaptureResult result) {
        int thirdCameraOtpResult = getCameraFeatureManager().getCameraOtpResult(result);
        // -999 means the OTP check is still in progress
        if (thirdCameraOtpResult == CameraConstants.UNDEFINED_RESULT_VALUE) {
            return;
        }
        // Set before the success check, so success and failure both stop further checks.
        mIsOtpCheckCompleted = true;
        if (thirdCameraOtpResult == 0) {
            return;
        }
        MmiLog.error(mLogTag, "checkThirdCameraOtpResult, front third camera OTP result: ",
            thirdCameraOtpResult);
        Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
            MmiErrorCode.FRONT_THIRD_CAMERA_TEST_OTP_CHECK_FAILED, 0,
            "ErrorInfo:OTP result=" + thirdCameraOtpResult)
                .sendToTarget();
    }
}
