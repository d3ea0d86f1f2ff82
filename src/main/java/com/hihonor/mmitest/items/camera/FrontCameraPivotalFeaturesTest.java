/*
 * Front camera pivotal features test: it runs the base test unchanged except for camera id 1, lens
 * facing 0 (front in camera2) and its own error code base.
 */
package com.hihonor.mmitest.items.camera;

import com.hihonor.mmitest.utils.MmiErrorCode;

/**
 * front camera pivotal features test
 *
 */
public class FrontCameraPivotalFeaturesTest extends CameraPivotalFeaturesTest {

    @Override
    public int getTargetLenFacing() {
        return 0;
    }

    @Override
    protected int getTestCameraId() {
        return 1;
    }

    @Override
    protected int getErrorCodeBase() {
        return MmiErrorCode.FRONT_CAMERA_PIVOTAL_FEATURES_TEST_ERROR_CODE;
    }
}
