/*
 * Drives an OIS-style feature test on top of CameraFeatureCommon. It sets test state 7 on the
 * feature manager when the test starts, resets the OIS test state when it stops, and reads results
 * from the manager with selector 5.
 */
package com.hihonor.mmitest.model.camerafeatures;

import android.hardware.camera2.CaptureResult;

import com.hihonor.mmitest.model.interfaces.CameraFeatureActionCallBack;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiLog;

public class OisFeature extends CameraFeatureCommon {

    public OisFeature(CameraFeatureActionCallBack cameraFeatureActionCallBack) {
        super(4, cameraFeatureActionCallBack);
    }

    @Override
    public int performCmd(int ctrl, int para) {
        MmiLog.info(mLogTag, "performCmd, ctrl: ", ctrl, ", para: ", para);
        return -2;
    }

    @Override
    public int getResult(CaptureResult result) {
        // Returns UNDEFINED_RESULT_VALUE until a feature manager has been assigned, instead of
        // querying a null manager.
        if (mCameraFeaturesManager == null) {
            MmiLog.error(mLogTag, "getResult, mCameraFeaturesManager is null");
            return CameraConstants.UNDEFINED_RESULT_VALUE;
        }

        return mCameraFeaturesManager.getCameraFeatureTestResult(result,
                5);
    }

    @Override
    protected void performOnStart(boolean withCameraId) {
        super.performOnStart(withCameraId);
        if (withCameraId) {
            // The camera mask is applied before the test state is set, so the state change is
            // issued with the mask already in place.
            mCameraFeaturesManager.setMultiCameraMask(mCameraIdMask);
            mCameraFeaturesManager.setMmiCameraTestState(7,
                    mFeatureRunningMode);
        } else {
            mCameraFeaturesManager.setMmiCameraTestState(7, mFeatureRunningMode);
            // Without a camera id, the test state is set and the callback then receives action
            // request 2.
            mCameraFeatureActionCallBack.onReceiveActionRequest(2);
        }
    }

    @Override
    protected void performOnStop() {
        super.performOnStop();
        mCameraFeaturesManager.setOisTestState((byte) 0);
    }

    @Override
    protected int getFeatureErrorCode(int baseErrorCode, byte maskId, int result) {
        // The offset 107 is fixed, so maskId and result do not affect the code; for example, base
        // 1000 gives 1107.
        return baseErrorCode + 107;
    }
}
