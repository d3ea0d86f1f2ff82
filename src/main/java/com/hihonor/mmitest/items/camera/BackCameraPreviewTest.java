/*
 * Supplies the back camera's values to the shared preview test: a lens-facing value of 0, a
 * logical multi-camera id resolved at runtime, back-preview error codes and a title prefix. The
 * base class decides when each of these is used.
 */
package com.hihonor.mmitest.items.camera;

import com.hihonor.mmitest.controller.MmiCameraManager;
import com.hihonor.mmitest.utils.MmiErrorCode;

/**
 * Back Camera Preview Test
 */
public class BackCameraPreviewTest extends CameraPreviewBase {
    @Override
    protected int getTestCameraLensFacing() {
        return 0;
    }

    @Override
    protected int getTestCameraId() {
        // The camera id is not fixed. It is looked up from this activity's context through
        // MmiCameraManager each time it is requested.
        return MmiCameraManager.getLogicalMultiCameraId(this);
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.BACK_CAMERA_PREVIEW_TEST_OPEN_CAMERA_FAILED;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.BACK_CAMERA_PREVIEW_TEST_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected int getOtpCheckedFailedErrorCode() {
        return MmiErrorCode.BACK_CAMERA_PREVIEW_TEST_OTP_CHECK_FAILED;
    }

    @Override
    protected int getConfigInvalidErrorCode() {
        return MmiErrorCode.BACK_CAMERA_PREVIEW_TEST_INVALID_CONF;
    }

    @Override
    protected int getWiredSyncTestFailedErrorCode() {
        // The wired-sync failure and timeout paths report separate back-camera codes, so the two
        // outcomes can be told apart.
        return MmiErrorCode.BACK_CAMERA_WIRED_SYNC_CHECK_FAILED;
    }

    @Override
    protected int getWiredSyncTestTimeoutErrorCode() {
        return MmiErrorCode.BACK_CAMERA_WIRED_SYNC_CHECK_TIMEOUT;
    }

    @Override
    protected String getTitlePrefix() {
        // Ending the prefix with the platform line separator puts any text appended after it on a
        // new line.
        return "Back Camera Preview" + System.lineSeparator();
    }
}
