/*
 * Adapts the shared pivotal-features test flow to the back camera's feature set. It supplies the
 * error code base and a property-driven start type. It returns the five per-feature tables from
 * the manager's camera-features lists, and it sets the test state and flag before the preview
 * starts. It keeps the base class's manager setup and picture-taken hooks, unlike the
 * common-features variant.
 */
package com.hihonor.mmitest.items.camera;

import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.model.interfaces.CameraFeature;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.LinkedList;

/**
 * Back Camera Features Test
 */
public class BackCameraFeaturesTest extends CameraPivotalFeaturesTest {
    private static final String CONFIG_BACK_CAMERA_FEATURES_START_TYPE = "ro.mmi.back_camera_features_start_type";

    @Override
    protected int getErrorCodeBase() {
        return MmiErrorCode.BACK_CAMERA_FEATURES_TEST_ERROR_CODE;
    }

    @Override
    protected int getStartType() {
        // The start type is read from the back-features property, with volume-down start as the
        // default passed to the lookup.
        return MmiPropertyManager.getItemStartType(CONFIG_BACK_CAMERA_FEATURES_START_TYPE,
                MmiConstants.START_TYPE_KEY_VOLUME_DOWN);
    }

    @Override
    protected LinkedList<LinkedList<CameraFeature>> getTestFeatures() {
        // These tables come from the camera-features configuration lists, not the common-features
        // ones.
        return getCameraFeatureManager().getCameraFeaturesConfig();
    }

    @Override
    protected LinkedList<LinkedList<String>> getFeaturesCameraIdAndEquipment() {
        return getCameraFeatureManager().getCameraFeaturesCameraIdConfig();
    }

    @Override
    protected LinkedList<LinkedList<Integer>> getFocusDemandedList() {
        return getCameraFeatureManager().getCameraFeaturesFocusSupportedList();
    }

    @Override
    protected LinkedList<LinkedList<Integer>> getPictureTakenList() {
        return getCameraFeatureManager().getCameraFeaturesPictureTakenList();
    }

    @Override
    protected LinkedList<LinkedList<Byte>> getFeatureRunningModeList() {
        return getCameraFeatureManager().getCameraFeaturesRunningModeList();
    }

    @Override
    protected void setCameraFeaturesTestMode(byte mode) {
        // The mode is forwarded unchanged as the value of the back features test state.
        MmiLog.info(mLogTag, "setCameraFeaturesTestMode, back camera mode: ", mode);
        // test state id of the back camera features
        getCameraFeatureManager().setMmiCameraTestState(5, mode);
    }

    @Override
    protected void setPreviewParameter() {
        // The flag must be set to 1 before the base preview parameters are applied, which is why
        // it comes ahead of super.setPreviewParameter().
        getCameraFeatureManager().setHonorCameraFlag((byte) 1);
        super.setPreviewParameter();
    }
}
