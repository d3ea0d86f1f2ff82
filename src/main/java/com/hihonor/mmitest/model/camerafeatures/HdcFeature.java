/*
 * Runs an HDC camera test that takes pictures, three by default, and evaluates the capture result
 * only once the required count is reached. For a camera mask, performOnStart sets the crop regions
 * and the multi-camera HDC state; otherwise it sets the single-camera HDC state and sends an
 * action request to the callback. performOnStop undoes the setup only after enough pictures. The
 * picture counters and flags are inherited from CameraFeatureCommon.
 */
package com.hihonor.mmitest.model.camerafeatures;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.util.Size;

import com.hihonor.mmitest.model.interfaces.CameraFeatureActionCallBack;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * HdcFeature.
 *
 */
public class HdcFeature extends CameraFeatureCommon {
    /**
     * Default number of pictures to take.
     */
    private static final int PICTURE_TAKEN_NEEDED_DEFAULT = 3;

    /**
     * HdcFeature Construction Method.
     *
     * @param callback callback which handles action when test result is got
     */
    public HdcFeature(CameraFeatureActionCallBack callback) {
        super(5, callback);
    }

    @Override
    public int getResult(CaptureResult result) {
        if (mCameraFeaturesManager == null) {
            MmiLog.error(mLogTag, "getResult, mCameraFeaturesManager is null");
            return CameraConstants.UNDEFINED_RESULT_VALUE;
        }
        // Example with a demand of 3: count 3 evaluates the result. Count 1 returns
        // UNDEFINED_RESULT_VALUE when the count is configured or no picture has been taken yet,
        // and 0 otherwise.
        if (mPictureTakenCount >= mPictureTakenDemand) {
            return checkResult(result);
        } else if (mIsPicTakenConfigured || !mIsPictureTaken) {
            return CameraConstants.UNDEFINED_RESULT_VALUE;
        } else {
            return 0;
        }
    }

    @Override
    protected int checkResult(CaptureResult result) {
        return mCameraFeaturesManager.getCameraFeatureTestResult(result,
                3);
    }

    @Override
    protected void performOnStart(boolean isStartWithCameraId) {
        super.performOnStart(isStartWithCameraId);
        if (isStartWithCameraId) {
            Rect cropRegion = mCameraFeaturesManager.getHdcCropRegionByMultiCameraId(
                    mCameraIdMask);
            Rect subScaleCropRegion = mCameraFeaturesManager
                    .getHdcSubScalerCropRegionByMultiCameraId(mCameraIdMask);
            mCameraFeaturesManager.setMultiCameraMask(mCameraIdMask);
            mCameraFeaturesManager.setCameraCropRegion(cropRegion);
            mCameraFeaturesManager.setCameraSubScalerCropRegion(subScaleCropRegion);
            mCameraFeaturesManager.setMultiCameraHdcState(mFeatureRunningMode);
        } else {
            mCameraFeaturesManager.setHdcState(mFeatureRunningMode);
            mCameraFeatureActionCallBack
                    .onReceiveActionRequest(2);
        }
    }

    @Override
    protected void performOnStop() {
        // Before the required number of pictures is reached nothing is done, not even the base
        // stop. After it, the crop regions are cleared, the HDC state is zeroed and the repeating
        // request is sent again.
        if (mPictureTakenCount >= mPictureTakenDemand) {
            super.performOnStop();
            mCameraFeaturesManager.setCameraCropRegion(null);
            mCameraFeaturesManager.setCameraSubScalerCropRegion(null);
            mCameraFeaturesManager.setMultiCameraHdcState((byte) 0);
            mCameraFeaturesManager.sendRepeatingRequest();
        }
    }

    @Override
    protected int getTakePictureDelayTime() {
        // The picture delay comes from the manager instead of the base implementation.
        return mCameraFeaturesManager.getHdcTakePictureDelayTime();
    }

    @Override
    protected Size getPictureSize() {
        return mCameraFeaturesManager.getHdcAvailableJpegSize(mCameraIdMask);
    }

    @Override
    protected int getDefaultPictureTakenConfig() {
        return PICTURE_TAKEN_NEEDED_DEFAULT;
    }

    @Override
    protected int getFeatureErrorCode(int baseErrorCode, byte cameraMask, int validateResult) {
        // Adds the fixed offset 108 whatever the mask and validation result.
        return (baseErrorCode + 108);
    }
}
