package com.hihonor.mmitest.items.camera;

import android.content.Context;
import android.graphics.Rect;

import com.hihonor.mmitest.utils.MmiCommonUtil;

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
        return 702057102;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return 702057101;
    }

    @Override
    protected int getInvalidCameraMaskErrorCode() {
        return 702057104;
    }

    @Override
    protected int getInvalidConfErrorCode() {
        return 702057106;
    }

    @Override
    protected int getResultIsFailedErrorCode() {
        return 702057103;
    }

    @Override
    protected File getPictureFileName() {
        return new File(getDir("MMICamera", Context.MODE_PRIVATE),
                "Front_HDC_CameraID_" + (int) mCurrentCameraIdMask + "_Num_" + mHdcPicTakenCount
                        + "_" + MmiCommonUtil.getCurrentTime("yyyyMMddHHmmss") + ".jpg");
    }

    /**
     * The mask and both crop regions all derive from mCurrentCameraIdMask, so every mask change
     * needs this method to run again.
     */
    @Override
    protected void setPreviewParameter() {
        getCameraFeatureManager().setMultiCameraMask(mCurrentCameraIdMask);
        // set crop region
        Rect cropRect =
                getCameraFeatureManager().getHdcCropRegionByMultiCameraId(mCurrentCameraIdMask);
        getCameraFeatureManager().setCameraCropRegion(cropRect);
        Rect subScalerCropRegion = getCameraFeatureManager().
                getHdcSubScalerCropRegionByMultiCameraId(mCurrentCameraIdMask);
        getCameraFeatureManager().setCameraSubScalerCropRegion(subScalerCropRegion);
        getCameraFeatureManager().setMultiCameraHdcState((byte) 1);
    }
}
