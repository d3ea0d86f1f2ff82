/*
 * Single-feature ToF CEC test on the front depth camera. It searches CameraManager for a
 * front-facing camera with depth output and caches its id. That id serves as the test camera, the
 * multi-camera mask id and the id given to a dedicated ToF camera manager. initTestParameter
 * builds that manager and a one-entry parameter list, then posts a go-back delay, reads the start
 * type and refreshes the sub item info. Preview frames are captured with no still capture, the
 * test mode goes out as state 2, and each result byte is read from the ToF CEC result tag.
 */
package com.hihonor.mmitest.items.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureResult;

import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.controller.MmiSingleTofCameraManager;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.LinkedList;

/**
 * front camera tof cec single test.
 *
 */
public class FrontCameraTofCecSingleTest extends CameraSingleFeatureBase {
    /**
     * System property for how the item starts; the volume down key is the default.
     */
    private static final String FRONT_CAMERA_TOF_CEC_SINGLE_START_TYPE =
            "ro.mmi.front_camera_tof_cec_single_start_type";
    /**
     * Means no depth camera id has been found yet, which keeps getTestCameraId searching.
     */
    private static final int INVALID_CAMERA_ID = -1;
    private CameraManager mCameraManager;
    private int mCameraId = INVALID_CAMERA_ID;

    @Override
    protected int getTestCameraId() {
        // The cached id is used only once a manager exists and a camera was found; after a search
        // with no match, the scan runs again on each call.
        if (mCameraManager != null && mCameraId != INVALID_CAMERA_ID) {
            MmiLog.info(mLogTag, "getTestCameraId, Use CameraId: ", mCameraId);
            return mCameraId;
        }
        boolean supportDepthCapability;
        boolean isFrontCamera;
        try {
            Object camera = getBaseContext().getSystemService(CAMERA_SERVICE);
            // At this point mCameraId is still -1, so a missing camera service gives -1 rather
            // than the 0 returned at the end.
            if (!(camera instanceof CameraManager)) {
                MmiLog.error(mLogTag, "getTestCameraId, not instanceof camera manager ");
                return mCameraId;
            }
            mCameraManager = (CameraManager) getBaseContext().getSystemService(CAMERA_SERVICE);
            String[] cameraIdList = mCameraManager.getCameraIdList();
            // look for a front facing camera with depth output capability
            for (String cameraId : cameraIdList) {
                MmiLog.debug(mLogTag, "getTestCameraId, current cameraId: ", cameraId);
                CameraCharacteristics characteristics =
                        mCameraManager.getCameraCharacteristics(cameraId);
                // A null capability array or a null facing value throws NullPointerException,
                // through the for-each loop or the unboxing, and the catch below handles it.
                int[] abilitys = characteristics.get(
                        CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                isFrontCamera = characteristics.get(CameraCharacteristics.LENS_FACING) ==
                        CameraCharacteristics.LENS_FACING_FRONT;
                // Reset for each camera so that one camera's depth capability does not carry over
                // to the next.
                supportDepthCapability = false;
                for (int capabilities : abilitys) {
                    supportDepthCapability = supportDepthCapability ||
                            (capabilities == CameraCharacteristics.
                                    REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT);
                }
                MmiLog.debug(mLogTag, "getTestCameraId, Current CameraId support Depth? ",
                        supportDepthCapability, ". Facing is same with LENS_FACING_FRONT? ",
                        isFrontCamera);
                // The first camera in list order that is both front-facing and depth-capable wins;
                // its string id is parsed and cached.
                if (supportDepthCapability && isFrontCamera) {
                    mCameraId = Integer.parseInt(cameraId);
                    MmiLog.info(mLogTag, "getTestCameraId, Use CameraId: ", cameraId);
                    return mCameraId;
                }
            }
        } catch (NullPointerException | CameraAccessException ex) {
            MmiLog.error(mLogTag, "getTestCameraId abnormal, ", ex.getMessage());
        }
        // No match, or a NullPointerException or CameraAccessException, falls back to camera id 0.
        return 0;
    }

    @Override
    protected void initTestParameter() {
        MmiLog.info(mLogTag, "initTestParameter");
        // The base initTestParameter is not called; this method sets up the manager, the
        // parameters and the start type itself.
        initCameraProcessManager();
        mCameraParamList = new LinkedList<>();
        // A single parameter set named Single_ToF; the id passes through its decimal string into a
        // byte, so id 1 becomes (byte) 1, and an id above 127 would throw NumberFormatException.
        mCameraParamList.add(new CameraSingleFeatureBase.CameraParameterSimple(
                "Single_ToF",
                Byte.parseByte(String.valueOf(getTestCameraId())),
                0));
        // Posts the go-back delay message to the UI handler after 2000 ms.
        mUiHandler.sendEmptyMessageDelayed(CameraBase.MSG_GO_BACK_ITEM_DELAY_TIME, 2000L);
        mStartType = getStartType();
        MmiLog.info(mLogTag, "initTestParameter, mStartType: ", mStartType);
        updateSubTestItemInfo();
    }

    @Override
    protected void initCameraProcessManager() {
        MmiLog.debug(mLogTag, "initTofSingleCameraProcessManager");
        // getTestCameraId runs here and may start the camera search; the manager gets this
        // activity as its state callback before its device info is initialized.
        mCameraFeaturesManager = new MmiSingleTofCameraManager(this, getTestCameraId());
        mCameraFeaturesManager.setCameraStateCallback(this);
        mCameraFeaturesManager.initCameraDeviceInfos();
    }

    @Override
    public int getCaptureImagePreviewFormat() {
        return 1144402265;
    }

    @Override
    public int getMultiCameraMaskId() {
        // The test camera id also serves as the multi-camera mask id.
        return getTestCameraId();
    }

    @Override
    public int getTargetLenFacing() {
        return CameraCharacteristics.LENS_FACING_FRONT;
    }

    /**
     * Frames come from the preview stream, and getIsCaptureNeededOrNot below asks for no separate
     * capture.
     */
    @Override
    protected boolean getCapturePreviewFrameOrNot() {
        return true;
    }

    @Override
    protected boolean getIsCaptureNeededOrNot() {
        return false;
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.FRONT_CAMERA_TOF_CEC_SINGLE_TEST_OPEN_CAMERA_FAILED;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.FRONT_CAMERA_TOF_CEC_SINGLE_TEST_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected int getStartType() {
        return MmiPropertyManager.getItemStartType(
                FRONT_CAMERA_TOF_CEC_SINGLE_START_TYPE, MmiConstants.START_TYPE_KEY_VOLUME_DOWN);
    }

    /**
     * The config, result and sensor error codes are the same ones FrontCameraTofCecTest uses.
     */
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
        return "Front Camera TOF CEC Single test" + System.lineSeparator();
    }

    @Override
    protected String getCameraParasInfo() {
        // The configuration text comes from the camera's ToF CEC capability tag.
        return getCameraFeatureManager().getStringValueFromCapabilityTag(CameraConstants.HN_MMI_TOF_CEC_CONF);
    }

    @Override
    protected void setTestMode(byte mode) {
        // The mode byte is forwarded with the fixed state 2, as in FrontCameraTofCecTest.
        getCameraFeatureManager().setMmiCameraTestState(2, mode);
    }

    @Override
    protected byte getProcessResult(CaptureResult result) {
        // Reads a byte from the ToF CEC result flag tag of the given capture result.
        return getCameraFeatureManager().getByteValueFromResultTag(
                result, CameraConstants.HN_TOF_CEC_RESULT_FLAG);
    }
}
