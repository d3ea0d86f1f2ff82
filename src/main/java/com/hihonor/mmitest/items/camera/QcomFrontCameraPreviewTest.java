package com.hihonor.mmitest.items.camera;

public class QcomFrontCameraPreviewTest extends QcomCameraPreviewBase {
    @Override
    protected int getTestCameraId() {
        return 1;
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return 702098302;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return 702098301;
    }

    @Override
    protected int getOtpCheckedFailedErrorCode() {
        return 702098303;
    }

    @Override
    protected int getConfigInvalidErrorCode() {
        return 702098304;
    }

    @Override
    protected String getTitlePrefix() {
        return "Front Camera Preview" + System.lineSeparator();
    }

    @Override
    protected int getTestCameraLensFacing() {
        // 1 is the facing that fails this item on the first frame, not the facing it expects to
        // open.
        return 1;
    }
}
