/*
 * Drives a TOF depth calibration test on top of CameraFeatureCommon. It sets test state 11 on
 * start, reads results with selector 12, and on stop resets state 11 to 0 and resends the
 * repeating request.
 */
package com.hihonor.mmitest.model.camerafeatures;

import android.hardware.camera2.CaptureResult;

import com.hihonor.mmitest.model.interfaces.CameraFeatureActionCallBack;

public class TofDepthCalibrateFeature extends CameraFeatureCommon {

    public TofDepthCalibrateFeature(CameraFeatureActionCallBack cameraFeatureActionCallBack) {
        super(7, cameraFeatureActionCallBack);
    }

    @Override
    protected int checkResult(CaptureResult result) {
        return mCameraFeaturesManager
                .getCameraFeatureTestResult(result,
                        12);
    }

    @Override
    protected void performOnStart(boolean withCameraId) {
        super.performOnStart(withCameraId);
        if (withCameraId) {
            // The camera mask is set first, then test state 11 with the current running mode.
            mCameraFeaturesManager.setMultiCameraMask(mCameraIdMask);
            mCameraFeaturesManager.setMmiCameraTestState(
                    11, mFeatureRunningMode);
        } else {
            mCameraFeaturesManager.setMmiCameraTestState(
                    11, mFeatureRunningMode);
            // Without a camera id, the callback receives action request 2 after the state is
            // applied.
            mCameraFeatureActionCallBack.onReceiveActionRequest(2);
        }
    }
    @Override
    protected void performOnStop() {
        super.performOnStop();
        // The state is reset before the repeating request is resent, so that request goes out
        // after the reset.
        mCameraFeaturesManager
                .setMmiCameraTestState(11,
                        (byte) 0);
        mCameraFeaturesManager.sendRepeatingRequest();
    }


    @Override
    protected int getFeatureErrorCode(int baseErrorCode, byte maskId, int result) {
        // The offset 110 is fixed; for example, base 500 gives 610.
        return baseErrorCode + 110;
    }
}
