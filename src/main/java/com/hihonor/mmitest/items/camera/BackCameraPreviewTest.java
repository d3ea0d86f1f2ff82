package com.hihonor.mmitest.items.camera;

import com.hihonor.mmitest.controller.MmiCameraManager;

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
        // Tests the logical multi-camera id, not a fixed physical camera.
        return MmiCameraManager.getLogicalMultiCameraId(this);
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return 702097102;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return 702097101;
    }

    @Override
    protected int getOtpCheckedFailedErrorCode() {
        return 702097103;
    }

    @Override
    protected int getConfigInvalidErrorCode() {
        return 702097104;
    }

    @Override
    protected int getWiredSyncTestFailedErrorCode() {
        // The wired sync codes fall in the 702009 range, unlike this item's other 702097 codes.
        return 702009104;
    }

    @Override
    protected int getWiredSyncTestTimeoutErrorCode() {
        return 702009105;
    }

    @Override
    protected String getTitlePrefix() {
        return "Back Camera Preview" + System.lineSeparator();
    }
}
