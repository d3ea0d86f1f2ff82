package com.hihonor.mmitest.items.camera;

/**
 * Back camera variant that only supplies the camera id, error codes and title to
 * QcomCameraPreviewBase.
 */
public class QcomBackCameraPreviewTest extends QcomCameraPreviewBase {

    @Override
    protected int getTestCameraId() {
        return 0;
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return 702097302;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return 702097301;
    }

    @Override
    protected int getOtpCheckedFailedErrorCode() {
        return 702097303;
    }

    @Override
    protected int getConfigInvalidErrorCode() {
        return 702097304;
    }

    @Override
    protected String getTitlePrefix() {
        return "Back Camera Preview" + System.lineSeparator();
    }

    @Override
    protected int getTestCameraLensFacing() {
        // Lens facing 0 goes with camera id 0.
        return 0;
    }
}
