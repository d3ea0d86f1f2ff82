/*
 * Adapts the shared pivotal-features test flow to the back camera's common features. It builds its
 * own common-features camera manager and points the feature, camera-id, focus, picture-taken and
 * running-mode tables at that manager's common-features configuration. It also resets the shared
 * picture-taken flag and counters under PICTURE_TAKEN_LOCK. The base class drives the test
 * sequence, and this class supplies the data and hooks it calls.
 */
package com.hihonor.mmitest.items.camera;

import android.media.Image;

import com.hihonor.mmitest.controller.MmiCameraCommonManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.model.interfaces.CameraFeature;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.LinkedList;

/**
 * Back Camera Common Test
 */
public class BackCameraCommonFeaturesTest extends CameraPivotalFeaturesTest {
    private static final String CONFIG_BACK_CAMERA_COMMON_FEATURES_START_TYPE =
            "ro.mmi.back_camera_common_features_start_type";

    @Override
    protected void initCameraProcessManager() {
        MmiLog.info(mLogTag, "initCameraProcessManager");
        // Builds a common-features manager for the tested camera id. The callback and the
        // device-info setup must follow this line, since both act on the new object; without them
        // the manager would not report camera state back to this activity.
        mCameraFeaturesManager = new MmiCameraCommonManager(this, getTestCameraId());
        mCameraFeaturesManager.setCameraStateCallback(this);
        mCameraFeaturesManager.initCameraDeviceInfos();
    }

    @Override
    protected int getErrorCodeBase() {
        return MmiErrorCode.BACK_CAMERA_COMMON_FEATURES_TEST_ERROR_CODE;
    }

    @Override
    protected int getStartType() {
        // The start type comes from the system property, with volume-down start passed as the
        // default for the lookup.
        return MmiPropertyManager.getItemStartType(CONFIG_BACK_CAMERA_COMMON_FEATURES_START_TYPE,
            MmiConstants.START_TYPE_KEY_VOLUME_DOWN);
    }

    @Override
    protected LinkedList<LinkedList<CameraFeature>> getTestFeatures() {
        // Feature tables are read from the common-features section of the manager's configuration.
        // The back features test reads the camera-features lists instead.
        return getCameraFeatureManager().getCameraCommonFeaturesConfig();
    }

    @Override
    protected LinkedList<LinkedList<String>> getFeaturesCameraIdAndEquipment() {
        return getCameraFeatureManager().getCameraCommonFeaturesIdName();
    }

    @Override
    protected LinkedList<LinkedList<Integer>> getFocusDemandedList() {
        return getCameraFeatureManager().getCameraCommonFeaturesFocusConfig();
    }

    @Override
    protected LinkedList<LinkedList<Integer>> getPictureTakenList() {
        return getCameraFeatureManager().getCameraCommonFeaturesPictureTaken();
    }

    @Override
    protected LinkedList<LinkedList<Byte>> getFeatureRunningModeList() {
        return getCameraFeatureManager().getCameraCommonFeaturesRunningMode();
    }

    @Override
    protected void setCameraFeaturesTestMode(byte mode) {
        MmiLog.info(mLogTag, "Back Camera, setCameraFeaturesTestMode, mode: ", mode);
        // test state id of the back camera common features
        mCameraFeaturesManager.setMmiCameraTestState(14, mode);
    }

    @Override
    protected void setPreviewParameter() {
        // The flag is set to 1 before super.setPreviewParameter() runs, so it is already in place
        // when the base preview parameters are applied.
        mCameraFeaturesManager.setHonorCameraFlag((byte) 1);
        super.setPreviewParameter();
    }

    @Override
    protected void preprocessTakePicture() {
        // Only the finished flag is cleared here. mPictureCountPerTrigger and mCount are left as
        // they are between captures, unlike preprocessStartFeature.
        synchronized (PICTURE_TAKEN_LOCK) {
            MmiLog.info(mLogTag, "takePicture, mIsPictureTakenFinished: ", mIsPictureTakenFinished,
                ", mPictureCountPerTrigger: ", mPictureCountPerTrigger, ", mCount: ", mCount);
            mIsPictureTakenFinished = false;
        }
    }

    @Override
    protected void preprocessPictureTaken(Image image) {
        // Each captured image goes straight to processPictureTakenExtend, with no extra handling
        // in this class.
        processPictureTakenExtend(image);
    }

    @Override
    protected void preprocessStartFeature() {
        // Zeroes both counters and clears the flag at the start of each feature. It uses the same
        // lock as the capture path, so a reset cannot interleave with a capture update.
        synchronized (PICTURE_TAKEN_LOCK) {
            MmiLog.info(mLogTag, "takePicture, mIsPictureTakenFinished: ", mIsPictureTakenFinished,
                ", mPictureCountPerTrigger: ", mPictureCountPerTrigger, ", mCount: ", mCount);
            mIsPictureTakenFinished = false;
            mPictureCountPerTrigger = 0;
            mCount = 0;
        }
    }
}
