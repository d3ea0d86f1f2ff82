/*
 * Switches the IR camera flash into flood-illumination mode through the feature manager while the
 * test runs, and sets it back to -1 on stop. Only the single-argument startTest has an effect, and
 * stopTest needs the manager it stored; results and commands are not evaluated.
 */
package com.hihonor.mmitest.model.camerafeatures;

import android.hardware.camera2.CaptureResult;

import com.hihonor.mmitest.controller.MmiCameraFeatureManager;
import com.hihonor.mmitest.model.interfaces.CameraFeature;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * IR flood flash control features.
 *
 */
public class IrFloodFlashFeatures implements CameraFeature {
    private static final String TAG = IrFloodFlashFeatures.class.getSimpleName();

    private static final int IR_FLASH_DEV_FLOOD_ILLUMINATE = 4;

    /**
     * True only between a startTest(manager) with a non-null manager and the next stopTest.
     */
    private boolean mIsStarted = false;

    private MmiCameraFeatureManager mCameraFeaturesManager = null;

    private int featureId = 10;

    @Override
    public int getResult(CaptureResult result) {
        MmiLog.warn(TAG, "getResult, no implement");
        return 0;
    }

    @Override
    public void startTest(MmiCameraFeatureManager manager) {
        MmiLog.info(TAG, "startTest");
        // The manager is stored before the null check, so a null argument also drops one stored by
        // an earlier start, and stopTest then only logs.
        mCameraFeaturesManager = manager;
        if (mCameraFeaturesManager == null) {
            MmiLog.error(TAG, "IRFloodFlashFeatures startTest, mCameraTestManager is null");
            return;
        }
        mCameraFeaturesManager.setIrCameraFlashMode(IR_FLASH_DEV_FLOOD_ILLUMINATE);
        mIsStarted = true;
    }

    @Override
    public void startTest(MmiCameraFeatureManager manager, byte cameraMask) {
        // Only logs: the manager is not stored and isStarted stays false.
        MmiLog.warn(TAG, "startTest, the method does not implement.");
    }

    @Override
    public void stopTest() {
        if (mCameraFeaturesManager == null) {
            MmiLog.error(TAG, "IRFloodFlashFeatures stopTest, mCameraTestManager is null");
            return;
        }
        mIsStarted = false;
        mCameraFeaturesManager.setIrCameraFlashMode(-1);
    }

    @Override
    public int getFeatureId() {
        return featureId;
    }

    @Override
    public boolean isStarted() {
        return mIsStarted;
    }

    @Override
    public int performCmd(int control, int parameter) {
        MmiLog.info(TAG, "performCmd, ctrl = ", control, ", para = ", parameter);
        // Every command returns -2.
        return -2;
    }
}
