package com.hihonor.mmitest.controller;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Size;
import android.widget.ImageView;

import com.hihonor.mmitest.model.camerafeatures.AfcFeature;
import com.hihonor.mmitest.model.camerafeatures.DepthAfFeature;
import com.hihonor.mmitest.model.camerafeatures.FlickerCheckFeature;
import com.hihonor.mmitest.model.camerafeatures.HdcFeature;
import com.hihonor.mmitest.model.camerafeatures.OisFeature;
import com.hihonor.mmitest.model.camerafeatures.PdafCalibrateFeature;
import com.hihonor.mmitest.model.camerafeatures.PdafFeature;
import com.hihonor.mmitest.model.camerafeatures.SingleTofDepthCalibrateFeature;
import com.hihonor.mmitest.model.camerafeatures.SingleTofDepthVerifyFeature;
import com.hihonor.mmitest.model.camerafeatures.TofDepthCalibrateFeature;
import com.hihonor.mmitest.model.camerafeatures.TofDepthVerifyFeature;
import com.hihonor.mmitest.model.interfaces.CameraFeature;
import com.hihonor.mmitest.model.interfaces.CameraFeatureActionCallBack;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * MmiCameraFeatureManager
 *
 */
public class MmiCameraFeatureManager extends MmiCameraManager {

    /**
     * log tag
     */
    private static final String TAG = "MmiCameraFeatureManager";

    /**
     * AFC feature name
     */
    private static final String TEST_FEATURE_AFC = "AFC";
    /**
     * DEPTH feature name
     */
    private static final String TEST_FEATURE_DEPTH_AF = "DEPTH";
    /**
     * PDAF feature name
     */
    private static final String TEST_FEATURE_PDAF = "PDAF";
    /**
     * OIS feature name
     */
    private static final String TEST_FEATURE_OIS = "OIS";
    /**
     * HDC feature name
     */
    private static final String TEST_FEATURE_HDC = "HDC";
    /**
     * FLICKER feature name
     */
    private static final String TEST_FEATURE_FLICKER = "FLICKER";
    /**
     * TOF calibrate feature name
     */
    private static final String TEST_FEATURE_TOFDC = "TOFC";

    /**
     * TOF verify feature name
     */
    private static final String TEST_FEATURE_TOFDV = "TOFT";

    private static final String TEST_FEATURE_PDAFC = "PDAFC";

    private static final String TEST_FEATURE_STOFDC = "STOFC";

    private static final String TEST_FEATURE_STOFDV = "STOFT";

    private static final int VALID_CONFIG_LENGTH = 2;

    private static final int INDEX_CAMERA_ID = 1;

    private static final int INDEX_FEATURE_NAME = 0;

    private static final int FACE_DETECTOR_PARA_NUMS = 2;
    /**
     * default capacity
     */
    private static final int DEFAULT_CAPACITY = 6;

    private static final int CROP_REGION_LENGTH = 4;

    private static final int CROP_REGION_WIDTH_INDEX = 0;

    private static final int CROP_REGION_HEIGHT_INDEX = 1;

    private static final int CROP_REGION_WIDTH_OFFSET_INDEX = 2;

    private static final int CROP_REGION_HEIGHT_OFFSET_INDEX = 3;

    private static final int VALID_LENGTH_HDC_SIZE = 2;

    private static final String AF_MODE_SUPPORTED = "1";

    private static final byte RESULT_SUCCESS = 1;

    private static final int PIXEL_BIT_COUNT = 8;
    private static final int PIXEL_BIT_OFFSET_2 = 2;

    private static final int INDEX_HDC_SIZE_WIDTH = 0;

    private static final int INDEX_HDC_SIZE_HEIGHT = 1;

    private static final int POS_FACE_DETECTOR_ID_PARA = 0;

    private static final int POS_FACE_CAMERA_ID_PARA = 1;

    /**
     * dual flash mode: both flashes
     */
    private static final int HONOR_DUAL_FLASH_MODE_BOTH = 2;


    /**
     * Maps feature name to instance. It is filled by initSupportedCameraFeatures and empty until
     * then.
     */
    private Map<String, CameraFeature> mTestFeatureMap = new HashMap<>(DEFAULT_CAPACITY);

    /**
     * Last feature result array seen, used to drop repeats. It stays null until the first
     * non-empty result.
     */
    private int[] mLastMmiFeatureResults = null;

    /**
     * Last focus result array seen, used to drop repeats in getCameraFocusTestResult.
     */
    private int[] mLastFocusTestResults = null;

    /**
     * Last value returned by getWiredSyncTestResult. It starts at -128, so an initial -128 reading
     * counts as unchanged.
     */
    private byte mLastWireSyncResult = -128;

    /**
     * construct method
     *
     * @param context  current activity context
     * @param cameraId current camera id value
     */
    public MmiCameraFeatureManager(Context context, int cameraId) {
        super(context, cameraId);
    }

    /**
     * set Dual Camera Preview Mode
     *
     * @param mode preview mode
     */
    public void setDualCameraPreviewMode(byte mode) {
        MmiLog.debug(TAG, "setDualCameraPreviewMode, mode: ", mode);
        byte hwCameraFlag = 1;
        // Mode 3 also sets the camera flag on preview and focus requests before the mode itself is
        // set.
        if (mode == 3) {
            setCameraPreviewParameter(CameraConstants.HONOR_CAMERA_FLAG, hwCameraFlag);
            setCameraFocusParameter(CameraConstants.HONOR_CAMERA_FLAG, hwCameraFlag);
        }
        setCameraPreviewParameter(CameraConstants.HONOR_DUAL_SENSOR_MODE, mode);
    }

    /**
     * set camera DF mode
     *
     * @param mode camera DF mode
     */
    public void setCameraDfMode(byte mode) {
        MmiLog.debug(TAG, "setCameraDFMode mode: ", mode);
        setCameraPreviewParameter(CameraConstants.HONOR_CAMERA_DF_MODE, mode);
    }

    /**
     * set the expected sub target picture size
     *
     * @param size the test sub target picture size
     */
    public void setSubTargetPictureSize(Size size) {
        // Rejects null and non-positive sizes without setting anything.
        if (size == null || size.getWidth() <= 0 || size.getHeight() <= 0) {
            MmiLog.error(TAG, "setSubTargetPictureSize, size is invalid");
            return;
        }
        int[] deputyTargetSizes = new int[]{size.getWidth(), size.getHeight()};
        setCameraPreviewParameter(CameraConstants.HN_SUB_TARGET_PICTURE_SIZE, deputyTargetSizes);
    }

    /**
     * set capture index for save image
     *
     * @param index current value
     */
    public void setCaptureIndex(int index) {
        MmiLog.debug(TAG, "setCaptureIndex index: ", index);
        setCameraPictureParameter(CameraConstants.HN_CAPTURE_INDEX, index);
    }

    /**
     * get lens facing
     *
     * @return lensFacing
     */
    public int getLensFacing() {
        // Returns -1 on any failure, which matches none of the LENS_FACING constants.
        if (mCharacteristics == null) {
            MmiLog.error(TAG, "getLensFacing fail, mCharacteristics is null");
            return -1;
        }
        Integer lensFacing;
        try {
            lensFacing = mCharacteristics.get(CameraCharacteristics.LENS_FACING);
        } catch (IllegalArgumentException ignore) {
            MmiLog.error(TAG, "getLensFacing fail, illegal argument error");
            return -1;
        }
        if (lensFacing == null) {
            MmiLog.warn(TAG, "getLensFacing fail, CameraCharacteristics.LENS_FACING is not configured");
            return -1;
        }
        MmiLog.debug(TAG, "getLensFacing, lensFacing: ", lensFacing);
        return lensFacing;
    }

    /**
     * get OTP check cmd value
     *
     * @param result current camera result
     * @return current OTP check cmd
     */
    public int getCameraOtpResult(CaptureResult result) {
        return getIntValueFromResultTag(result, CameraConstants.HONOR_MMI_OTP_CHECK);
    }

    /**
     * get value of Tag CameraConstants.HN_CAMERA_HDC_TAKE_PICTURE_DELAY_TIME
     *
     * @return return value of Tag CameraConstants.HN_CAMERA_HDC_TAKE_PICTURE_DELAY_TIME
     */
    public int getHdcTakePictureDelayTime() {
        return getIntValueFromCapabilityTag(CameraConstants.HN_CAMERA_HDC_TAKE_PICTURE_DELAY_TIME);
    }

