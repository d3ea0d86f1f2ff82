/*
 * ToF CEC single-feature test on the fixed camera id 1. The single-feature base runs the flow, and
 * this subclass supplies its start property (volume down by default), error codes and title. It
 * also gives the configuration string read from the ToF CEC capability tag, test mode state 2, and
 * the result byte read from the ToF CEC result tag.
 */
package com.hihonor.mmitest.items.camera;

import android.hardware.camera2.CaptureResult;

import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;

/**
 * front camera tof cec test.
 *
 */
public class FrontCameraTofCecTest extends CameraSingleFeatureBase {
    /**
     * Property that chooses how the item is started.
     */
    private static final String CONFIG_FRONT_CAMERA_TOF_CEC_START_TYPE =
            "ro.mmi.front_camera_tof_cec_start_type";

    @Override
    protected int getTestCameraId() {
        // Fixed id 1, whereas FrontCameraTofCecSingleTest searches for a front depth camera.
        return 1;
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.FRONT_CAMERA_TOF_CEC_TEST_OPEN_CAMERA_FAILED;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.FRONT_CAMERA_TOF_CEC_TEST_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected int getStartType() {
        return MmiPropertyManager.getItemStartType(
                CONFIG_FRONT_CAMERA_TOF_CEC_START_TYPE, MmiConstants.START_TYPE_KEY_VOLUME_DOWN);
    }

    @Override
    protected int getConfigInvalidErrorCode() {
        return MmiErrorCode.FRONT_CAMERA_TOF_CEC_TEST_INVALID_CONF;
    }

    @Override
    protected int getResultFailedErrorCode() {
        return MmiErrorCode.FRONT_CAMERA_TOF_CEC_TEST_RESULT_IS_FAILED;
    }

    @Override
    protected int getRegisterSensorFailedErrorCode() {
        return MmiErrorCode.FRONT_CAMERA_TOF_CEC_TEST_COMPASS_SENSOR_IS_NULL;
    }

    @Override
    protected String getTitlePrefix() {
        // The line separator puts the rest of the title on its own line.
        return "Front Camera TOF CEC test" + System.lineSeparator();
    }

    @Override
    protected String getCameraParasInfo() {
        return getCameraFeatureManager().getStringValueFromCapabilityTag(CameraConstants.HN_MMI_TOF_CEC_CONF);
    }

    @Override
    protected void setTestMode(byte mode) {
        // The mode byte is forwarded unchanged with the fixed state 2.
        getCameraFeatureManager().setMmiCameraTestState(2, mode);
    }

    @Override
    protected byte getProcessResult(CaptureResult result) {
        // Reads the result byte from the ToF CEC flag tag of the given capture result.
        return getCameraFeatureManager().getByteValueFromResultTag(
                result, CameraConstants.HN_TOF_CEC_RESULT_FLAG);
    }
}
