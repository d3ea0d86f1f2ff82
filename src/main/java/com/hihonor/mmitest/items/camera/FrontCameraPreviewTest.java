/*
 * Front camera preview test: the preview base class runs the test, and this subclass fixes camera
 * id 1, the lens facing value 1 and the title prefix. It also supplies the front camera error
 * codes reported for open failure, power key press, OTP check failure, invalid config, and wired
 * sync failure or timeout.
 */
package com.hihonor.mmitest.items.camera;

import com.hihonor.mmitest.utils.MmiErrorCode;

/**
 * class of front camera preview test.
 *
 */
public class FrontCameraPreviewTest extends CameraPreviewBase {
    @Override
    protected int getTestCameraId() {
        return 1;
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.FRONT_CAMERA_PREVIEW_TEST_OPEN_CAMERA_FAILED;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.FRONT_CAMERA_PREVIEW_TEST_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected int getOtpCheckedFailedErrorCode() {
        return MmiErrorCode.FRONT_CAMERA_PREVIEW_TEST_OTP_CHECK_FAILED;
    }

    @Override
    protected int getConfigInvalidErrorCode() {
        return MmiErrorCode.FRONT_CAMERA_PREVIEW_TEST_INVALID_CONF;
    }

    @Override
    protected int getWiredSyncTestFailedErrorCode() {
        return MmiErrorCode.FRONT_CAMERA_WIRED_SYNC_CHECK_TEST_FAILED;
    }

    @Override
    protected int getWiredSyncTestTimeoutErrorCode() {
        return MmiErrorCode.FRONT_CAMERA_GET_WIRED_SYNC_TEST_RESULT_TIMEOUT;
    }

    @Override
    protected String getTitlePrefix() {
        // The line separator puts the rest of the title on its own line.
        return "Front Camera Preview" + System.lineSeparator();
    }

    @Override
    protected int getTestCameraLensFacing() {
        return 1;
    }
}
