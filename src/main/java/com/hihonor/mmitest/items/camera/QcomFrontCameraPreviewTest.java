/*
 * Front-camera variant of the shared preview test: it supplies camera id 1, lens-facing value 1,
 * the "Front Camera Preview" title prefix and the front-camera error codes that the base class
 * uses when reporting open, power-key, OTP and configuration failures.
 */
package com.hihonor.mmitest.items.camera;

import com.hihonor.mmitest.utils.MmiErrorCode;

public class QcomFrontCameraPreviewTest extends QcomCameraPreviewBase {
    @Override
    protected int getTestCameraId() {
        return 1;
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.QCOM_FRONT_CAMERA_PREVIEW_TEST_OPEN_CAMERA_FAILED;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.QCOM_FRONT_CAMERA_PREVIEW_TEST_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected int getOtpCheckedFailedErrorCode() {
        return MmiErrorCode.QCOM_FRONT_CAMERA_PREVIEW_TEST_OTP_CHECK_FAILED;
    }

    @Override
    protected int getConfigInvalidErrorCode() {
        return MmiErrorCode.QCOM_FRONT_CAMERA_PREVIEW_TEST_INVALID_CONF;
    }

    @Override
    protected String getTitlePrefix() {
        // The line separator puts the camera title from the configuration on its own line under
        // this prefix.
        return "Front Camera Preview" + System.lineSeparator();
    }

    @Override
    protected int getTestCameraLensFacing() {
        return 1;
    }
}
