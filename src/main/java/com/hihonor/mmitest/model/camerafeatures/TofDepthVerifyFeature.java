/*
 * Drives a TOF depth verification test on top of CameraFeatureCommon. It sets test state 12 on
 * start, reads results with selector 13, and on stop resets state 12 to 0 and then resends the
 * repeating request.
 */
package com.hihonor.mmitest.model.camerafeatures;

import android.hardware.camera2.CaptureResult;

import com.hihonor.mmitest.model.interfaces.CameraFeatureActionCallBack;

public class TofDepthVerifyFeature extends CameraFeatureCommon {

    public TofDepthVerifyFeature(CameraFeatureActionCallBack cameraFeatureActionCallBack) {
        super(8, cameraFeatureActionCallBack);
    }

    @Override
    protected int checkResult(CaptureResult result) {
        return mCameraFeaturesManager
                .getCameraFeatureTestResult(result,
                        13);
    }

    @Override
    protected void performOnStart(boolean withCameraId) {
        super.performOnStart(withCameraId);
        if (withCameraId) {
            // The camera mask is applied before test state 12 is set with the current running
            // mode.
            mCameraFeaturesManager.setMultiCameraMask(mCameraIdMask);
            mCameraFeaturesManager.setMmiCameraTestState(
                    12, mFeatureRunningMode);
        } else {
            mCameraFeaturesManager.setMmiCameraTestState(
                    12, mFeatureRunningMode);
            // When started without a camera id, the callback is asked for action 2 after the state
            // is set.
            mCameraFeatureActionCallBack.onReceiveActionRequest(2);
        }
    }

    @Override
    protected void performOnStop() {
        super.performOnStop();
        // The state is reset to 0 first and the repeating request is sent afterwards.
        mCameraFeaturesManager
                .setMmiCameraTestState(12,
                        (byte) 0);
        mCameraFeaturesManager.sendRepeatingRequest();
    }

    @Override
    protected int getFeatureErrorCode(int baseErrorCode, byte maskId, int result) {
        // The base implementation runs, but the result is always base + 111 whatever it returns;
        // for example, base 500 gives 611.
        super.getFeatureErrorCode(baseErrorCode, maskId, result);
        return baseErrorCode + 111;
    }
}
