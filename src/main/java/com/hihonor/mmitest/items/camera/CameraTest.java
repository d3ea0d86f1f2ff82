/*
 * Runs the rear camera test item on top of CameraBase, using the logical multi-camera id and
 * camera-specific error codes. The item is marked finished on the first preview frame when no
 * touch autofocus is needed; otherwise it is marked finished when autofocus reports back. Each
 * first frame also schedules a 2000 ms minimum-time message. When the OTP property is enabled,
 * every preview result after the first frame is checked, and a defined nonzero OTP value posts a
 * test failure to the UI handler.
 */
package com.hihonor.mmitest.items.camera;

import android.hardware.camera2.CaptureResult;
import android.os.Message;

import com.hihonor.mmitest.controller.MmiCameraManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * Test class for Rear Camera.
 */
public class CameraTest extends CameraBase {
    /**
     * Read through MmiPropertyManager with a default of false, so devices that do not set this
     * property never run the OTP check.
     */
    private static final String FEATURE_CAMERA_OTP_CHECK = "ro.mmi.support_camera_otp";

    @Override
    public void onPreview(CaptureResult result, boolean isFirstFrame) {
        super.onPreview(result, isFirstFrame);
        // The first frame is skipped, so OTP checks run only on later preview results.
        if (MmiPropertyManager.isFeatureSupported(FEATURE_CAMERA_OTP_CHECK, false) && !isFirstFrame) {
            checkBackCameraOtpResult(result);
        }
    }

    @Override
    protected void processOnFirstFrame() {
        super.processOnFirstFrame();
        if (!needDoTouchAutoFocus()) {
            // no auto focus action on rear camera test
            MmiItemManager.setTestFinished();
        }
        // Posted on every first frame, even when the item was just marked finished above.
        mUiHandler.sendEmptyMessageDelayed(CameraBase.MSG_MIN_DELAY_TIME, 2000L);
    }

    @Override
    public void onAutoFocus(int focusResult) {
        super.onAutoFocus(focusResult);
        MmiItemManager.setTestFinished();
    }

    @Override
    protected int getTestCameraId() {
        return MmiCameraManager.getLogicalMultiCameraId(this);
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.CAMERA_OPEN_FAILED;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.CAMERA_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected void startNextTestItem() {
        // Both flags must be true to advance. For example, a request arriving before the delay has
        // completed only logs the two flags and shows the uncompleted toast.
        if (mIsDelayTimeCompleted && mIsPreviewing) {
            super.startNextTestItem();
        } else {
            MmiLog.info(mLogTag, "startNextTestItem abort, mIsDelayTimeCompleted: ",
                    mIsDelayTimeCompleted, ", mIsPreviewing: ", mIsPreviewing);
            showUncompletedToast();
        }
    }

    private void checkBackCameraOtpResult(CaptureResult result) {
        int otpResult = getCameraFeatureManager().getCameraOtpResult(result);
        // 0 means success, -999 means the result is not available yet
        if (otpResult != 0
                && otpResult != CameraConstants.UNDEFINED_RESULT_VALUE) {
            MmiLog.error(mLogTag, "checkBackCameraOtpResult fail, result: ", otpResult);
            String mesageString = "ErrorInfo:OTP result=" + otpResult;
            // arg1 carries the OTP error code and obj carries the text naming the raw OTP value.
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED, MmiErrorCode.CAMERA_OTP_CHECK_FAIL,
                    0, mesageString).sendToTarget();
        }
    }
}
