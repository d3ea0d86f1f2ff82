/*
 * Drives a PDAF-style feature test on top of CameraFeatureCommon. It sets test state 9 on the
 * manager at start, queries results with selector 1, and on stop resets the PDAF test state to 0.
 */
package com.hihonor.mmitest.model.camerafeatures;

import android.hardware.camera2.CaptureResult;

import com.hihonor.mmitest.model.interfaces.CameraFeatureActionCallBack;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiLog;

public class PdafFeature extends CameraFeatureCommon {

    public PdafFeature(CameraFeatureActionCallBack cameraFeatureActionCallBack) {
        super(3, cameraFeatureActionCallBack);
    }

    @Override
    public int getResult(CaptureResult result) {
        // Returns UNDEFINED_RESULT_VALUE while no feature manager is set, instead of querying a
        // null manager.
        if (mCameraFeaturesManager == null) {
            MmiLog.error(mLogTag, "getResult, mCameraFeaturesManager is null");
            return CameraConstants.UNDEFINED_RESULT_VALUE;
        }

        return mCameraFeaturesManager.getCameraFeatureTestResult(result,
                1);
    }

    @Override
    public int performCmd(int ctrl, int para) {
        MmiLog.info(mLogTag, "performCmd, ctrl: ", ctrl, ", para: ", para);
        return -2;
    }

    @Override
    protected void performOnStart(boolean withCameraId) {
        super.performOnStart(withCameraId);
        if (withCameraId) {
            // The camera mask is applied first, then test state 9 with the current running mode.
            mCameraFeaturesManager.setMultiCameraMask(mCameraIdMask);
            mCameraFeaturesManager.setMmiCameraTestState(9,
                    mFeatureRunningMode);
        } else {
            mCameraFeaturesManager.setMmiCameraTestState(9, mFeatureRunningMode);
            // This path is taken when no camera id is given: after setting the state, it requests
            // action 2 from the callback.
            mCameraFeatureActionCallBack.onReceiveActionRequest(2);
        }
    }

    @Override
    protected void performOnStop() {
        super.performOnStop();
        mCameraFeaturesManager.setPdafTestState((byte) 0);
    }

    @Override
    protected int getFeatureErrorCode(int baseErrorCode, byte maskId, int result) {
        // The offset 106 is fixed whatever the mask or result; for example, base 2000 gives 2106.
        return baseErrorCode + 106;
    }
}