    /**
     * get hdc available jpeg size
     *
     * @param cameraIdMask cameraId mask which is defined by user
     * @return hdc available jpeg size
     */
    public Size getHdcAvailableJpegSize(int cameraIdMask) {
        MmiLog.debug(TAG, "getHdcAvailableJpegSize, cameraIdMask: ", cameraIdMask);
        int[] size;
        // Masks use the same bits as getPictureSizeByMultiCameraId: 6 = 2|4, 10 = 2|8, 12 = 4|8,
        // 24 = 8|16. Any other mask falls back to the first HDC size.
        switch (cameraIdMask) {
            case 6:
                size = getIntArrayValueFromCapabilityTag(CameraConstants.HN_CAMERA_HDC_JPEG_SIZE);
                break;
            case 10:
                size = getIntArrayValueFromCapabilityTag(CameraConstants.HN_CAMERA_SECOND_HDC_JPEG_SIZE);
                break;
            case 12:
                size = getIntArrayValueFromCapabilityTag(CameraConstants.HN_CAMERA_THIRD_HDC_JPEG_SIZE);
                break;
            case 24:
                size = getIntArrayValueFromCapabilityTag(CameraConstants.HN_CAMERA_FOURTH_HDC_JPEG_SIZE);
                break;
            default:
                MmiLog.warn(TAG, "there is no valid multi camera id, so take default hdc size");
                size = getIntArrayValueFromCapabilityTag(CameraConstants.HN_CAMERA_HDC_JPEG_SIZE);
                break;
        }
        // Fewer than two values yields Size(0, 0), and extra values are ignored.
        if (size.length >= VALID_LENGTH_HDC_SIZE) {
            MmiLog.debug(TAG, "getHdcAvailableJpegSize, size: ", Arrays.toString(size));
            return new Size(size[INDEX_HDC_SIZE_WIDTH], size[INDEX_HDC_SIZE_HEIGHT]);
        }
        return new Size(0, 0);
    }

    /**
     * get df available jpeg size
     *
     * @return df available jpeg size
     */
    public Size getDfAvailableJpegSize() {
        int[] size = getIntArrayValueFromCapabilityTag(CameraConstants.HN_CAMERA_DF_JPEG_SIZE);
        if (size.length >= VALID_LENGTH_HDC_SIZE) {
            MmiLog.debug(TAG, "getDfAvailableJpegSize, size: ", Arrays.toString(size));
            return new Size(size[INDEX_HDC_SIZE_WIDTH], size[INDEX_HDC_SIZE_HEIGHT]);
        }
        return new Size(0, 0);
    }

    /**
     * get Sub target picture size
     *
     * @return Sub target picture size
     */
    public Size getSubTargetPictureSize() {
        int[] deputyTargetSizes =
                getIntArrayValueFromCapabilityTag(CameraConstants.HN_CAMERA_SUB_TARGET_PICTURE_SIZE);
        if (deputyTargetSizes.length >= VALID_LENGTH_HDC_SIZE) {
            MmiLog.debug(TAG, "getSubTargetPictureSize, size: ", Arrays.toString(deputyTargetSizes));
            return new Size(deputyTargetSizes[INDEX_HDC_SIZE_WIDTH], deputyTargetSizes[INDEX_HDC_SIZE_HEIGHT]);
        }
        return new Size(0, 0);
    }

    /**
     * init supported camera features
     *
     * @param indicateImages  current indicate images
     * @param screenWidth     screen width
     * @param screenHeight    screen height
     * @param actionCallBack callback for camera feature action
     */
    public void initSupportedCameraFeatures(ImageView[] indicateImages,
                                            int screenWidth,
                                            int screenHeight,
                                            CameraFeatureActionCallBack actionCallBack) {
        // Keys must match the tokens in the feature config strings. Calling this again replaces
        // every instance.
        mTestFeatureMap.put(TEST_FEATURE_AFC, new AfcFeature(actionCallBack));
        mTestFeatureMap.put(TEST_FEATURE_DEPTH_AF, new DepthAfFeature(indicateImages, screenWidth, screenHeight, actionCallBack));
        mTestFeatureMap.put(TEST_FEATURE_PDAF, new PdafFeature(actionCallBack));
        mTestFeatureMap.put(TEST_FEATURE_OIS, new OisFeature(actionCallBack));
        mTestFeatureMap.put(TEST_FEATURE_HDC, new HdcFeature(actionCallBack));
        mTestFeatureMap.put(TEST_FEATURE_FLICKER, new FlickerCheckFeature(actionCallBack));
        mTestFeatureMap.put(TEST_FEATURE_TOFDC, new TofDepthCalibrateFeature(actionCallBack));
        mTestFeatureMap.put(TEST_FEATURE_TOFDV, new TofDepthVerifyFeature(actionCallBack));
        mTestFeatureMap.put(TEST_FEATURE_PDAFC, new PdafCalibrateFeature(actionCallBack));
        mTestFeatureMap.put(TEST_FEATURE_STOFDC, new SingleTofDepthCalibrateFeature(actionCallBack));
        mTestFeatureMap.put(TEST_FEATURE_STOFDV, new SingleTofDepthVerifyFeature(actionCallBack));
    }

    /**
     * get camera pivotal features
     *
     * @return camera pivotal features
     */
    public LinkedList<LinkedList<CameraFeature>> getCameraPivotalFeatures() {
        MmiLog.debug(TAG, "getCameraPivotalFeatures");
        return getFeaturesConfigured(CameraConstants.HN_CAMERA_MMI_FEATURE_SUPPORTED);
    }

    /**
     * get cameras' features configuration
     *
     * @return cameras' features configuration
     */
    public LinkedList<LinkedList<CameraFeature>> getCameraFeaturesConfig() {
        MmiLog.debug(TAG, "getCameraFeaturesConfig");
        return getFeaturesConfigured(CameraConstants.HN_CAMERA_FEATURES_SUPPORTED);
    }

    /**
     * get camera common features configuration
     *
     * @return camera common features configuration
     */
    public LinkedList<LinkedList<CameraFeature>> getCameraCommonFeaturesConfig() {
        MmiLog.debug(TAG, "getCameraCommonFeaturesConfig");
        return getFeaturesConfigured(CameraConstants.HN_CAMERA_COMMON_FEATURES_SUPPORTED);
    }

    /**
     * set af mmi control state
     *
     * @param state current state
     */
    public void setAfMmiControlState(int state) {
        MmiLog.debug(TAG, "setAfMmiControlState, state: ", state);
        // Set on preview and focus requests, then the repeating request is resent to apply it.
        setCameraPreviewParameter(CameraConstants.HN_CAMERA_AF_MMI_CONTROL_ENABLE, state);
        setCameraFocusParameter(CameraConstants.HN_CAMERA_AF_MMI_CONTROL_ENABLE, state);
        sendRepeatingRequest();
    }

    /**
     * start laser feature test
     *
     * @param cmd current cmd value
     */
    public void startLaserFeatureTest(int cmd) {
        MmiLog.debug(TAG, "startLaserFeatureTest, test cmd: ", cmd);
        setCameraPreviewParameter(CameraConstants.HN_CAMERA_MMI_LASER_CALIBRATE, cmd);
        setCameraPictureParameter(CameraConstants.HN_CAMERA_MMI_LASER_CALIBRATE, cmd);
        sendRepeatingRequest();
    }

    /**
     * set DEPTH AF state
     *
     * @param state current depth AF state
     */
    public void setDepthAfState(byte state) {
        MmiLog.debug(TAG, "setDepthAfState, state: ", state);
        // Crop regions are applied only when enabling. They go in before the mode, so the same
        // repeating request carries both.
        if (state == 1) {
            doCropRegionChangeRequest();
            doSubCropRegionChangeRequest();
        }
        setCameraPreviewParameter(CameraConstants.HN_CAMERA_MMI_DEPTHAF_MODE, state);
        sendRepeatingRequest();
    }

    /**
     * set OIS test state
     *
     * @param state current OIS state
     */
    public void setOisTestState(byte state) {
        MmiLog.debug(TAG, "setOisTestState, state: ", state);
        setCameraPreviewParameter(CameraConstants.HN_CAMERA_MMI_OIS_VCM_CALIB_MODE, state);
        sendRepeatingRequest();
    }


    /**
     * set PDAF test state
     *
     * @param state current pdaf state
     */
    public void setPdafTestState(byte state) {
        MmiLog.debug(TAG, "setPdafTestState, state: ", state);
        setCameraPreviewParameter(CameraConstants.HN_CAMERA_MMI_PDAF_MODE, state);
        sendRepeatingRequest();
    }

    /**
     * set AFC test state
     *
     * @param state current AFC state
     */
    public void setAfcTestState(byte state) {
        MmiLog.debug(TAG, "setAfcTestState, state: ", state);
        setCameraPreviewParameter(CameraConstants.HN_CAMERA_MMI_AFC_MODE, state);
        sendRepeatingRequest();
    }

    /**
     * set PADF calibrate test state
     *
     * @param state current test state
     */
    public void setPadfCalibrateTestState(byte state) {
        MmiLog.debug(TAG, "setPadfCalibrateTestState, state: ", state);
        setCameraPreviewParameter(CameraConstants.HN_CAMERA_MMI_PDAF_CALIB_MODE, state);
    }

