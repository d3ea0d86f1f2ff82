/*
 * Runs the AFC test as camera feature 1: starting puts the feature manager into test state 6 with
 * the configured running mode, results come straight from the manager at index 0, and stopping
 * clears the AFC test state; every command is refused.
 */
package com.hihonor.mmitest.model.camerafeatures;

import android.hardware.camera2.CaptureResult;

import com.hihonor.mmitest.model.interfaces.CameraFeatureActionCallBack;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * AFC camera feature test.
 *
 */
public class AfcFeature extends CameraFeatureCommon {
    /**
     * Constructor.
     *
     * @param callBack callBack
     */
    public AfcFeature(CameraFeatureActionCallBack callBack) {
        super(1, callBack);
    }

    @Override
    public int getResult(CaptureResult result) {
        if (mCameraFeaturesManager == null) {
            MmiLog.error(mLogTag, "getResult, mCameraFeaturesManager is null");
            return CameraConstants.UNDEFINED_RESULT_VALUE;
        }
        // Unlike the base class, no picture-count check applies, so a result is read on every
        // capture.
        return mCameraFeaturesManager.getCameraFeatureTestResult(result, 0);
    }

    @Override
    public int performCmd(int control, int parameter) {
        MmiLog.info(mLogTag, "performCmd, control: ", control, ", parameter: ", parameter);
        // no command is supported by this feature
        return -2;
    }

    @Override
    protected void performOnStart(boolean isStartWithCameraId) {
        super.performOnStart(isStartWithCameraId);
        if (isStartWithCameraId) {
            mCameraFeaturesManager.setMultiCameraMask(mCameraIdMask);
            mCameraFeaturesManager.setMmiCameraTestState(6, mFeatureRunningMode);
        } else {
            mCameraFeaturesManager.setMmiCameraTestState(6, mFeatureRunningMode);
            // Without a camera id no picture size is set, so preview is requested here directly.
            mCameraFeatureActionCallBack.onReceiveActionRequest(2);
        }
    }

    @Override
    protected void performOnStop() {
        super.performOnStop();
        mCameraFeaturesManager.setAfcTestState((byte) 0);
    }

    @Override
    protected int getFeatureErrorCode(int baseErrorCode, byte maskId, int result) {
        // Ignores maskId and result; offset 104 keeps this distinct from the base class's 103.
        return (baseErrorCode + 104);
    }
}
