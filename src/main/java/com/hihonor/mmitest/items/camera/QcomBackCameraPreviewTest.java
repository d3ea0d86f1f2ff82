/*
 * Configures the QcomCameraPreviewBase preview test for the back camera, supplying camera id 0,
 * lens-facing value 0, back-camera error codes for open, power-key, OTP and config failures, and a
 * title prefix.
 */
package com.hihonor.mmitest.items.camera;

import com.hihonor.mmitest.utils.MmiErrorCode;

public class QcomBackCameraPreviewTest extends QcomCameraPreviewBase {

    @Override
    protected int getTestCameraId() {
        return 0;
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.QCOM_BACK_CAMERA_PREVIEW_TEST_OPEN_CAMERA_FAILED;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.QCOM_BACK_CAMERA_PREVIEW_TEST_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected int getOtpCheckedFailedErrorCode() {
        return MmiErrorCode.QCOM_BACK_CAMERA_PREVIEW_TEST_OTP_CHECK_FAILED;
    }

    @Override
    protected int getConfigInvalidErrorCode() {
        return MmiErrorCode.QCOM_BACK_CAMERA_PREVIEW_TEST_INVALID_CONF;
    }

    @Override
    protected String getTitlePrefix() {
        // The trailing line separator leaves whatever follows the prefix on its own line.
        return "Back Camera Preview" + System.lineSeparator();
    }

    @Override
    protected int getTestCameraLensFacing() {
        return 0;
    }
}
