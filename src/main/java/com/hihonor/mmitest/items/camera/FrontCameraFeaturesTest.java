/*
 * Front camera variant of the pivotal features test. It gives the base class camera id 1, its own
 * error code base, and the feature, camera id, focus, picture and running mode lists, each taken
 * from the shared camera feature manager. The start trigger is read from a system property, with
 * the volume down key as the default. Test modes go to the same manager with the fixed state 5,
 * and a flag byte is set on it just before the base class applies preview parameters.
 */
package com.hihonor.mmitest.items.camera;

import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.model.interfaces.CameraFeature;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.LinkedList;

/**
 * front camera features test
 *
 */
public class FrontCameraFeaturesTest extends CameraPivotalFeaturesTest {

    /**
     * System property read by getStartType to decide how this item is started.
     */
    private static final String CONFIG_FRONT_CAMERA_FEATURES_START_TYPE =
            "ro.mmi.front_camera_features_start_type";

    @Override
    protected int getErrorCodeBase() {
        return MmiErrorCode.FRONT_CAMERA_FEATURES_TEST_ERROR_CODE;
    }

    @Override
    protected LinkedList<LinkedList<CameraFeature>> getTestFeatures() {
        MmiLog.info(mLogTag, "getTestFeatures, front camera");
        // The outer list groups features and each inner list holds the features of one group, as
        // the manager's configuration returns them.
        return getCameraFeatureManager().getCameraFeaturesConfig();
    }

    @Override
    protected LinkedList<LinkedList<String>> getFeaturesCameraIdAndEquipment() {
        MmiLog.info(mLogTag, "getFeaturesCameraIdAndEquipment, front camera");
        return getCameraFeatureManager().getCameraFeaturesCameraIdConfig();
    }

    @Override
    protected LinkedList<LinkedList<Integer>> getFocusDemandedList() {
        MmiLog.info(mLogTag, "getFocusDemandedList, front camera");
        return getCameraFeatureManager().getCameraFeaturesFocusSupportedList();
    }

    @Override
    protected int getStartType() {
        // If the property gives no usable value, the volume down key start type is used.
        return MmiPropertyManager.getItemStartType(
                CONFIG_FRONT_CAMERA_FEATURES_START_TYPE, MmiConstants.START_TYPE_KEY_VOLUME_DOWN);
    }

    @Override
    protected int getTestCameraId() {
        return 1;
    }

    @Override
    protected LinkedList<LinkedList<Integer>> getPictureTakenList() {
        MmiLog.info(mLogTag, "getPictureTakenList, front camera");
        return getCameraFeatureManager().getCameraFeaturesPictureTakenList();
    }

    @Override
    public int getTargetLenFacing() {
        // Zero equals CameraCharacteristics.LENS_FACING_FRONT in the Android camera2 API.
        return 0;
    }

    @Override
    protected LinkedList<LinkedList<Byte>> getFeatureRunningModeList() {
        MmiLog.debug(mLogTag, "Front Camera, getFeatureRunningModeList");
        return getCameraFeatureManager().getCameraFeaturesRunningModeList();
    }

    @Override
    protected void setCameraFeaturesTestMode(byte mode) {
        MmiLog.info(mLogTag, "setCameraFeaturesTestMode, mode: ", mode);
        // The mode byte is forwarded unchanged together with the fixed state 5.
        getCameraFeatureManager().setMmiCameraTestState(5, mode);
    }

    @Override
    protected void setPreviewParameter() {
        // set the camera flag before the preview parameters are applied
        getCameraFeatureManager().setHonorCameraFlag((byte) 1);
        // The base preview setup runs only after the flag byte is in place.
        super.setPreviewParameter();
    }
}