    /**
     * do pdaf calibrate test
     */
    public void startPdafCalibrateTest() {
        MmiLog.debug(TAG, "startPdafCalibrateTest");
        byte state = 1;
        setCameraPreviewParameter(CameraConstants.HN_CAMERA_MMI_PDAF_CALIB_MODE, state);
        sendRepeatingRequest();
    }

    /**
     * get Dual flash capture count
     *
     * @return Dual flash capture count
     */
    public int getDualFlashCaptureCount() {
        // -999 is the value read when the tag is undefined; 8 is used then.
        int count = getIntValueFromCapabilityTag(CameraConstants.HONOR_DUAL_FLASH_CAPTURE_COUNT);
        if (count == CameraConstants.UNDEFINED_RESULT_VALUE) {
            MmiLog.error(TAG, "getDualFlashCaptureCount, the count is not defined,use the default one.");
            return 8;
        } else {
            MmiLog.debug(TAG, "getDualFlashCaptureCount, count: ", count);
            return count;
        }
    }

    /**
     * set ctt preview parameters
     */
    public void setCttPreviewParameter() {
        MmiLog.debug(TAG, "setCttPreviewParameter");
        // Requests always-flash AE with a precapture trigger and both flashes. No request is sent
        // here.
        setCameraPreviewParameter(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        setCameraPreviewParameter(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        setCameraPreviewParameter(CameraConstants.HONOR_DUAL_FLASH_MODE, HONOR_DUAL_FLASH_MODE_BOTH);
    }

    /**
     * set ctt picture parameters
     *
     * @param current_value current capture current value
     * @param picture_index current picture index
     */
    public void setCttPictureParameter(int current_value, int picture_index) {
        MmiLog.debug(TAG, "setCttPictureParameter, currentValue: ", current_value,
                ", pictureIndex: ", picture_index);
        setCameraPictureParameter(CameraConstants.HONOR_DUAL_FLASH_MODE, HONOR_DUAL_FLASH_MODE_BOTH);
        setCameraPictureParameter(CameraConstants.HN_DUAL_FLASH_CURRENT_INDEX, current_value);
        setCameraPictureParameter(CameraConstants.HN_DUAL_FLASH_PICTURE_INDEX, picture_index);
    }

    /**
     * set HDC state
     *
     * @param state current state
     */
    public void setHdcState(byte state) {
        // Crop regions are always applied here. No request is sent, so these values wait for the
        // caller's next request.
        MmiLog.debug(TAG, "setHdcState, state: ", state);
        byte hwCameraFlag = 1;
        doCropRegionChangeRequest();
        doSubCropRegionChangeRequest();
        setCameraPreviewParameter(CameraConstants.HONOR_MMI_HDC_CALIB_MODE, state);
        setCameraPreviewParameter(CameraConstants.HN_MMI_CAMERA_APILEVEL_FLAG, hwCameraFlag);
    }

    /**
     * The config holds [left, top, width, height], turned into a Rect by adding width and height.
     * For example, [100, 50, 800, 600] becomes Rect(100, 50, 900, 650). Anything but exactly four
     * values leaves the crop parameters untouched.
     */
    private void doCropRegionChangeRequest() {
        int[] currentCropRegions = getIntArrayValueFromCapabilityTag(CameraConstants.HN_HDC_ZOOM_REGION);
        if (currentCropRegions.length != CROP_REGION_LENGTH) {
            MmiLog.error(TAG, "doCropRegionChangeRequest, invalid cropRegions: ",
                    Arrays.toString(currentCropRegions));
            return;
        }
        Rect region = new Rect(currentCropRegions[CROP_REGION_WIDTH_INDEX],
                currentCropRegions[CROP_REGION_HEIGHT_INDEX],
                currentCropRegions[CROP_REGION_WIDTH_INDEX] +
                        currentCropRegions[CROP_REGION_WIDTH_OFFSET_INDEX],
                currentCropRegions[CROP_REGION_HEIGHT_INDEX] +
                        currentCropRegions[CROP_REGION_HEIGHT_OFFSET_INDEX]);
        MmiLog.debug(TAG, "doCropRegionChangeRequest, crop region: ", (Object) region);
        // The same crop goes on preview, picture and focus requests, so all three use one region.
        setCameraPreviewParameter(CaptureRequest.SCALER_CROP_REGION, region);
        setCameraPictureParameter(CaptureRequest.SCALER_CROP_REGION, region);
        setCameraFocusParameter(CaptureRequest.SCALER_CROP_REGION, region);
    }

    private void doSubCropRegionChangeRequest() {
        MmiLog.debug(TAG, "doSubCropRegionChangeRequest");
        Rect region = getCropRegion(CameraConstants.HN_SUB_HDC_ZOOM_REGION);
        setCameraSubScalerCropRegion(region);
    }

    /**
     * get eschalon check cmd value
     *
     * @param result        camera's result
     * @param currentDutCmd cmd test value send to dut
     * @return check cmd value
     */
    public int getCameraFeatureTestResult(CaptureResult result, int currentDutCmd) {
        // Returns -999 when there is nothing new: an empty result, the same array as last time,
        // one shorter than four values, or one for another feature mode. -998 asks for a picture
        // and 0 is success. Any other value is the code from index 0.
        int checkedResult = CameraConstants.UNDEFINED_RESULT_VALUE;
        int[] originalResults = getIntArrayValueFromResultTag(result,
                CameraConstants.HONOR_MMI_CAMERA_TEST_RESULT);
        MmiLog.debug(TAG, "getCameraFeatureTestResult, the original result is ",
                Arrays.toString(originalResults));
        if (originalResults.length <= 0) {
            return checkedResult;
        }
        // A result repeated across frames is reported only once. The first call compares against
        // null and never matches.
        if (Arrays.equals(originalResults, mLastMmiFeatureResults)) {
            return CameraConstants.UNDEFINED_RESULT_VALUE;
        }
        // The array is stored even when the mode check below fails, so that same array is ignored
        // afterwards.
        mLastMmiFeatureResults = originalResults;

        MmiLog.debug(TAG, "getCameraFeatureTestResult, featureMode: ", currentDutCmd,
                "; checked results: ", Arrays.toString(originalResults));
        // result layout: [0] test result, [1] feature mode, [3] test state
        if (originalResults.length >= 4 && originalResults[1] == currentDutCmd) {
            // A picture request at index 3 wins over the result code at index 0.
            if (originalResults[3] == 1) {
                MmiLog.debug(TAG, "getCameraFeatureTestResult take picture");
                checkedResult = CameraConstants.ACTION_TAKE_PICTURE;
            } else if (originalResults[0] == 0) {
                MmiLog.debug(TAG, "getCameraFeatureTestResult SUCCESS");
                checkedResult = 0;
            } else {
                MmiLog.error(TAG, "getCameraFeatureTestResult ERROR!!!");
                checkedResult = originalResults[0];
            }
        }
        return checkedResult;
    }

    /**
     * set Multi Camera DepthAf State
     *
     * @param state if or not do multi camera depth af test
     */
    public void setMultiCameraDepthAfState(byte state) {
        MmiLog.debug(TAG, "setMultiCameraDepthAfState, state: ", state);
        setCameraPreviewParameter(CameraConstants.HN_CAMERA_MMI_DEPTHAF_MODE, state);
    }

    /**
     * set Multi Camera hdc State
     *
     * @param state if or not do multi camera hdc test
     */
    public void setMultiCameraHdcState(byte state) {
        MmiLog.debug(TAG, "setMultiCameraHdcState, state: ", state);
        setCameraPreviewParameter(CameraConstants.HONOR_MMI_HDC_CALIB_MODE, state);
        setCameraPreviewParameter(CameraConstants.HN_MMI_CAMERA_APILEVEL_FLAG, (byte) 1);
    }

    /**
     * set MMI camera test state
     *
     * @param command cmd key index in MAP_CAMERA_TEST_MODE_INFO
     * @param state   if or not do the cmd state test
     */
    public void setMmiCameraTestState(int command, byte state) {
        // An unknown command leaves all parameters unchanged. No request is sent in either case.
        CaptureRequest.Key<Byte> cmdKey = CameraConstants.MAP_CAMERA_TEST_MODE_INFO.get(command);
        if (cmdKey == null) {
            MmiLog.error(TAG, "setMmiCameraTestState fail, camera tag undefined, index: ", command);
            return;
        }
        setCameraPreviewParameter(cmdKey, state);
        MmiLog.debug(TAG, "setMmiCameraTestState success, index: ", command, ", state: ", state);
    }

    /**
     * get camera capture delayed parameters
     *
     * @return linked list of the delayed times configured for each position
     */
    public LinkedList<LinkedList<Float>> getCameraCaptureDelayedParameter() {
        // The config is positions separated by commas, each a space-separated list of delays. "0.5
        // 1,2" gives [[0.5, 1.0], [2.0]]. Negative or unparseable values are dropped, so a
        // position can end up empty.
        LinkedList<LinkedList<Float>> resultCaptureDelayedTimeList = new LinkedList<>();
        String originalDelayedTime =
                getStringValueFromCapabilityTag(CameraConstants.HN_CAMERA_STRUCTURE_LIGHT_ID);
        if (originalDelayedTime.isEmpty() || "Unsupported".equals(originalDelayedTime)) {
            MmiLog.error(TAG, "getCameraCaptureDelayedParameter,error config.");
            return resultCaptureDelayedTimeList;
        }
        String[] positionDelayedTimes = new String[]{originalDelayedTime};
        if (originalDelayedTime.contains(",")) {
            positionDelayedTimes = originalDelayedTime.split(",");
        }
        for (String positionDelayedTime : positionDelayedTimes) {
            String[] features = positionDelayedTime.split(" ");
            LinkedList<Float> posDelayedTimeList = new LinkedList<>();
            for (String time : features) {
                // -1 is the parse failure value. Any negative value, parsed or not, is skipped.
                float testFeature = MmiCommonUtil.parseFloat(time, -1.0f);
                if (testFeature < 0.0f) {
                    continue;
                }
                posDelayedTimeList.add(testFeature);
            }
            resultCaptureDelayedTimeList.add(posDelayedTimeList);
        }
        MmiLog.debug(TAG, "getCameraCaptureDelayedParameter, ",
                Arrays.toString(resultCaptureDelayedTimeList.toArray(new LinkedList[0])));
        return resultCaptureDelayedTimeList;
    }

    /**
     * set wired sync test mode
     *
     * @param mode wired sync test mode
     */
    public void setWiredSyncTestMode(byte mode) {
        MmiLog.debug(TAG, "setWiredSyncTestMode mode: ", mode);
        setCameraPreviewParameter(CameraConstants.HONOR_WIRED_SYNC_TEST_MODE, mode);
    }

    /**
     * get value of Tag ANDROID_HN_MMI_IRC_DELAY_SUPPORTED
     *
     * @return ANDROID_HN_MMI_IRC_DELAY_SUPPORTED
     */
    public int getEyeTrackerShotDelay() {
        int eyeTrackerDelay = getIntValueFromCapabilityTag(CameraConstants.ANDROID_HN_MMI_IRC_DELAY_SUPPORTED);
        // -999 means undefined, and a delay of 0 is used then. getFaceDetectorCameraShotDelay
        // reads the same tag.
        if (eyeTrackerDelay == CameraConstants.UNDEFINED_RESULT_VALUE) {
            MmiLog.warn(TAG, "getEyeTrackerShotDelay,the delay time is not defined then use the default");
            return 0;
        }
        MmiLog.debug(TAG, "getEyeTrackerShotDelay, delay time: ", eyeTrackerDelay);
        return eyeTrackerDelay;
    }

    /**
     * set eyetracker camera test state
     *
     * @param state          eyetracker test state
     * @param hwCameraIdFlag current camera flag
     */
    public void setEyetrackerTestState(byte state, byte hwCameraIdFlag) {
        setCameraPreviewParameter(CameraConstants.ANDROID_HN_IR_CAMERA_MODE, state);
        setCameraPreviewParameter(CameraConstants.HN_MMI_CAMERA_APILEVEL_FLAG, hwCameraIdFlag);
    }

    /**
     * get the delay time of face detector camera test
     *
     * @return delay time
     */
    public int getFaceDetectorCameraShotDelay() {
        int delay = getIntValueFromCapabilityTag(CameraConstants.ANDROID_HN_MMI_IRC_DELAY_SUPPORTED);
        if (delay == CameraConstants.UNDEFINED_RESULT_VALUE) {
            MmiLog.warn(TAG, "getFaceDetectorCameraShotDelay, the delay time is not defined then use the default");
            return 0;
        }
        MmiLog.debug(TAG, "getFaceDetectorCameraShotDelay, delay time: ", delay);
        return delay;
    }

    /**
     * get face detector environment state from camera result
     *
     * @param result           camera result current
     * @return true the environment is suitable for doing the test
     * false the environment is not suitable
     */
    public boolean getFaceDetectorEnvState(CaptureResult result) {
        byte checkedResult =
                getByteValueFromResultTag(result, CameraConstants.ANDROID_HN_FACE_DETECTOR_ENV_STATE);
        // A missing tag (-128) counts as not suitable.
        if (checkedResult == -128) {
            MmiLog.error(TAG, "getFaceDetectorEnvState, error config.");
            return false;
        }
        return checkedResult == RESULT_SUCCESS;
    }

    /**
     * set face detector camera test state
     *
     * @param state detector test state
     */
    public void setFaceDetectorCameraTestState(byte state) {
        setCameraPreviewParameter(CameraConstants.ANDROID_HN_FACE_DETECTOR_CAMERA_MODE, state);
    }

    /**
     * get parameters for face detector camera test
     *
     * @return face detector id and face detector camera id
     */
    public Optional<Pair<Byte, Byte>> getFaceDetectorCameraTestPara() {
        // The config is "detectorId cameraId". Extra tokens are ignored, and a -1 or unparseable
        // value rejects the whole config.
        String config = getStringValueFromCapabilityTag(CameraConstants.HN_MMI_FACE_DETECTOR_CAMERA_ID);
        if (TextUtils.isEmpty(config) || "Unsupported".equals(config)) {
            MmiLog.error(TAG, "getFaceDetectorCameraTestPara fail, error config.");
            return Optional.empty();
        }
        String[] params = config.split(" ");
        if (params.length < FACE_DETECTOR_PARA_NUMS) {
            MmiLog.error(TAG, "getFaceDetectorCameraTestPara fail, invalid config.");
            return Optional.empty();
        }
        int faceDetectorId = MmiCommonUtil.parseInt(params[POS_FACE_DETECTOR_ID_PARA], -1);
        int cameraId = MmiCommonUtil.parseInt(params[POS_FACE_CAMERA_ID_PARA], -1);
        if (faceDetectorId == -1 || cameraId == -1) {
            MmiLog.error(TAG, "getFaceDetectorCameraTestPara fail, parameter is invalid, detectorId: ", faceDetectorId,
                    ", cameraId: ", cameraId);
            return Optional.empty();
        }
        // The byte cast keeps only the low 8 bits, so 300 becomes 44.
        return Optional.of(new Pair<>((byte) faceDetectorId, (byte) cameraId));
    }

    /**
     * get hdc picture taken times
     *
     * @return hdc picture taken times list configured
     */
    public LinkedList<Integer> getHdcPicTakenTimes() {
        // Tokens are parsed in order. The first bad token stops parsing and keeps what came
        // before, so "3 x 5" gives [3].
        LinkedList<Integer> retList = new LinkedList<>();
        String hdcPicTakenTimesInfo =
                getStringValueFromCapabilityTag(CameraConstants.ANDROID_HN_HDC_CAPTURE_NUM);
        if ("Unsupported".equals(hdcPicTakenTimesInfo)) {
            MmiLog.error(TAG, "getHdcPicTakenTimes fail, tag not defined.");
            return retList;
        }
        if (hdcPicTakenTimesInfo.isEmpty()) {
            MmiLog.error(TAG, "getHdcPicTakenTimes fail, the config info is empty.");
            return retList;
        }
        try {
            String[] hdcPicTakenTimes = hdcPicTakenTimesInfo.split(" ");
            for (String picTimes : hdcPicTakenTimes) {
                int id = Integer.parseInt(picTimes.trim());
                retList.add(id);
            }
        } catch (NumberFormatException ex) {
            MmiLog.error(TAG, "getHdcPicTakenTimes fail, invalid data");
        }
        return retList;
    }

    /**
     * check if af control is supported
     *
     * @return if af control is supported
     */
    public boolean isAfMmiControlSupported() {
        int result = getIntValueFromCapabilityTag(CameraConstants.HN_CAMERA_AF_MMI_CONTROL_SUPPORTED);
        // Only 1 counts as support; any other value, including an undefined tag, is false.
        if (result == 1) {
            MmiLog.debug(TAG, "isAfMmiControlSupported true");
            return true;
        }
        MmiLog.error(TAG, "isAfMmiControlSupported false");
        return false;
    }

    /**
     * get camera af control result
     *
     * @param result current result
     * @return result array
     */
    public int[] getCameraFocusTestResult(CaptureResult result) {
        int[] originalResults =
                getIntArrayValueFromResultTag(result, CameraConstants.HN_AF_MMI_CONTRAST_RESULT);
        if (originalResults.length <= 0) {
            MmiLog.error(TAG, "getCameraFocusTestResult,error config");
            return new int[]{};
        }
        // A repeat of the last array comes back empty, just like a missing result, so callers see
        // each distinct result once.
        if (Arrays.equals(originalResults, mLastFocusTestResults)) {
            return new int[]{};
        }
        mLastFocusTestResults = originalResults;
        MmiLog.debug(TAG, "getCameraFocusTestResult, result: ", Arrays.toString(originalResults));
        return originalResults;
    }

    /**
     * get fourth camera picture size
     *
     * @return fourth camera picture size
     */
    public Size getFourthCameraPictureSize() {
        return getMaxCustomPictureSize(CameraConstants.HN_CAMERA_FOURTH_PICTURE_SIZES,
                CameraConstants.DEFAULT_SIZE);
    }

    /**
     * get tele camera picture size
     *
     * @return tele camera picture size
     */
    public Size getTeleCameraPictureSize() {
        return getMaxCustomPictureSize(CameraConstants.HN_CAMERA_THIRD_PICTURE_SIZES,
                CameraConstants.DEFAULT_SIZE);
    }

    /**
     * get sub camera picture size
     *
     * @return sub camera picture size
     */
    public Size getSubCameraPictureSize() {
        return getMaxCustomPictureSize(CameraConstants.HN_CAMERA_SUB_PICTURE_SIZES,
                CameraConstants.DEFAULT_SIZE);
    }

    /**
     * get picture size by multi camera id
     *
     * @param multiCameraId id describe multi camera pattern
     * @return size need to be used
     */
    public Size getPictureSizeByMultiCameraId(byte multiCameraId) {
        MmiLog.debug(TAG, "getPictureSizeByMultiCameraId, id: ", multiCameraId);
        List<Size> sizeList = new ArrayList<>(DEFAULT_CAPACITY);
        // Bit 2 adds getOptimalPictureSize, 4 the sub size, 8 the tele size and 16 the fourth
        // size. For example, mask 6 gathers the first two.
        if ((multiCameraId & CameraConstants.HN_MULTI_CAMERA_FIRST) == CameraConstants.HN_MULTI_CAMERA_FIRST) {
            sizeList.add(getOptimalPictureSize(null));
        }
        if ((multiCameraId & CameraConstants.HN_MULTI_CAMERA_SECOND) == CameraConstants.HN_MULTI_CAMERA_SECOND) {
            sizeList.add(getSubCameraPictureSize());
        }
        if ((multiCameraId & CameraConstants.HN_MULTI_CAMERA_THIRD) == CameraConstants.HN_MULTI_CAMERA_THIRD) {
            sizeList.add(getTeleCameraPictureSize());
        }
        if ((multiCameraId & CameraConstants.HN_MULTI_CAMERA_FOURTH) == CameraConstants.HN_MULTI_CAMERA_FOURTH) {
            sizeList.add(getFourthCameraPictureSize());
        }
        if (sizeList.isEmpty()) {
            MmiLog.error(TAG, "getPictureSizeByMultiCameraId failed, no size is found");
            return new Size(0, 0);
        }
        // Keeps the smallest size by area, and on a tie the earlier size stays. If every collected
        // size is null, null is returned.
        Size retSize = null;
        for (Size size : sizeList) {
            if (size == null) {
                MmiLog.error(TAG, "getPictureSizeByMultiCameraId ignore, size is null");
                continue;
            }
            if (retSize == null) {
                retSize = size;
                continue;
            }
            // For example, 4000x3000 (12000000) against 3264x2448 (7990272) keeps 3264x2448.
            if (size.getHeight() * size.getWidth() < retSize.getHeight() * retSize.getWidth()) {
                retSize = size;
            }
        }
        MmiLog.debug(TAG, "getPictureSizeByMultiCameraId, size: ", retSize);
        return retSize;
    }

    /**
     * get byte data from current image
     *
     * @param image current image
     * @return byte data from current image
     */
    public byte[] getNvDataFromImage(Image image) {
        // true selects NV byte order, with V before U in the interleaved part.
        return getDataFromImage(image, true);
    }

    /**
     * get laser calibrate config list
     *
     * @return laser calibrate config list
     */
    public LinkedList<LinkedList<String>> getLaserCalibrateConfig() {
        MmiLog.debug(TAG, "getLaserCalibrateConfig");
        return getTwoDimensionStringConfInfo(CameraConstants.HN_MMI_LASER_CALIBRATE_CONFIG,
                ";", ",");
    }

    /**
     * get camera pivotal features cameraId configuration
     *
     * @return camera pivotal features cameraId configuration
     */
    public LinkedList<LinkedList<String>> getCameraPivotalFeaturesCameraId() {
        MmiLog.debug(TAG, "getCameraPivotalFeaturesCameraId");
        return getTwoDimensionStringConfInfo(CameraConstants.HN_CAMERA_MMI_FEATURE_CAMERA_ID,
                ",", " ");
    }

    /**
     * get cameras' features cameraId configuration
     *
     * @return cameras' features cameraId configuration
     */
    public LinkedList<LinkedList<String>> getCameraFeaturesCameraIdConfig() {
        MmiLog.debug(TAG, "getCameraFeaturesCameraIdConfig");
        return getTwoDimensionStringConfInfo(CameraConstants.HN_CAMERA_MMI_FEATURE2_CAMERA_ID,
                ",", " ");
    }

    /**
     * get camera common features id_name configuration
     *
     * @return camera common features id_name configuration
     */
    public LinkedList<LinkedList<String>> getCameraCommonFeaturesIdName() {
        MmiLog.debug(TAG, "getCameraCommonFeaturesIdName");
        return getTwoDimensionStringConfInfo(CameraConstants.HN_CAMERA_COMMON_FEATURES_ID_NAME,
                ",", " ");
    }

    /**
     * get wired sync test list
     *
     * @return wired sync test list
     */
    public LinkedList<Byte> getWiredSyncTestList() {
        LinkedList<Byte> wiredSyncTestList = new LinkedList<>();
        String wiredSyncString = getStringValueFromCapabilityTag(CameraConstants.HN_WIRED_SYNC_CHECK_FLAG);
        MmiLog.info(TAG, "getWiredSyncTestList, original wired sync info: ", wiredSyncString);
        if (wiredSyncString.isEmpty() || "Unsupported".equals(wiredSyncString)) {
            MmiLog.error(TAG, "getWiredSyncTestList, config info is error.");
            return wiredSyncTestList;
        }
        // An unparseable entry becomes 0 rather than being dropped, so list positions match the
        // config. Byte.parseByte does not trim, so " 1" also becomes 0.
        String[] wiredSyncResults = wiredSyncString.split(",");
        for (String wiredSyncResult : wiredSyncResults) {
            byte wiredSync;
            try {
                wiredSync = Byte.parseByte(wiredSyncResult);
            } catch (NumberFormatException numberEx) {
                MmiLog.error(TAG, "getWiredSyncTestList failed, data is invalid");
                wiredSync = 0;
            }
            wiredSyncTestList.add(wiredSync);
        }
        return wiredSyncTestList;
    }

    /**
     * get IR camera test feature keys
     *
     * @return IR camera test feature keys
     */
    public String[] getIrCameraTestFeaturesKeys() {
        String originalFeature =
                getStringValueFromCapabilityTag(CameraConstants.HN_IR_CAMERA_TEST_FEATURE_SUPPORTED);
        if (originalFeature.isEmpty()) {
            MmiLog.error(TAG, "getIrCameraTestFeaturesKeys, error config");
            return new String[]{};
        }
        // Without a comma the whole string is the single key.
        String[] resultFeatures = new String[]{originalFeature};
        if (originalFeature.contains(",")) {
            resultFeatures = originalFeature.split(",");
        }
        MmiLog.debug(TAG, "getIrCameraTestFeaturesKeys, features: ", Arrays.toString(resultFeatures));
        return resultFeatures;
    }

    /**
     * get IR camera ITO Flag from result
     *
     * @param result current camera result
     * @return ITO flag
     */
    public byte getSafetyFlag(CaptureResult result) {
        return getByteValueFromResultTag(result, CameraConstants.HN_IR_CAMERA_READ_ITO_CAP_FAC_FLAG);
    }

    /**
     * get wired sync test result
     *
     * @param result current result
     * @return wired sync test result
     */
    public byte getWiredSyncTestResult(CaptureResult result) {
        byte wireSyncTestResult =
                getByteValueFromResultTag(result, CameraConstants.HN_WIRED_SYNC_TEST_RESULT_FLAG);
        // Only changes are reported; an unchanged value returns -128. The field starts at -128,
        // the value this class treats elsewhere as an unconfigured tag, so a reading of -128 also
        // yields -128.
        if (wireSyncTestResult == mLastWireSyncResult) {
            return -128;
        }
        mLastWireSyncResult = wireSyncTestResult;
        return wireSyncTestResult;
    }

    /**
     * set camera preview mode
     *
     * @param mode preview mode
     */
    public void setCameraPreviewMode(byte mode) {
        MmiLog.debug(TAG, "setCameraPreviewMode mode: ", mode);
        setCameraPreviewParameter(CameraConstants.HONOR_SUB_CAMERA_PREVIEW_MODE, mode);
    }

    /**
     * set read IR camera cap factory flag
     *
     * @param flag current state
     */
    public void setReadItoCapFacFlag(byte flag) {
        MmiLog.debug(TAG, "setReadItoCapFacFlag, flag: ", flag);
        setCameraPreviewParameter(CameraConstants.HN_IR_CAMERA_SET_ITO_CAP_FAC_FLAG, flag);
        sendRepeatingRequest();
    }

    /**
     * set IR camera flash mode
     *
     * @param mode current mode
     */
    public void setIrCameraFlashMode(int mode) {
        MmiLog.debug(TAG, "setIrCameraFlashMode, mode: ", mode);
        setCameraPreviewParameter(CameraConstants.HN_IR_CAMERA_FLASH_MODE, mode);
        sendRepeatingRequest();
    }

    /**
     * set sub crop region
     *
     * @param region current crop region
     */
    public void setCameraSubScalerCropRegion(Rect region) {
        MmiLog.warn(TAG, "setCameraSubScalerCropRegion, region: ", region);
        // The sub crop goes on preview and picture requests only, not on focus.
        setCameraPreviewParameter(CameraConstants.HN_SUB_SCALER_CROP_REGION, region);
        setCameraPictureParameter(CameraConstants.HN_SUB_SCALER_CROP_REGION, region);
    }

    /**
     * set Honor Camera Flag
     *
     * @param state current state
     */
    public void setHonorCameraFlag(byte state) {
        MmiLog.debug(TAG, "setHonorCameraFlag, state: ", state);
        setCameraPreviewParameter(CameraConstants.HONOR_CAMERA_FLAG, state);
    }

    /**
     * set camera Vcm value
     *
     * @param value current vcm value
     */
    public void setCameraVcmValue(int value) {
        MmiLog.debug(TAG, "setCameraVcmValue, value: ", value);
        setCameraPreviewParameter(CameraConstants.HN_CAMERA_MANUAL_FOCUS_VALUE, value);
        sendRepeatingRequest();
    }

    /**
     * set manual focus state
     *
     * @param state current focus state
     */
    public void setManualFocusState(byte state) {
        MmiLog.debug(TAG, "setManualFocusState, state: ", state);
        setCameraPreviewParameter(CameraConstants.HN_CAMERA_MANUAL_FOCUS_MODE_ENABLE, state);
        setCameraFocusParameter(CameraConstants.HN_CAMERA_MANUAL_FOCUS_MODE_ENABLE, state);
        sendRepeatingRequest();
    }

    /**
     * set multi camera id which used in gray value test
     *
     * @param currentCameraId current available camera id
     */
    public void setGrayValueCameraId(byte currentCameraId) {
        MmiLog.debug(TAG, "setGrayValueCameraId, currentCameraId = [" +
                currentCameraId + "]");
        setCameraPreviewParameter(CameraConstants.HN_MULTI_CAMERA_MASK, currentCameraId);
        setCameraPictureParameter(CameraConstants.HN_MULTI_CAMERA_MASK, currentCameraId);
    }

    /**
     * get pdaf calibrate camera id list configured
     *
     * @return pdaf calibrate camera id list configured
     */
    public LinkedList<LinkedList<Byte>> getPdafCalibrateCameraId() {
        MmiLog.debug(TAG, "getPdafCalibrateCameraId");
        return getTwoDimensionByteConfInfo(
                CameraConstants.HN_CAMERA_MMI_PD_CALIBRATE_CAMERA_ID,
                ",", " ");
    }

    /**
     * get camera pivotal features focus config list
     *
     * @return camera pivotal features focus config list
     */
    public LinkedList<LinkedList<Integer>> getCameraPivotalFeaturesFocusConfigList() {
        MmiLog.debug(TAG, "getCameraPivotalFeaturesFocusConfigList");
        return getTwoDimensionIntConfInfo(CameraConstants.HN_CAMERA_MMI_PIVOTAL_FEATURES_FOCUS_SUPPORTED,
                ",", " ");
    }

    /**
     * get camera pivotal features picture taken config list
     *
     * @return camera pivotal features picture taken config list
     */
    public LinkedList<LinkedList<Integer>> getCameraPivotalFeaturesPictureTakenList() {
        MmiLog.debug(TAG, "getCameraPivotalFeaturesPictureTakenList");
        return getTwoDimensionIntConfInfo(CameraConstants.HN_CAMERA_MMI_PIVOTAL_FEATURES_PICTURE_TAKEN,
                ",", " ");
    }

    /**
     * get cameras' features focus supported list
     *
     * @return cameras' features focus supported list
     */
    public LinkedList<LinkedList<Integer>> getCameraFeaturesFocusSupportedList() {
        MmiLog.debug(TAG, "getCameraFeaturesFocusSupportedList");
        return getTwoDimensionIntConfInfo(CameraConstants.HN_CAMERA_MMI_FEATURE2_FOCUS_SUPPORTED,
                ",", " ");
    }

    /**
     * get camera common features focus config
     *
     * @return camera common features focus config
     */
    public LinkedList<LinkedList<Integer>> getCameraCommonFeaturesFocusConfig() {
        MmiLog.debug(TAG, "getCameraCommonFeaturesFocusConfig");
        return getTwoDimensionIntConfInfo(CameraConstants.HN_CAMERA_COMMON_FEATURES_FOCUS_CONFIG,
                ",", " ");
    }

    /**
     * get cameras features picture taken list
     *
     * @return cameras features picture taken list
     */
    public LinkedList<LinkedList<Integer>> getCameraFeaturesPictureTakenList() {
        MmiLog.debug(TAG, "getCameraFeaturesPictureTakenList");
        return getTwoDimensionIntConfInfo(CameraConstants.HN_CAMERA_MMI_FEATURE2_PICTURE_TAKEN,
                ",", " ");
    }

    /**
     * get camera common features picture taken config
     *
     * @return camera common features picture taken config
     */
    public LinkedList<LinkedList<Integer>> getCameraCommonFeaturesPictureTaken() {
        MmiLog.debug(TAG, "getCameraCommonFeaturesPictureTaken");
        return getTwoDimensionIntConfInfo(CameraConstants.HN_CAMERA_COMMON_FEATURES_PICTURE_TAKEN,
                ",", " ");
    }

    /**
     * get camera pivotal features running mode list
     *
     * @return camera pivotal features running mode list
     */
    public LinkedList<LinkedList<Byte>> getCameraPivotalFeaturesRunningModeList() {
        MmiLog.debug(TAG, "getCameraPivotalFeaturesRunningModeList");
        return getTwoDimensionByteConfInfo(CameraConstants.HN_CAMERA_PIVOTAL_FEATURES_RUNNING_MODE,
                ",", " ");
    }

    /**
     * get cameras' features running mode list
     *
     * @return cameras' features running mode list
     */
    public LinkedList<LinkedList<Byte>> getCameraFeaturesRunningModeList() {
        MmiLog.debug(TAG, "getCameraFeaturesRunningModeList");
        return getTwoDimensionByteConfInfo(CameraConstants.HN_CAMERA_MMI_FEATURES2_RUNNING_MODE,
                ",", " ");
    }

    /**
     * get camera common features running mode
     *
     * @return camera common features running mode
     */
    public LinkedList<LinkedList<Byte>> getCameraCommonFeaturesRunningMode() {
        MmiLog.debug(TAG, "getCameraCommonFeaturesRunningMode");
        return getTwoDimensionByteConfInfo(CameraConstants.HN_CAMERA_COMMON_FEATURES_RUNNING_MODE,
                ",", " ");
    }

    /**
     * get multiple hdc camera ids configured
     *
     * @return multiple hdc camera ids configured
     */
    public LinkedList<Byte> getHdcMultiCameraIds() {
        LinkedList<String> nameList = new LinkedList<>();
        LinkedList<Byte> idList = new LinkedList<>();
        // The flag is only logged. An empty list comes back both for "Unsupported" and for a bad
        // first record.
        boolean isIdListConfigured = getHdcMultiCameraNamesAndIds(nameList, idList);
        MmiLog.debug(TAG, "getHdcMultiCameraIds, isIdListConfigured: ", isIdListConfigured);
        return idList;
    }

    /**
     * get hdc multi camera names and ids
     *
     * @param nameList out name list
     * @param idList   out id list
     * @return if out lists are configured
     */
    public boolean getHdcMultiCameraNamesAndIds(LinkedList<String> nameList, LinkedList<Byte> idList) {
        // The config is space-separated records, each "name:id" or a bare id. "main:6 10" gives
        // ids [6, 10] and names [main]. Names are added only for named records, so the two lists
        // need not line up by index.
        if (nameList == null || idList == null) {
            MmiLog.error(TAG, "getHdcMultiCameraNamesAndIds, nameList or idList is null");
            return false;
        }
        String cameraIdStr = getStringValueFromCapabilityTag(CameraConstants.HN_MMI_HDC_CAMERA_ID);
        // An empty config falls back to id 6 and counts as configured. "Unsupported" counts as not
        // configured.
        if (cameraIdStr.isEmpty()) {
            idList.add((byte) 6);
            MmiLog.debug(TAG, "getHdcMultiCameraNamesAndIds, hwHdcCameraId is not" +
                    " configured so we use default camera id");
            return true;
        }
        if ("Unsupported".equals(cameraIdStr)) {
            MmiLog.debug(TAG, "getHdcMultiCameraNamesAndIds, the tag is not configured");
            return false;
        }
        String[] configRecords = cameraIdStr.split(" ");
        for (String configRecord : configRecords) {
            if (configRecord == null) {
                continue;
            }
            String record = configRecord.trim();
            // a record is either "name:id" or just "id"
            if (record.contains(":")) {
                String[] configFields = record.split(":");
                if (configFields == null || configFields.length
                        < VALID_CONFIG_LENGTH) {
                    MmiLog.error(TAG, "getHdcMultiCameraNamesAndIds, illegal config, record: ", record);
                    // A bad record returns false but keeps the entries already added from earlier
                    // records.
                    return false;
                }
                byte id = MmiCommonUtil.parseByte(configFields[INDEX_CAMERA_ID].trim(),
                        (byte) -1);
                // -1 is the parse failure value, so an id of -1 can never be configured.
                if (id == -1) {
                    MmiLog.error(TAG, "getHdcMultiCameraNamesAndIds, id invalid: ",
                            configFields[INDEX_CAMERA_ID].trim());
                    return false;
                }
                idList.add(id);
                nameList.add(configFields[INDEX_FEATURE_NAME].trim());
            } else {
                byte id = MmiCommonUtil.parseByte(record.trim(), (byte) -1);
                if (id == -1) {
                    MmiLog.error(TAG, "getHdcMultiCameraNamesAndIds, id invalid: ", record.trim());
                    return false;
                }
                idList.add(id);
            }
        }
        return true;
    }

    /**
     * get HDC camera af demand list
     *
     * @return true/false for mean hdc af test
     */
    public LinkedList<Boolean> getHdcCameraAdDemandList() {
        // Returns null when the tag is empty but an empty list when it is "Unsupported", so
        // callers must handle both. "1 0 1" gives [true, false, true]; any token other than "1" is
        // false.
        LinkedList<Boolean> retList = new LinkedList<>();
        String cameraAfStr = getStringValueFromCapabilityTag(CameraConstants.HN_MMI_HDC_CAMERA_AFMODE);
        if (cameraAfStr.isEmpty()) {
            MmiLog.debug(TAG, "getHdcCameraAFDemandList fail, hwHdcAfMode is not configured");
            return null;
        }
        if ("Unsupported".equals(cameraAfStr)) {
            MmiLog.error(TAG, "getHdcCameraAFDemandList fail, the tag is not defined");
            return retList;
        }
        String[] cameraAfs = cameraAfStr.split(" ");
        for (String cameraAf : cameraAfs) {
            if (cameraAf != null) {
                retList.add(AF_MODE_SUPPORTED.equals(cameraAf.trim()));
            }
        }
        return retList;
    }

    /**
     * get sub crop region configured by camera id
     *
     * @param cameraId current camera id
     * @return sub crop region configured by camera id
     */
    public Rect getHdcSubScalerCropRegionByMultiCameraId(byte cameraId) {
        Rect retRect;
        // There is no case for 12 here, so that mask takes the default sub region like any unknown
        // id.
        switch (cameraId) {
            case 6:
                retRect = getCropRegion(CameraConstants.HN_SUB_HDC_ZOOM_REGION);
                break;
            case 10:
                retRect = getCropRegion(CameraConstants.HN_SECOND_SUB_HDC_ZOOM_REGION);
                break;
            case 24:
                retRect = getCropRegion(CameraConstants.HN_FOURTH_SUB_HDC_ZOOM_REGION);
                break;
            default:
                MmiLog.warn(TAG, "getHdcSubScalerCropRegionByMultiCameraId, invalid id");
                retRect = getCropRegion(CameraConstants.HN_SUB_HDC_ZOOM_REGION);
                break;
        }
        MmiLog.debug(TAG, "getHdcSubScalerCropRegionByMultiCameraId, id: ", cameraId,
                ", retRect: ", retRect);
        return retRect;
    }

    /**
     * get crop region configured by camera id
     *
     * @param cameraId current camera id
     * @return crop region configured by camera id
     */
    public Rect getHdcCropRegionByMultiCameraId(byte cameraId) {
        Rect retRect;
        // Same masks as getHdcAvailableJpegSize. Unknown ids fall back to the first HDC region.
        switch (cameraId) {
            case 6:
                retRect = getCropRegion(CameraConstants.HN_HDC_ZOOM_REGION);
                break;
            case 10:
                retRect = getCropRegion(CameraConstants.HN_SECOND_HDC_ZOOM_REGION);
                break;
            case 24:
                retRect = getCropRegion(CameraConstants.HN_FOURTH_HDC_ZOOM_REGION);
                break;
            case 12:
                retRect = getCropRegion(CameraConstants.HN_THIRD_HDC_ZOOM_REGION);
                break;
            default:
                MmiLog.warn(TAG, "getHdcCropRegionByMultiCameraId, invalid id");
                retRect = getCropRegion(CameraConstants.HN_HDC_ZOOM_REGION);
                break;
        }
        MmiLog.debug(TAG, "getHdcCropRegionByMultiCameraId, id: ", cameraId,
                ", retRect: ", retRect);
        return retRect;
    }

    /**
     * get camera VcmStartValue
     *
     * @param isStartValue true get StartValue,false get EndValue
     * @return Vcm Value
     */
    public int getCameraVcmLimits(boolean isStartValue) {
        MmiLog.debug(TAG, "getCameraVcmLimits, isStartValue: ", isStartValue);
        // Returns the raw tag value, with no -999 substitution as in getDualFlashCaptureCount.
        if (isStartValue) {
            return getIntValueFromCapabilityTag(CameraConstants.HN_CAMERA_VCM_START_VALUE);
        } else {
            return getIntValueFromCapabilityTag(CameraConstants.HN_CAMERA_VCM_END_VALUE);
        }
    }

    /**
     * check if current device supports this dual camera mode
     *
     * @param targetMode current set mode
     * @return check result
     */
    public boolean isDualCameraModeSupported(byte targetMode) {
        MmiLog.debug(TAG, "isDualCameraModeSupported, the checked mode: ", targetMode);
        byte[] supportedModes = getByteArrayValueFromCapabilityTag(CameraConstants.HONOR_AVAILABLE_DUAL_PRIMARY);
        // An empty capability means no mode is supported.
        if (supportedModes.length <= 0) {
            MmiLog.warn(TAG, "isDualCameraModeSupported false, supported modes are empty");
            return false;
        }
        for (byte supportedMode : supportedModes) {
            if (supportedMode == targetMode) {
                MmiLog.debug(TAG, "isDualCameraModeSupported true, the dual camera mode is supported");
                return true;
            }
        }
        MmiLog.warn(TAG, "isDualCameraModeSupported false, don't support the dual camera mode");
        return false;
    }

    /**
     * is mono camera support autoFocus
     *
     * @return true support false not support
     */
    public boolean isMonoCameraSupportAutoFocus() {
        byte result = getByteValueFromCapabilityTag(CameraConstants.HN_CAMERA_SECOND_AVAILABLE_MODES);
        MmiLog.debug(TAG, "isMonoCameraSupportAutoFocus, result: ", result);
        // Any non-zero value counts as support.
        return result != 0;
    }

    /**
     * check if current camera supports manual focus
     *
     * @return if the camera supports manual focus
     */
    public boolean isManualFocusSupported() {
        byte result = getByteValueFromCapabilityTag(CameraConstants.HN_CAMERA_MANUAL_FOCUS_SUPPORTED);
        // Only 1 counts as support.
        if (result == 1) {
            MmiLog.debug(TAG, "isManualFocusSupported true");
            return true;
        }
        MmiLog.error(TAG, "isManualFocusSupported false");
        return false;
    }

    /**
     * set camera focus type to hyperfocal
     *
     * @return if the camera supports hyperfocal
     */
    public boolean setFocusTypeToHyperfocal() {
        // Sets the lens to its hyperfocal distance on both focus and preview requests, then sends
        // one capture. Returns false and sets nothing if the distance is unavailable.
        CameraCharacteristics characteristics = mCharacteristics;
        if (characteristics == null) {
            MmiLog.error(TAG, "setFocusTypeToHyperfocal,mCharacteristics is null");
            return false;
        }
        // 0 is CONTROL_AF_MODE_OFF; a manual LENS_FOCUS_DISTANCE only applies with AF off.
        int afModeConstant = 0;
        Float hyperfocal;

        try {
            hyperfocal = mCharacteristics.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE);
        } catch (IllegalArgumentException ignore) {
            MmiLog.error(TAG, "setFocusTypeToHyperfocal,getHyperFocalDistance fail, illegal argument error");
            return false;
        }
        if (hyperfocal == null) {
            return false;
        }
        MmiLog.debug(TAG, "setFocusTypeToHyperfocal,camera hyperFocalDistance: ",
                hyperfocal);

        setCameraFocusParameter(CaptureRequest.CONTROL_AF_MODE, afModeConstant);
        setCameraFocusParameter(CaptureRequest.LENS_FOCUS_DISTANCE, hyperfocal);
        setCameraPreviewParameter(CaptureRequest.CONTROL_AF_MODE, afModeConstant);
        setCameraPreviewParameter(CaptureRequest.LENS_FOCUS_DISTANCE, hyperfocal);

        sendCaptureRequest();
        return true;
    }

    /**
     * check if current camera environment is ready for test
     *
     * @param currentRes camera result
     * @return  true -> ready; false -> noReady
     */
    public boolean isEnvStateReady(CaptureResult currentRes) {
        byte envState = getByteValueFromResultTag(currentRes, CameraConstants.ANDROID_HN_MMI_ENV_STATE);
        // Unlike getFaceDetectorEnvState, a missing tag (-128) counts as ready here.
        if (envState == -128) {
            MmiLog.error(TAG, "isEnvStateReady,the tag is not defined or configured.Default state return true.");
            return true;
        }
        MmiLog.debug(TAG, "isEnvStateReady, environment state: ", envState);
        return envState == RESULT_SUCCESS;
    }

    /**
     * The config is positions separated by commas, each a space-separated list of feature names.
     * "AFC PDAF,OIS" gives [[AFC, PDAF], [OIS]] as feature objects. Names are looked up in
     * mTestFeatureMap, so initSupportedCameraFeatures must run first.
     */
    private LinkedList<LinkedList<CameraFeature>> getFeaturesConfigured(CameraCharacteristics.Key<byte[]> key) {
        LinkedList<LinkedList<CameraFeature>> resultFeatureList = new LinkedList<>();
        String originalFeature = getStringValueFromCapabilityTag(key);
        if (originalFeature.isEmpty() || "Unsupported".equals(originalFeature)) {
            MmiLog.error(TAG, "getFeaturesConfigured, error config.");
            return resultFeatureList;
        }
        String[] positionFeatures = originalFeature.split(",");
        for (String positionFeature : positionFeatures) {
            String[] features = positionFeature.trim().split(" ");
            LinkedList<CameraFeature> posFeatureList = new LinkedList<>();
            for (String feature : features) {
                CameraFeature testFeature = mTestFeatureMap.get(feature);
                // Unknown names, and any lookup before initialization, add null, which keeps the
                // positions in line with the config.
                posFeatureList.add(testFeature);
            }
            resultFeatureList.add(posFeatureList);
        }
        MmiLog.debug(TAG, "getFeaturesConfigured, features: ",
                Arrays.toString(resultFeatureList.toArray(new LinkedList[0])));
        return resultFeatureList;
    }

    /**
     * JPEG returns the whole first plane unchanged. Other formats need a crop rect and go through
     * getFrameBytes. A null image, no planes or no crop gives an empty array.
     */
    private byte[] getDataFromImage(Image image, boolean needNv) {
        if (image == null) {
            MmiLog.error(TAG, "getDataFromImage fail, the image is null");
            return new byte[0];
        }
        int format = image.getFormat();
        Image.Plane[] planes = image.getPlanes();
        if (planes == null || planes.length <= 0) {
            MmiLog.error(TAG, "getDataFromImage fail, image planes is invalid");
            return new byte[0];
        }
        if (format == ImageFormat.JPEG) {
            ByteBuffer buffer = planes[0].getBuffer();
            byte[] data = new byte[buffer.remaining()];
            // mark/reset leaves the buffer position where it was, so the plane can be read again
            // after this copy.
            buffer.mark();
            buffer.get(data);
            buffer.reset();
            return data;
        }
        Rect crop = image.getCropRect();
        if (crop == null) {
            MmiLog.error(TAG, "getDataFromImage fail, the crop is null");
            return new byte[0];
        }
        return getFrameBytes(crop, needNv, format, planes);
    }

    /**
     * Copies the crop area of a multi-plane frame into one packed buffer. All of plane 0 comes
     * first. The two later planes are then either copied whole or interleaved sample by sample.
     * Plane 0 must be handled before the others, because the interleave start offsets are only set
     * while copying plane 0.
     */
    private static byte[] getFrameBytes(Rect crop, boolean needNv, int format,
                                        Image.Plane[] planes) {
        int width = crop.width();
        int height = crop.height();
        int offset = 0;
        int offsetU = 0;
        int offsetV = 0;
        // Output length is width * height * bitsPerPixel / 8. For a 12-bit format such as
        // YUV_420_888 and a 640x480 crop, that is 460800 bytes: 307200 for plane 0 and 153600 for
        // the two subsampled planes together.
        byte[] data = new byte[width * height * ImageFormat.getBitsPerPixel(format) / PIXEL_BIT_COUNT];
        // This scratch row is sized from plane 0's stride. Strided rows of the later planes are
        // read into it, up to their last sample only.
        byte[] rowData = new byte[planes[0].getRowStride()];

        for (int i = 0; i < planes.length; i++) {
            ByteBuffer buffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();
            // chroma planes are subsampled by two in both directions
            int shift = i == 0 ? 0 : 1;
            // The halving shifts away the odd sample, so a crop width of 641 gives 320.
            int w = crop.width() >> shift;
            int h = crop.height() >> shift;
            // Starts at the crop's top-left sample in this plane. For a crop at left 8 and top 4,
            // a later plane with rowStride 640 and pixelStride 2 starts at 640 * 2 + 2 * 4 = 1288.
            buffer.position(rowStride * (crop.top >> shift) + pixelStride * (crop.left >> shift));
            for (int row = 0; row < h; row++) {
                // Integer division: a 12-bit format gives 1 here, so a packed plane is one with
                // pixelStride 1.
                int bytesPerPixel = ImageFormat.getBitsPerPixel(format) / PIXEL_BIT_COUNT;
                int length = 0;
                // For a packed plane the row is copied straight in, and the interleave offsets are
                // reset to follow the bytes written so far.
                if (pixelStride == bytesPerPixel) {
                    length = w * bytesPerPixel;
                    buffer.get(data, offset, length);
                    offset += length;
                    // NV order puts the V sample first in each pair (offsetV even, offsetU odd);
                    // otherwise U comes first. After plane 0 both point just past the plane 0
                    // bytes.
                    if (needNv) {
                        offsetU = offset + 1;
                        offsetV = offset;
                    } else {
                        offsetU = offset;
                        offsetV = offset + 1;
                    }
                } else {
                    // Reads only through the last sample, not a full stride, because the last row
                    // of a plane may end before rowStride bytes. With w 320 and pixelStride 2 that
                    // is 639 bytes.
                    length = (w - 1) * pixelStride + bytesPerPixel;
                    buffer.get(rowData, 0, length);
                    // Plane 1 fills one byte of every output pair and plane 2 the other, each
                    // stepping by 2.
                    if (i == 1) {
                        for (int col = 0; col < w; col++) {
                            // Takes the first byte of each sample, every pixelStride bytes along
                            // the row.
                            data[offsetU] = rowData[col * pixelStride];
                            offsetU += PIXEL_BIT_OFFSET_2;
                        }
                    }
                    if (i == 2) {
                        for (int col = 0; col < w; col++) {
                            data[offsetV] = rowData[col * pixelStride];
                            offsetV += PIXEL_BIT_OFFSET_2;
                        }
                    }
                }
                // There is no skip after the last row. The buffer can end right after it, and
                // setting the position past the limit throws.
                if (row < h - 1) {
                    buffer.position(buffer.position() + rowStride - length);
                }
            }
        }
        return data;
    }

    /**
     * get the crop region matched to the camera id
     *
     * @param key configuration key
     * @return crop region
     */
    private Rect getCropRegion(CameraCharacteristics.Key<int[]> key) {
        // Same [left, top, width, height] layout as doCropRegionChangeRequest, but a bad length
        // gives an empty Rect instead of skipping.
        int[] cropRegions = getIntArrayValueFromCapabilityTag(key);
        if (cropRegions.length != CROP_REGION_LENGTH) {
            MmiLog.error(TAG, "getCropRegion, invalid cropRegions: ",
                    Arrays.toString(cropRegions));
            return new Rect();
        }
        Rect retCropRegion = new Rect(cropRegions[CROP_REGION_WIDTH_INDEX],
                cropRegions[CROP_REGION_HEIGHT_INDEX],
                cropRegions[CROP_REGION_WIDTH_INDEX] +
                        cropRegions[CROP_REGION_WIDTH_OFFSET_INDEX],
                cropRegions[CROP_REGION_HEIGHT_INDEX] +
                        cropRegions[CROP_REGION_HEIGHT_OFFSET_INDEX]);
        MmiLog.debug(TAG, "getCropRegion, crop region: ", (Object) retCropRegion);
        return retCropRegion;
    }
}
