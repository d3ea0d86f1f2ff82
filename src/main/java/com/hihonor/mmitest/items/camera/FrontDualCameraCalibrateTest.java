/*
 * Front dual camera calibration test on camera id 1. The calibrate base class drives picture
 * taking, and this subclass supplies front camera error codes, a file name for each picture and
 * preview settings for the current camera mask. Before preview it sets the mask, then the crop
 * region and sub scaler crop region looked up for that mask, and then turns multi-camera HDC state
 * on.
 */
package com.hihonor.mmitest.items.camera;

import android.content.Context;
import android.graphics.Rect;

import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;

import java.io.File;

/**
 * front dual camera calibrate test.
 *
 */
public class FrontDualCameraCalibrateTest extends DualCameraCalibrateTestBase {
    @Override
    protected int getTestCameraId() {
        return 1;
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.FRONT_DUAL_CAMERA_CALIB_TEST_OPEN_CAMERA_FAILED;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.FRONT_DUAL_CAMERA_CALIB_TEST_POWER_KEY_PRESSED;
    }

    @Override
    protected int getInvalidCameraMaskErrorCode() {
        return MmiErrorCode.FRONT_DUAL_CAMERA_CALIB_TEST_INVALID_CAMERA_MASK;
    }

    @Override
    protected int getInvalidConfErrorCode() {
        return MmiErrorCode.FRONT_DUAL_CAMERA_CALIB_TEST_INVALID_CONF;
    }

    @Override
    protected int getResultIsFailedErrorCode() {
        return MmiErrorCode.FRONT_DUAL_CAMERA_CALIB_TEST_RESULT_IS_FAILED;
    }

    @Override
    protected File getPictureFileName() {
        // Pictures go into the app-private MMICamera directory; for example, mask 3 and count 2
        // give Front_HDC_CameraID_3_Num_2_ followed by the yyyyMMddHHmmss time and .jpg.
        return new File(getDir("MMICamera", Context.MODE_PRIVATE),
                "Front_HDC_CameraID_" + (int) mCurrentCameraIdMask + "_Num_" + mHdcPicTakenCount
                        + "_" + MmiCommonUtil.getCurrentTime("yyyyMMddHHmmss") + ".jpg");
    }

    @Override
    protected void setPreviewParameter() {
        // The mask is set first, and both crop lookups below use the same mask, so the regions
        // match it.
        getCameraFeatureManager().setMultiCameraMask(mCurrentCameraIdMask);
        // set crop region
        Rect cropRect =
                getCameraFeatureManager().getHdcCropRegionByMultiCameraId(mCurrentCameraIdMask);
        getCameraFeatureManager().setCameraCropRegion(cropRect);
        Rect subScalerCropRegion = getCameraFeatureManager().
                getHdcSubScalerCropRegionByMultiCameraId(mCurrentCameraIdMask);
        getCameraFeatureManager().setCameraSubScalerCropRegion(subScalerCropRegion);
        // HDC state 1 is set last, after the mask and both crop regions.
        getCameraFeatureManager().setMultiCameraHdcState((byte) 1);
    }
}
