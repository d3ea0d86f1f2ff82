/*
 * Runs a two-stage dual-camera check: it first previews the RGB side of the logical multi-camera,
 * then previews the mono side. Each stage needs at least two seconds after its first frame. It
 * also needs either a finished autofocus or a camera with no AUTO focus support. A confirm press
 * then reaches startNextTestItem, which switches stages. The switch happens in place with preview
 * mode 2. When the QCOM dual-camera property is set, it instead closes the device and opens camera
 * 2 as an external camera. mIsMonoCameraTest tells startNextTestItem which stage is active, and
 * every preview frame after the first is checked for an OTP failure.
 */
package com.hihonor.mmitest.items.camera;

import android.app.Activity;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Message;
import android.view.View;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiCameraManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * dual camera test class
 *
 */
public class DualCameraTest extends CameraBase {
    private static final String FEATURE_QCOM_DUAL_CAMERA = "ro.mmi.support_qcom_dual_camera";

    /**
     * external camera id
     */
    private static final int EXTERNAL_CAMERA_ID = 2;

    /**
     * True once the mono stage is active; startNextTestItem then finishes the activity instead of
     * switching cameras.
     */
    private boolean mIsMonoCameraTest = false;

    /**
     * Read once when the object is built, defaulting to false when the property is absent. It
     * picks between changing the preview mode on the same device and reopening camera 2.
     */
    private boolean mIsSupportQcomDualCamera
            = MmiPropertyManager.isFeatureSupported(FEATURE_QCOM_DUAL_CAMERA, false);

    @Override
    public void onPreview(CaptureResult result, boolean isFirstFrame) {
        super.onPreview(result, isFirstFrame);
        if (!isFirstFrame) {
            // The first frame is never checked; the OTP result is read on every later frame.
            checkDualCameraOtpResult(result);
        }
    }

    @Override
    public void onAutoFocus(int afState) {
        super.onAutoFocus(afState);
        // A completed focus marks the stage finished, which is one of the two conditions
        // startNextTestItem needs.
        MmiItemManager.setTestFinished();
    }

    @Override
    protected int getTestCameraId() {
        return MmiCameraManager.getLogicalMultiCameraId(this);
    }

