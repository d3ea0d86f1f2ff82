package com.hihonor.mmitest.items.camera;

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
        return 702098102;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return 702098101;
    }

    @Override
    protected int getOtpCheckedFailedErrorCode() {
        return 702098103;
    }

    @Override
    protected int getConfigInvalidErrorCode() {
        return 702098104;
    }

    /**
     * These two codes are the same ones FrontCameraTest reports for wired sync failure and
     * timeout.
     */
    @Override
    protected int getWiredSyncTestFailedErrorCode() {
        return 702010104;
    }

    @Override
    protected int getWiredSyncTestTimeoutErrorCode() {
        return 702010105;
    }

    /**
     * The line separator keeps the title on its own line.
     */
    @Override
    protected String getTitlePrefix() {
        return "Front Camera Preview" + System.lineSeparator();
    }

    @Override
    protected int getTestCameraLensFacing() {
        return 1;
    }
}
