package com.hihonor.mmitest.items.camera;

import android.hardware.camera2.CaptureResult;

import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;

/**
 * IR LED test for the swing camera on camera id 1. Parameters, start type and per-frame result
 * come from this class, and the test flow runs in CameraSingleFeatureBase.
 */
public class SwingCameraIrLedTest extends CameraSingleFeatureBase {
    private static final String CONFIG_SWING_CAMERA_IR_LED_START_TYPE =
            "ro.mmi.swing_camera_ir_led_start_type";
    /**
     * <p> get the Test Camera ID
     * @return the test camera id.
     */
    @Override
    protected int getTestCameraId() {
        return 1;
    }

    /**
     * <p> get the title of current test item
     * @return the title string.
     */
    @Override
    protected String getTitlePrefix() {
        return "Swing Camera IR LED test" + System.lineSeparator();
    }

    /**
     * <p> get the error code while the camera Open failed.
     * @return  the error code while the camera is opening failed.
     */
    @Override
    protected int getCameraOpenFailedErrorCode() {
        // The error codes 702106101 to 702106105 each identify one failure kind of this item, so
        // they must stay distinct.
        return MmiErrorCode.SWING_CAMERA_IR_LED_TEST_OPEN_CAMERA_FAILED;
    }

    /**
     * <p> get the error code while KEY_POWER long pressed.
     * @return the error code while KEY_POWER long pressed.
     */
    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.SWING_CAMERA_IR_LED_TEST_POWER_KEY_IS_PRESSED;
    }

    /**
     * <p> get the start type of current test item
     * @return the start type of the test item.
     */
    @Override
    protected int getStartType() {
        // The start type comes from the read-only property, with 2 passed as the fallback.
        return MmiPropertyManager.getItemStartType(
                CONFIG_SWING_CAMERA_IR_LED_START_TYPE, MmiConstants.START_TYPE_KEY_VOLUME_DOWN);
    }

    /**
     * <p> get the parameters from configuration file which support by different projects.
     * @return the camera parameters from configuration file.
     */
    @Override
    protected String getCameraParasInfo() {
        // Returns the raw configuration string. Parsing and invalid-configuration handling happen
        // in the base class.
        return getCameraFeatureManager().getStringValueFromCapabilityTag(
                CameraConstants.HN_MMI_SWING_IR_LED_CONF);
    }

    /**
     * <p> get the error code while configuration of current test item is invalid.
     * @return the error code while configuration is invalid.
     */
    @Override
    protected int getConfigInvalidErrorCode() {
        return MmiErrorCode.SWING_CAMERA_IR_LED_TEST_INVALID_CONF;
    }

    /**
     * <p> get the error code while test case cannot be completed successfully.
     * @return the error code while test case cannot be completed successfully.
     */
    @Override
    protected int getResultFailedErrorCode() {
        return MmiErrorCode.SWING_CAMERA_IR_LED_TEST_RESULT_IS_FAILED;
    }

    /**
     * <p> get the error code while sensor of current test item failed to get register.
     * @return the  error code while sensor cannot be get registered.
     */
    @Override
    protected int getRegisterSensorFailedErrorCode() {
        return MmiErrorCode.SWING_CAMERA_IR_LED_TEST_COMPASS_SENSOR_IS_NULL;
    }

    /**
     * <p> get the process result with the given capture result.
     * @param result the given CaptureResult, which may carry out some processing result for test
     * @return the result after the result processing.
     */
    @Override
    protected byte getProcessResult(CaptureResult result) {
        // The result is a single byte read from the vendor result tag of each capture result.
        return getCameraFeatureManager().getByteValueFromResultTag(result,
                CameraConstants.HN_SWING_IR_LED_RESULT_FLAG);
    }

    /**
     * <p> set the camera test state for the swing camera IR LED test.
     */
    @Override
    protected void setTestMode(byte state) {
        // Mode 3 is passed as is. The caller's state byte is forwarded unchanged.
        getCameraFeatureManager().setMmiCameraTestState(3, state);
    }

}