    @Override
    protected void processOnFirstFrame() {
        super.processOnFirstFrame();
        updateTestView();
        // Clears the delay flag and queues the two-second minimum message; startNextTestItem
        // refuses to advance while mIsDelayTimeCompleted is false.
        mIsDelayTimeCompleted = false;
        mUiHandler.sendEmptyMessageDelayed(
                CameraBase.MSG_MIN_DELAY_TIME,
                2000L);
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.DUAL_CAMERA_OPEN_CAMERA_FAIL;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.DUAL_CAMERA_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected void setPreviewParameter() {
        MmiLog.info(mLogTag, "setPreviewParameter");
        // The external camera opened in the QCOM path gets no preview mode, so mIsMonoCameraTest
        // keeps the true value set before that camera was opened.
        if (!mIsExternalCameraTest) {
            setCameraPreviewMode((byte) 0);
        }
    }

    @Override
    protected void stopTestItem() {
        MmiItemManager.setTestFinished();
        // Forcing the mono flag makes any later startNextTestItem take the finishing branch
        // instead of switching cameras.
        mIsMonoCameraTest = true;
        super.stopTestItem();
    }

    @Override
    protected void startAutoFocus() {
        MmiLog.info(mLogTag, "startAutoFocus");
        // AUTO focus mode is set before the base class starts focusing.
        getCameraFeatureManager().setAutoFocusMode(CaptureRequest.CONTROL_AF_MODE_AUTO);
        super.startAutoFocus();
    }

    @Override
    protected void startNextTestItem() {
        if (MmiItemManager.isTestFinished() && mIsDelayTimeCompleted) {
            if (mIsMonoCameraTest) {
                stopTestItem();
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                // Stops the RGB stage's focus and clears pending messages before the mono stage
                // begins. setCameraPreviewMode(2) then marks the item unfinished again.
                getCameraFeatureManager().cancelAutoFocus();
                mIsFocusing = false;
                removeMessages();

                if (!mIsSupportQcomDualCamera) {
                    setCameraPreviewMode((byte) 2);
                    getCameraFeatureManager().startPreview();
                } else {
                    // close current, should open 'EXTERNAL_CAMERA'
                    getCameraFeatureManager().releaseCameraDevice();
                    // The flags are set before the open call, so the new device's preview skips
                    // the mode setting. The mono stage also stays unfinished until it is marked
                    // finished again.
                    mIsMonoCameraTest = true;
                    mIsExternalCameraTest = true;
                    MmiItemManager.setTestUnfinished();
                    getCameraFeatureManager().openCameraDevice(EXTERNAL_CAMERA_ID);
                }
            }
        } else {
            showUncompletedToast();
        }
    }

    private void updateTestView() {
        if (mAutoFocusImageView == null
                || mHintTextView == null
                || mTitleTextView == null) {
            MmiLog.error(mLogTag, "mAutoFocusImageView or mHintTextView is null!");
        } else {
            MmiLog.info(mLogTag, "updateTestView");
            boolean isMonoCameraSupportAf = (getCameraFeatureManager()).isMonoCameraSupportAutoFocus();
            boolean isCameraSupportAf = (getCameraFeatureManager()).isFocusModeSupported(
                    CaptureRequest.CONTROL_AF_MODE_AUTO);

            // A stage whose camera lacks AUTO focus is marked finished at once and its focus hint
            // is hidden, so only the two-second delay gates the next press. For example, a mono
            // camera without autofocus shows just the "mono camera" title.
            if ((mIsMonoCameraTest && !isMonoCameraSupportAf)
                    || (!mIsMonoCameraTest && !isCameraSupportAf)) {
                MmiItemManager.setTestFinished();
                mHintTextView.setVisibility(View.GONE);
                mAutoFocusImageView.setVisibility(View.GONE);
            } else {
                mHintTextView.setVisibility(View.VISIBLE);
                mHintTextView.setText(getString(R.string.test_autofocus));
                mAutoFocusImageView.setVisibility(View.VISIBLE);
                mAutoFocusImageView.setImageResource(R.drawable.auto_focus);
            }
            mTitleTextView.setVisibility(View.VISIBLE);
            mTitleTextView.setText(getString(mIsMonoCameraTest ? R.string.mono_camera : R.string.rgb_camera));
        }
    }

    // mode 0 previews the RGB camera, mode 2 the mono camera
    private void setCameraPreviewMode(byte mode) {
        MmiLog.info(mLogTag, "setCameraPreviewMode, mode: ", mode);
        // Every mode change starts the stage as unfinished. A mode other than 0 or 2, such as 1,
        // marks the stage finished and returns without reaching the feature manager.
        MmiItemManager.setTestUnfinished();

        switch (mode) {
            case 0:
                mIsMonoCameraTest = false;
                break;
            case 2:
                mIsMonoCameraTest = true;
                break;
            default:
                MmiItemManager.setTestFinished();
                return;
        }

        getCameraFeatureManager().setDualCameraPreviewMode(mode);
    }

    // Reports a failure when the OTP result is neither 0 (pass) nor -999 (not available)
    private void checkDualCameraOtpResult(CaptureResult result) {
        int otpResult = getCameraFeatureManager().getCameraOtpResult(result);
        if (otpResult != 0
                && otpResult != CameraConstants.UNDEFINED_RESULT_VALUE) {
            MmiLog.error(mLogTag, "checkDualCameraOtpResult fail, result: ", otpResult);
            String errorInfo = "ErrorInfo:OTP result="
                    + otpResult;
            // For example, an otpResult of 5 posts MSG_TEST_FAILED with arg1 set to the OTP error
            // code and obj set to "ErrorInfo:OTP result=5". Because this runs on every later
            // frame, a lasting failure is posted once per frame.
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                    MmiErrorCode.DUAL_CAMERA_OTP_CHECK_FAIL, 0, errorInfo).sendToTarget();
        }
    }
}
