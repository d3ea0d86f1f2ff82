/*
 * Turns the front flash light on and off through the native manager as a test that reports no
 * result. The camera feature manager is only stored and checked for null, which gates both start
 * and stop. The two-argument startTest and performCmd do nothing beyond logging.
 */
package com.hihonor.mmitest.model.camerafeatures;

import android.hardware.camera2.CaptureResult;

import com.hihonor.mmitest.controller.MmiCameraFeatureManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.model.interfaces.CameraFeature;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * Feature of Ir light.
 *
 */
public class IrLightFeature implements CameraFeature {
    private static final String TAG = IrLightFeature.class.getSimpleName();

    /**
     * The Id of the front flash light.
     */
    private static final int LIGHT_ID_FRONT_FLASH = 3;

    /**
     * flash off.
     */
    private static final int FRONT_FLASH_LIGHT_OFF = 0;

    /**
     * flash on.
     */
    private static final int FRONT_FLASH_LIGHT_ON = 1;

    private boolean mIsStarted = false;

    private MmiCameraFeatureManager mCameraFeaturesManager = null;

    private int featureId = 13;

    @Override
    public int performCmd(int command, int parameter) {
        MmiLog.info(TAG, "performCmd, ctrl: ", command, ", para: ", parameter);
        return -2;
    }

    @Override
    public int getResult(CaptureResult result) {
        MmiLog.warn(TAG, "getResult, no implement.");
        return 0;
    }

    @Override
    public void startTest(MmiCameraFeatureManager manager) {
        MmiLog.info(TAG, "startTest");
        // Stored before the null check, so after startTest(null) a later stopTest only logs.
        mCameraFeaturesManager = manager;
        if (mCameraFeaturesManager == null) {
            MmiLog.error(TAG, "IrLightFeature startTest, mCameraTestManager is null");
            return;
        }
        // The light is set through a static native call, not through the stored manager.
        MmiNativeManager.setLightBrightness(LIGHT_ID_FRONT_FLASH, FRONT_FLASH_LIGHT_ON);
        mIsStarted = true;
    }

    @Override
    public void startTest(MmiCameraFeatureManager manager, byte cameraId) {
        MmiLog.warn(TAG, "startTest, the method does not implement.");
    }

    @Override
    public void stopTest() {
        if (mCameraFeaturesManager == null) {
            MmiLog.error(TAG, "IrLightFeature stopTest, mCameraTestManager is null");
            return;
        }
        mIsStarted = false;
        MmiNativeManager.setLightBrightness(LIGHT_ID_FRONT_FLASH, FRONT_FLASH_LIGHT_OFF);
    }

    @Override
    public int getFeatureId() {
        // Fixed id 13; nothing in this class changes the field.
        return featureId;
    }

    @Override
    public boolean isStarted() {
        return mIsStarted;
    }
}
