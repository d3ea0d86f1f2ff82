/*
 * Adapts the single-feature camera test flow to the back TOF CEC check. It opens the logical
 * multi-camera and reads its configuration string from a camera capability tag. It reads one
 * result byte from each capture result's tag and switches the check on through camera test state
 * 2. Every failure path reports a back-TOF-CEC error code.
 */
package com.hihonor.mmitest.items.camera;

import android.hardware.camera2.CaptureResult;

import com.hihonor.mmitest.controller.MmiCameraManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;

/**
 * Back TOF CEC Test
 */
public class BackCameraTofCecTest extends CameraSingleFeatureBase {
    private static final String CONFIG_BACK_CAMERA_TOF_CEC_START_TYPE = "ro.mmi.back_camera_tof_cec_start_type";

    @Override
    protected int getTestCameraId() {
        // Uses the same runtime-resolved logical multi-camera id as the back camera preview test.
        return MmiCameraManager.getLogicalMultiCameraId(this);
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.BACK_CAMERA_TOF_CEC_TEST_OPEN_CAMERA_FAILED;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.BACK_CAMERA_TOF_CEC_TEST_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected int getStartType() {
        // The start type comes from the TOF CEC property, with volume-down start as the default
        // passed to the lookup.
        return MmiPropertyManager.getItemStartType(CONFIG_BACK_CAMERA_TOF_CEC_START_TYPE,
                MmiConstants.START_TYPE_KEY_VOLUME_DOWN);
    }

    @Override
    protected int getConfigInvalidErrorCode() {
        return MmiErrorCode.BACK_CAMERA_TOF_CEC_TEST_INVALID_CONF;
    }

    @Override
    protected int getResultFailedErrorCode() {
        return MmiErrorCode.BACK_CAMERA_TOF_CEC_TEST_RESULT_IS_FAILED;
    }

    @Override
    protected int getRegisterSensorFailedErrorCode() {
        // Returned for a sensor registration failure, mapped here to the compass-sensor-null code.
        return MmiErrorCode.BACK_CAMERA_TOF_CEC_TEST_COMPASS_SENSOR_IS_NULL;
    }

    @Override
    protected String getTitlePrefix() {
        return "Back Camera TOF CEC test" + System.lineSeparator();
    }

    @Override
    protected String getCameraParasInfo() {
        // The configuration is read as a string from the HN_MMI_TOF_CEC_CONF capability tag of the
        // opened camera.
        return getCameraFeatureManager().getStringValueFromCapabilityTag(CameraConstants.HN_MMI_TOF_CEC_CONF);
    }

    @Override
    protected byte getProcessResult(CaptureResult captureResult) {
        // Returns the raw byte stored under HN_TOF_CEC_RESULT_FLAG in the given capture result,
        // without checking it, so the caller interprets the value.
        return getCameraFeatureManager().getByteValueFromResultTag(captureResult, CameraConstants.HN_TOF_CEC_RESULT_FLAG);
    }

    @Override
    protected void setTestMode(byte data) {
        // test state id of the TOF CEC test
        getCameraFeatureManager().setMmiCameraTestState(2, data);
    }
}
