/*
 * Customizes the shared camera test flow for the tele camera through hooks that CameraBase calls:
 * the camera id to open, its error codes, the multi-camera mask, the picture size, and whether
 * touch autofocus is needed. The item is marked finished in one of two places. When touch focus is
 * not needed, that happens on the first preview frame. Otherwise it happens when an autofocus
 * result arrives. Leaving the item also needs mIsDelayTimeCompleted and mIsPreviewing, and the
 * first frame schedules MSG_MIN_DELAY_TIME 2000 ms later. When the OTP system feature is on,
 * preview frames after the first are checked, and a defined nonzero OTP result fails the test
 * through mUiHandler.
 */
package com.hihonor.mmitest.items.camera;

import android.hardware.camera2.CaptureResult;
import android.os.Message;
import android.util.Size;
import android.view.View;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiCameraManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * Tele camera test.
 *
 */
public class TeleCameraTest extends CameraBase {
    /**
     * System property read in onPreview with a default of false, so no OTP check runs unless the
     * property enables it.
     */
    private static final String FEATURE_TELE_CAMERA_OTP_CHECK = "ro.mmi.support_tele_camera_otp";

    @Override
    protected int getTestCameraId() {
        return MmiCameraManager.getLogicalMultiCameraId(this);
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.TELE_CAMERA_TEST_OPEN_CAMERA_FAILED;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.TELE_CAMERA_TEST_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected boolean needDoTouchAutoFocus() {
        MmiLog.info(mLogTag, "needDoTouchAutoFocus");
        // Checks whether focus mode value 1 is listed under
        // CameraConstants.HN_CAMERA_THIRD_AVAILABLE_MODES. If that lookup throws
        // IllegalArgumentException, MSG_TEST_FAILED is posted with a software error and false is
        // returned, so callers go on as if touch focus were not needed.
        try {
            boolean isCameraFocusModeSupported = getCameraFeatureManager()
                    .isCameraFocusModeSupported(CameraConstants.HN_CAMERA_THIRD_AVAILABLE_MODES,
                            1);
            MmiLog.info(mLogTag, "needDoTouchAutoFocus, ", isCameraFocusModeSupported);
            return isCameraFocusModeSupported;
        } catch (IllegalArgumentException e) {
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                    MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, 0,
                    "ErrorInfo: error config.")
                    .sendToTarget();
            return false;
        }
    }

    @Override
    protected void setPreviewParameter() {
        MmiLog.info(mLogTag, "setPreviewParameter");
        getCameraFeatureManager().setMultiCameraMask((byte) 8);
    }

    @Override
    protected Size getTargetPictureSize() {
        return getCameraFeatureManager().getTeleCameraPictureSize();
    }

    @Override
    public void onPreview(CaptureResult result, boolean isFirstFrame) {
        super.onPreview(result, isFirstFrame);
        if (MmiPropertyManager.isFeatureSupported(FEATURE_TELE_CAMERA_OTP_CHECK, false)) {
            // The first frame is skipped. Every later frame is read on its own, so the check
            // repeats for each preview result.
            if (!isFirstFrame) {
                checkTeleCameraOtpResult(result);
            }
        }
    }

    @Override
    protected void processOnFirstFrame() {
        super.processOnFirstFrame();
        // Without touch focus there is no autofocus result to wait for, so the item is finished
        // here; otherwise onAutoFocus finishes it.
        if (!needDoTouchAutoFocus()) {
            MmiItemManager.setTestFinished();
        }
        if (mTitleTextView != null) {
            mTitleTextView.setVisibility(View.VISIBLE);
            mTitleTextView.setText(getString(R.string.tele_camera_test));
        }
        // Starts the minimum viewing time from the first frame; startNextTestItem refuses to
        // advance while mIsDelayTimeCompleted is false.
        mUiHandler.sendEmptyMessageDelayed(CameraBase.MSG_MIN_DELAY_TIME, 2000L);
    }

    @Override
    public void onAutoFocus(int afResult) {
        super.onAutoFocus(afResult);
        MmiItemManager.setTestFinished();
    }

    @Override
    protected void startNextTestItem() {
        // Both the minimum delay and a running preview are required; otherwise the item stays open
        // and a toast is shown.
        if (mIsDelayTimeCompleted && mIsPreviewing) {
            super.startNextTestItem();
        } else {
            MmiLog.info(mLogTag, "Test uncompleted for mIsDelayTimeCompleted = " + mIsDelayTimeCompleted
                    + ";mIsPreviewing = " + mIsPreviewing);
            showUncompletedToast();
        }
    }

    private void checkTeleCameraOtpResult(CaptureResult result) {
        int teleCameraOtpResult = getCameraFeatureManager().getCameraOtpResult(result);
        // -999 means the OTP check is off
        if (teleCameraOtpResult != 0
                && teleCameraOtpResult != CameraConstants.UNDEFINED_RESULT_VALUE) {
            MmiLog.error(mLogTag, "checkTeleCameraOtpResult, tele camera OTP result: ",
                    teleCameraOtpResult);
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                    MmiErrorCode.TELE_CAMERA_TEST_OTP_CHECK_FAILED, 0,
                    "ErrorInfo:OTP result=" + teleCameraOtpResult)
                    .sendToTarget();
        }
    }
}
