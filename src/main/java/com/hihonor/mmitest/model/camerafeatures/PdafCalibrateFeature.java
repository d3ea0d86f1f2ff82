/*
 * Drives a calibration feature test on top of CameraFeatureCommon. It starts by setting test state
 * 8 on the manager, reads results with selector 6, and on stop resets state 8 to 0 and resends the
 * repeating request. Error handling decodes the low byte of a result into a high and a low nibble.
 * The high nibble chooses which per-camera-mask offset, from 112 to 117, is added to the base
 * error code.
 */
package com.hihonor.mmitest.model.camerafeatures;

import android.hardware.camera2.CaptureResult;
import android.util.SparseIntArray;

import com.hihonor.mmitest.model.interfaces.CameraFeatureActionCallBack;
import com.hihonor.mmitest.utils.MmiLog;

public class PdafCalibrateFeature extends CameraFeatureCommon {
    private static final int PDAFC_MAIN_CAMERA_FAILED = 1;
    private static final int PDAFC_SUB_CAMERA_FAILED = 2;
    private static final int PDAFC_MAIN_SUB_CAMERA_FAILED = 3;

    private static final int MASK_LOW_FOUR_BITS_IN_INT = 0x0F;
    private static final int MASK_LOW_EIGHT_BITS_IN_INT = 0xFF;
    private static final int SHIFT_COUNT_FOR_FOUR_BITS = 4;

    /**
     * Scratch map from camera mask to error offset. It is filled and then cleared within each
     * getFeatureErrorCode call, so no entries carry over between calls.
     */
    private SparseIntArray mErrorCodeSparseIntArray = new SparseIntArray();

    public PdafCalibrateFeature(CameraFeatureActionCallBack cameraFeatureActionCallBack) {
        super(9, cameraFeatureActionCallBack);
    }

    @Override
    protected int checkResult(CaptureResult result) {
        return mCameraFeaturesManager
                .getCameraFeatureTestResult(result, 6);
    }

    @Override
    protected void performOnStart(boolean withCameraId) {
        super.performOnStart(withCameraId);
        if (withCameraId) {
            mCameraFeaturesManager.setMultiCameraMask(mCameraIdMask);
            mCameraFeaturesManager.setMmiCameraTestState(
                    8, mFeatureRunningMode);
        } else {
            mCameraFeaturesManager.setMmiCameraTestState(
                    8, mFeatureRunningMode);
            mCameraFeatureActionCallBack.onReceiveActionRequest(2);
        }
    }

    @Override
    protected void performOnStop() {
        super.performOnStop();
        // The test state is reset to 0 before the repeating request is resent, so that request
        // goes out after the reset.
        mCameraFeaturesManager
                .setMmiCameraTestState(8,
                        (byte) 0);
        mCameraFeaturesManager.sendRepeatingRequest();
    }

    @Override
    protected String getFeatureErrorInfo(byte cameraIdMask, int errorCode) {
        String errorInfo = super.getFeatureErrorInfo(cameraIdMask, errorCode);
        // Only the low byte of errorCode is used. For example, 0x1A5 keeps 0xA5, which gives
        // errorHigh 10 and errorLow 5 and appends "[10, 5]".
        int errorHigh = (errorCode & MASK_LOW_EIGHT_BITS_IN_INT) >> SHIFT_COUNT_FOR_FOUR_BITS;
        int errorLow = errorCode & MASK_LOW_FOUR_BITS_IN_INT;
        errorInfo = errorInfo + "[" + errorHigh + ", " + errorLow + "]";
        return errorInfo;
    }

    @Override
    protected int getFeatureErrorCode(int baseErrorCode, byte maskId, int result) {
        // The high nibble of the result's low byte selects the case. For example, result 0x21
        // gives 2, the sub-camera failure case.
        int errorHigh = (result & MASK_LOW_EIGHT_BITS_IN_INT) >> SHIFT_COUNT_FOR_FOUR_BITS;
        // Default offset for the requested camera mask, may be overridden below
        mErrorCodeSparseIntArray.put(maskId, 112);
        switch (errorHigh) {
            // PDAF_C 对MainCamera失败的情况
            case PDAFC_MAIN_CAMERA_FAILED:
                // In the main-camera case, masks 6, 10 and 2 map to 113, mask 4 maps to 114 and
                // mask 8 maps to 115. For example, result 0x10 with maskId 4 gives base + 114.
                mErrorCodeSparseIntArray.put(6, 113);
                mErrorCodeSparseIntArray.put(10, 113);
                mErrorCodeSparseIntArray.put(2, 113);
                mErrorCodeSparseIntArray.put(4, 114);
                mErrorCodeSparseIntArray.put(8, 115);
                break;
            // PDAF_C 对次广角失败的情况
            case PDAFC_SUB_CAMERA_FAILED:
                // Only masks 6 and 10 are remapped here. Any other mask, such as 2, keeps the
                // default 112.
                mErrorCodeSparseIntArray.put(6, 114);
                mErrorCodeSparseIntArray.put(10, 115);
                break;
            // PDAF_C 对主广角和次广角失败的情况
            case PDAFC_MAIN_SUB_CAMERA_FAILED:
                mErrorCodeSparseIntArray.put(6, 116);
                mErrorCodeSparseIntArray.put(10, 117);
                break;
            default:
                // A high nibble of 0 or above 3 falls through to here, so every mask keeps the
                // default offset 112.
                MmiLog.error(mLogTag, "getFeatureErrorCode, Invalid resultHigh");
                break;
        }

        int errorOffset = mErrorCodeSparseIntArray.get(maskId);
        mErrorCodeSparseIntArray.clear();
        return baseErrorCode + errorOffset;
    }
}
