/*
 * Drives a single-TOF depth verification test on top of CameraFeatureCommon. It sets test state 16
 * on start, reads results with selector 15, and on stop resets state 16 to 0 before resending the
 * repeating request.
 */
package com.hihonor.mmitest.model.camerafeatures;

import android.hardware.camera2.CaptureResult;

import com.hihonor.mmitest.model.interfaces.CameraFeatureActionCallBack;

public class SingleTofDepthVerifyFeature extends CameraFeatureCommon {

    public SingleTofDepthVerifyFeature(CameraFeatureActionCallBack
                                               cameraFeatureActionCallBack) {
        super(15, cameraFeatureActionCallBack);
    }

    @Override
    protected int checkResult(CaptureResult result) {
        return mCameraFeaturesManager
                .getCameraFeatureTestResult(result,
                        15);
    }

    @Override
    protected void performOnStart(boolean withCameraId) {
        super.performOnStart(withCameraId);
        if (withCameraId) {
            // The camera mask is applied before test state 16 is set with the current running
            // mode.
            mCameraFeaturesManager.setMultiCameraMask(mCameraIdMask);
            mCameraFeaturesManager.setMmiCameraTestState(
                    16,
                    mFeatureRunningMode);
        } else {
            mCameraFeaturesManager.setMmiCameraTestState(
                    16,
                    mFeatureRunningMode);
            // When no camera id is supplied, action request 2 goes to the callback after the state
            // is set.
            mCameraFeatureActionCallBack.onReceiveActionRequest(2);
        }
    }

    @Override
    protected void performOnStop() {
        super.performOnStop();
        // The state is reset to 0 before sendRepeatingRequest, so the repeating request is issued
        // after the reset.
        mCameraFeaturesManager
                .setMmiCameraTestState(16,
                        (byte) 0);
        mCameraFeaturesManager.sendRepeatingRequest();
    }

    @Override
    protected int getFeatureErrorCode(int baseErrorCode, byte maskId, int result) {
        // The base implementation is called, but the code returned here is always base + 119
        // whatever it yields; for example, base 500 gives 619.
        super.getFeatureErrorCode(baseErrorCode, maskId, result);
        return baseErrorCode + 119;
    }
}
