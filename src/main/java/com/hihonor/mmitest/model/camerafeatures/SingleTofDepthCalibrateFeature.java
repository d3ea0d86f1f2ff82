/*
 * Drives a single-TOF depth calibration test on top of CameraFeatureCommon. It sets test state 15
 * on start, reads results with selector 14, and on stop resets state 15 to 0 and resends the
 * repeating request.
 */
package com.hihonor.mmitest.model.camerafeatures;

import android.hardware.camera2.CaptureResult;

import com.hihonor.mmitest.model.interfaces.CameraFeatureActionCallBack;

public class SingleTofDepthCalibrateFeature extends CameraFeatureCommon {

    public SingleTofDepthCalibrateFeature(CameraFeatureActionCallBack
                                                  cameraFeatureActionCallBack) {
        super(14, cameraFeatureActionCallBack);
    }

    @Override
    protected int checkResult(CaptureResult result) {
        return mCameraFeaturesManager
                .getCameraFeatureTestResult(result,
                        14);
    }

    @Override
    protected void performOnStart(boolean withCameraId) {
        super.performOnStart(withCameraId);
        if (withCameraId) {
            // The camera mask is set before test state 15 is applied with the current running
            // mode.
            mCameraFeaturesManager.setMultiCameraMask(mCameraIdMask);
            mCameraFeaturesManager.setMmiCameraTestState(
                    15,
                    mFeatureRunningMode);
        } else {
            mCameraFeaturesManager.setMmiCameraTestState(
                    15,
                    mFeatureRunningMode);
            // Without a camera id, only the state is set, and the callback is then asked for
            // action 2.
            mCameraFeatureActionCallBack.onReceiveActionRequest(2);
        }
    }

    @Override
    protected void performOnStop() {
        super.performOnStop();
        // The state is cleared first and the repeating request is sent afterwards, so the request
        // follows the reset.
        mCameraFeaturesManager
                .setMmiCameraTestState(15,
                        (byte) 0);
        mCameraFeaturesManager.sendRepeatingRequest();
    }

    @Override
    protected int getFeatureErrorCode(int baseErrorCode, byte maskId, int result) {
        // Adds a fixed 118 regardless of mask or result; for example, base 500 gives 618.
        return baseErrorCode + 118;
    }
}
