/*
 * Runs a flicker check camera test. Start writes test state 10 with the running mode to the
 * feature manager, stop resets it to 0, and the result is read through the manager with argument
 * 11.
 */
package com.hihonor.mmitest.model.camerafeatures;

import android.hardware.camera2.CaptureResult;

import com.hihonor.mmitest.model.interfaces.CameraFeatureActionCallBack;

/**
 * FlickerCheckFeature.
 *
 */
public class FlickerCheckFeature extends CameraFeatureCommon {
    /**
     * FlickerCheckFeature Construction Method.
     *
     * @param callback callback which handles action when test result is got
     */
    public FlickerCheckFeature(CameraFeatureActionCallBack callback) {
        super(6, callback);
    }

    @Override
    protected void performOnStart(boolean isStartWithCameraId) {
        super.performOnStart(isStartWithCameraId);
        // The mask path sets the multi-camera mask before the state. The single-camera path
        // instead asks the callback for action 2 after setting the state.
        if (isStartWithCameraId) {
            mCameraFeaturesManager.setMultiCameraMask(mCameraIdMask);
            mCameraFeaturesManager.setMmiCameraTestState(10,
                    mFeatureRunningMode);
        } else {
            mCameraFeaturesManager.setMmiCameraTestState(10,
                    mFeatureRunningMode);
            mCameraFeatureActionCallBack
                    .onReceiveActionRequest(2);
        }
    }

    @Override
    protected void performOnStop() {
        super.performOnStop();
        mCameraFeaturesManager.setMmiCameraTestState(10,
                (byte) 0);
        // The repeating request is sent again after the state is reset.
        mCameraFeaturesManager.sendRepeatingRequest();
    }

    @Override
    protected int checkResult(CaptureResult result) {
        return mCameraFeaturesManager.getCameraFeatureTestResult(result,
                11);
    }

    @Override
    protected int getFeatureErrorCode(int baseErrorCode, byte cameraMask, int validateResult) {
        return (baseErrorCode + 109);
    }
}
