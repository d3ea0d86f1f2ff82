/*
 * Supplies the concrete camera id and error codes that the HDC calibration base class reports. It
 * also names the captured JPEG files and configures preview for the camera mask currently under
 * test. Captures are saved in the app-private "MMICamera" directory, and each name is built from
 * the mask, the shot count and a timestamp. Preview setup takes one of two paths. When
 * multi-camera is not supported but the dual-mode check passes, it uses the base preview plus the
 * single HDC state; otherwise it applies per-mask crop regions and the multi-camera HDC state.
 */
package com.hihonor.mmitest.items.camera;

import android.content.Context;
import android.graphics.Rect;

import com.hihonor.mmitest.controller.MmiCameraManager;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;

import java.io.File;

/**
 * This is subclass must be implemented from DualCameraCalibrate.
 */
public class DualCameraCalibrateTest  extends DualCameraCalibrateTestBase {
    /**
     * Used for Getting current camera test id.
     */
    @Override
    protected int getTestCameraId() {
        return MmiCameraManager.getLogicalMultiCameraId(this);
    }

    /**
     * Used for opening camera is failed.
     */
    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.DUAL_CAMERA_CALIB_TEST_OPEN_CAMERA_FAILED;
    }

    /**
     * Used for key exception is failed.
     */
    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.DUAL_CAMERA_CALIB_TEST_POWER_KEY_PRESSED;
    }

    @Override
    protected int getInvalidCameraMaskErrorCode() {
        // Reported by the base class when the HDC mask list cannot be read or its size does not
        // match the camera name list.
        return MmiErrorCode.DUAL_CAMERA_CALIB_TEST_INVALID_CAMERA_MASK;
    }

    @Override
    protected int getInvalidConfErrorCode() {
        // Reported by the base class when the picture-count list or the autofocus-demand list is
        // not the same size as the mask list.
        return MmiErrorCode.DUAL_CAMERA_CALIB_TEST_INVALID_CONF;
    }

    @Override
    protected int getResultIsFailedErrorCode() {
        // Reported by the base class when a defined calibration result other than 0 arrives.
        return MmiErrorCode.DUAL_CAMERA_CALIB_TEST_RESULT_IS_FAILED;
    }

    @Override
    protected File getPictureFileName() {
        // For example, mask 1 after zero shots gives "HDC_CameraID_1_Num_0_" followed by a
        // 14-digit time and ".jpg".
        String filePrefix = "HDC_CameraID_" + mCurrentCameraIdMask + "_Num_" + mHdcPicTakenCount + "_";
        String fileName = filePrefix + MmiCommonUtil.getCurrentTime("yyyyMMddHHmmss") + ".jpg";

        return new File(getDir("MMICamera", Context.MODE_PRIVATE), fileName);
    }

    @Override
    protected void setPreviewParameter() {
        // The single-camera HDC path is taken only when multi-camera is not supported and the
        // dual-mode check passes. Every other case uses the per-mask settings below.
        if (!getCameraFeatureManager().isMultiCameraSupported() &&
                getCameraFeatureManager().isDualCameraModeSupported((byte) 3)) {
            super.setPreviewParameter();
            getCameraFeatureManager().setHdcState((byte) 1);
        } else {
            // Both crop regions are looked up for the current mask. They are applied first, then
            // the mask, and the HDC state is set last.
            Rect globalCropRegion = getCameraFeatureManager().getHdcCropRegionByMultiCameraId(mCurrentCameraIdMask);
            Rect subScalerCropRegion = getCameraFeatureManager()
                    .getHdcSubScalerCropRegionByMultiCameraId(mCurrentCameraIdMask);

            getCameraFeatureManager().setCameraCropRegion(globalCropRegion);
            getCameraFeatureManager().setCameraSubScalerCropRegion(subScalerCropRegion);
            getCameraFeatureManager().setMultiCameraMask(mCurrentCameraIdMask);
            getCameraFeatureManager().setMultiCameraHdcState((byte) 1);
        }
    }
}
