/*
 * Declares the Camera2 keys that the camera factory tests use to talk to the camera through
 * device-specific tags, plus the integer and byte codes those tests exchange. Capability keys are
 * read from CameraCharacteristics, mode and setting keys are written into CaptureRequest builders,
 * and outcome keys are read back from CaptureResult frames. Each key is found by its tag-name
 * string, so lookups depend on that exact spelling and not on the Java field name. The test-mode
 * request keys are gathered in MAP_CAMERA_TEST_MODE_INFO, which the static block at the end fills
 * from the *_INDEX constants, so a caller can pick the enabling key by number. The class holds no
 * instance state, and it relies on static fields initializing top to bottom before that block
 * runs.
 */
package com.hihonor.mmitest.utils;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.util.Size;
import android.util.SparseArray;

/**
 * Camera2 vendor tags and constants used by the camera MMI tests.
 */
public class CameraConstants {
    /**
     * A compile-time String constant, so javac copies its text into every class that uses it;
     * after changing it, those classes must be rebuilt too. The same holds for each int, byte and
     * boolean constant in this class.
     */
    public static final String TAG_UNSUPPORTED = "Unsupported";

    /**
     * Flag value: preview frames are not captured.
     */
    public static final boolean IS_CAPTURE_PREVIEW_FRAME_OFF = false;
    /**
     * Flag value: preview frames are captured.
     */
    public static final boolean IS_CAPTURE_PREVIEW_FRAME_ON = true;

    /**
     * Size for preview capture.
     */
    public static final int MAX_PREVIEW_WIDTH = 1920;

    /**
     * Size for preview capture.
     */
    public static final int MAX_PREVIEW_HEIGHT = 1080;

    /**
     * Size for TOF preview capture.
     */
    public static final int TOF_PREVIEW_WIDTH = 480;

    /**
     * Size for TOF preview capture.
     */
    public static final int TOF_PREVIEW_HEIGHT = 640;

    /**
     * Primary camera opened by default.
     */
    public static final byte HN_MULTI_CAMERA_DEFAULT = 0x01;
    /**
     * Secondary camera opened.
     */
    public static final byte HN_MULTI_CAMERA_SECOND = 0x04;
    /**
     * Tertiary camera opened.
     */
    public static final byte HN_MULTI_CAMERA_THIRD = 0x08;
    /**
     * Quaternary camera opened.
     */
    public static final byte HN_MULTI_CAMERA_FOURTH = 0x10;

    /**
     * Mask for the multi-camera id.
     */
    public static final int HN_MULTI_CAMERA_ID_MASK = 0x0ff;

    /**
     * Unlike the int and String constants, this Size is an object created when the class
     * initializes, so it is not inlined into callers. 320 by 240 is a 4:3 shape, the same ratio as
     * the SCREEN_WIDTH by SCREEN_HEIGHT pair (1440 by 1080). MAX_PREVIEW_* is 16:9 (1920 by 1080),
     * and TOF_PREVIEW_* is taller than wide (480 by 640).
     */
    public static final Size DEFAULT_SIZE = new Size(320, 240);

    /**
     * Available primary cameras of a dual-camera setup.
     */
    public static final CameraCharacteristics.Key<byte[]> HONOR_AVAILABLE_DUAL_PRIMARY =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.availbaleDualPrimary",
                    byte[].class);
    /**
     * These three bytes are declared beside HONOR_AVAILABLE_DUAL_PRIMARY and should be compared as
     * whole values, not combined by OR: 0x00 | 0x02 gives 0x02, not BOTH's 0x03.
     */
    public static final byte HONOR_DUAL_PRIMARY_FIRST = 0x00;
    public static final byte HONOR_DUAL_PRIMARY_BOTH = 0x03;
    public static final byte HONOR_DUAL_PRIMARY_SECOND = 0x02;

    /**
     * Pass this to CameraCharacteristics.get(), which returns null when the device does not
     * publish the tag, so check for null before using the value. A Key<Byte> built from byte.class
     * compiles because byte.class has the type Class<Byte>.
     */
    public static final CameraCharacteristics.Key<Byte> HN_CAMERA_SECOND_AVAILABLE_MODES =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.AFSecondAvailableModes",
                    byte.class);
    /**
     * Unlike the second-camera key just above, which holds a single Byte, this tag is decoded as
     * an int array, because the class given to the constructor sets how the value is read.
     */
    public static final CameraCharacteristics.Key<int[]> HN_CAMERA_THIRD_AVAILABLE_MODES =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.AFThirdAvailableModes",
                    int[].class);
    /**
     * The tag string, not the field name, decides what is read: this key reads the
     * mmiHdcDelaySupported tag as a single Integer. Unboxing a null result from get() straight
     * into an int would throw NullPointerException.
     */
    public static final CameraCharacteristics.Key<Integer> HN_CAMERA_HDC_TAKE_PICTURE_DELAY_TIME =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.mmiHdcDelaySupported",
                    int.class);

    /**
     * Read from characteristics as an Integer; HN_CAMERA_AF_MMI_CONTROL_ENABLE, declared further
     * down, is the request-side key with the same hw-af-mmi-control stem and is also
     * Integer-typed.
     */
    public static final CameraCharacteristics.Key<Integer> HN_CAMERA_AF_MMI_CONTROL_SUPPORTED =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.hw-af-mmi-control-supported",
                    int.class);

    /**
     * Read from characteristics as one Byte. The manualFocusMode (Byte) and manualFocusValue
     * (Integer) keys further down are request keys, so they are set on a builder instead of read
     * from the device.
     */
    public static final CameraCharacteristics.Key<Byte> HN_CAMERA_MANUAL_FOCUS_SUPPORTED =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.manualFocusSupported",
                    byte.class);

    /**
     * A CaptureRequest key: its Byte value is written with CaptureRequest.Builder.set() and
     * travels to the camera with that request. Nothing is read back through it.
     */
    public static final CaptureRequest.Key<Byte> HONOR_SUB_CAMERA_PREVIEW_MODE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.mmiSubPreviewMode",
                    byte.class);

    /**
     * The start and end values are two separate Integer tags read one at a time; nothing here ties
     * them into a range, so each get() result has to be null-checked on its own.
     */
    public static final CameraCharacteristics.Key<Integer> HN_CAMERA_VCM_START_VALUE =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.manualVcmStartValue",
                    int.class);

    public static final CameraCharacteristics.Key<Integer> HN_CAMERA_VCM_END_VALUE =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.manualVcmEndValue",
                    int.class);

    /**
     * Byte-valued request key. The HN_MULTI_CAMERA_* flags 0x01, 0x02, 0x04, 0x08 and 0x10 each
     * set a different single bit, so ORing them keeps every choice; for example DEFAULT | SECOND
     * gives 0x05. In Java, byte | byte yields an int, so the result needs a cast back to byte
     * before it can be passed to set() with a Key<Byte>.
     */
    public static final CaptureRequest.Key<Byte> HN_MULTI_CAMERA_MANUAL_MASK =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.multiCameraManualMask",
                    byte.class);

    /**
     * HN_MULTI_CAMERA_ID_MASK is the int 0xff. ANDing a byte with it undoes sign extension: (byte)
     * 0x80 widens to -128, and -128 & 0xff gives 128.
     */
    public static final CaptureRequest.Key<Byte> HN_MULTI_CAMERA_MASK =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.multiCameraMask",
                    byte.class);

    /**
     * Byte-typed so these constants can be passed straight to Builder.set() with a Key<Byte>. A
     * bare int literal such as 1 would box to Integer, not Byte, and the call would not compile.
     */
    public static final byte HONOR_STATE_OFF = 0x00;
    public static final byte HONOR_STATE_ON = 0x01;

    /**
     * Array tags can arrive empty or shorter than a reader expects, so code that reads an element
     * should check the length before indexing. CAMERA_TAG_VALUE_MIN_LENGTH (1) is the smallest
     * length named in this class.
     */
    public static final CameraCharacteristics.Key<byte[]> HN_IR_CAMERA_TEST_FEATURE_SUPPORTED =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.mmi2IRTestFeaturesSupported",
                    byte[].class);

    /**
     * Private, so other classes reach it only through MAP_CAMERA_TEST_MODE_INFO at
     * HN_CAMERA_PIVOTAL_MODE_INDEX (0x04), an entry added in the static block at the end.
     */
    private static final CaptureRequest.Key<Byte> HN_CAMERA_PIVOTAL_MODE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.hw-mmi-4in1-mode",
                    byte.class);

    public static final CaptureRequest.Key<Byte> HONOR_DUAL_SENSOR_MODE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.dualSensorMode",
                    byte.class);

    public static final CaptureRequest.Key<Byte> HONOR_CAMERA_DF_MODE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.dfFactoryMode",
                    byte.class);

    public static final CaptureRequest.Key<Byte> HONOR_WIRED_SYNC_TEST_MODE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.mmiWiredSyncTestMode",
                    byte.class);

    /**
     * Integer-typed, unlike most mode keys here, which are Byte. The int constant
     * MODE_IR_FLASH_DEFAULT (-1) fits an Integer key without a cast.
     */
    public static final CaptureRequest.Key<Integer> HN_IR_CAMERA_FLASH_MODE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.irFlashMode",
                    int.class);

    /**
     * HONOR_CAMERA_FLAG, HN_MMI_MODE_FLAG and HN_MMI_CAMERA_APILEVEL_FLAG are three separate Byte
     * request keys with different tag names, so setting one of them leaves the other two unset.
     */
    public static final CaptureRequest.Key<Byte> HONOR_CAMERA_FLAG =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.hwCamera2Flag",
                    byte.class);

    public static final CaptureRequest.Key<Byte> HN_MMI_MODE_FLAG =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.mmiModeFlag",
                    byte.class);

    /**
     * The field name resembles HN_CAMERA_MMI_FEATURE_SUPPORTED further down, but the tags differ
     * (mmiTestFeature2Supported against mmiTestFeatureSupported), so the two are read
     * independently and can hold different data.
     */
    public static final CameraCharacteristics.Key<byte[]> HN_CAMERA_FEATURES_SUPPORTED =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.mmiTestFeature2Supported",
                    byte[].class);

    /**
     * Result keys are read from a CaptureResult, for example the TotalCaptureResult given to
     * onCaptureCompleted. get() returns null when that frame does not carry the tag, so a frame
     * without it gives null, not an empty array.
     */
    public static final CaptureResult.Key<int[]> HONOR_MMI_CAMERA_TEST_RESULT =
            new CaptureResult.Key<>(
                    "com.hihonor.capture.metadata.mmiTestFeatureResult",
                    int[].class);

    public static final CaptureResult.Key<Integer> HONOR_MMI_OTP_CHECK =
            new CaptureResult.Key<>(
                    "com.hihonor.capture.metadata.hw-otp-check",
                    int.class);

    public static final CaptureResult.Key<int[]> HN_AF_MMI_CONTRAST_RESULT =
            new CaptureResult.Key<>(
                    "com.hihonor.capture.metadata.hw-af-mmi-contrast-result-value",
                    int[].class);
    /**
     * Uses the same tag name, ReadITOCapFacFlag, as the request key
     * HN_IR_CAMERA_SET_ITO_CAP_FAC_FLAG. One field writes the byte into a request and this one
     * reads it back from a result.
     */
    public static final CaptureResult.Key<Byte> HN_IR_CAMERA_READ_ITO_CAP_FAC_FLAG =
            new CaptureResult.Key<>(
                    "com.hihonor.capture.metadata.ReadITOCapFacFlag",
                    byte.class);

    /**
     * This face-detector state and ANDROID_HN_MMI_ENV_STATE below are different result tags, each
     * a single Byte, so each has to be read and null-checked on its own.
     */
    public static final CaptureResult.Key<Byte> ANDROID_HN_FACE_DETECTOR_ENV_STATE =
            new CaptureResult.Key<>(
                    "com.hihonor.capture.metadata.hw_face_detector_env_state",
                    byte.class);

    /**
     * Result side of the wired-sync test. HONOR_WIRED_SYNC_TEST_MODE is the request key and
     * HN_WIRED_SYNC_CHECK_FLAG the characteristic key, and each of the three has its own tag name.
     */
    public static final CaptureResult.Key<Byte> HN_WIRED_SYNC_TEST_RESULT_FLAG =
            new CaptureResult.Key<>(
                    "com.hihonor.capture.metadata.mmiWiredSyncTestResult",
                    byte.class);

    public static final CaptureResult.Key<Byte> ANDROID_HN_MMI_ENV_STATE =
            new CaptureResult.Key<>(
                    "com.hihonor.capture.metadata.hw_mmi_env_state",
                    byte.class);

    /**
     * Camera ids supported by HDC.
     */
    public static final CameraCharacteristics.Key<byte[]> HN_MMI_HDC_CAMERA_ID =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.hwHdcCameraId",
                    byte[].class);

    /**
     * First camera opened.
     */
    public static final byte HN_MULTI_CAMERA_FIRST = 0x02;
    /**
     * AF macro configuration.
     */
    public static final CameraCharacteristics.Key<byte[]> HN_AF_MMI_MACRO_CONF =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.hw-af-mmi-macro-configs",
                    byte[].class);

    /**
     * Preview configuration is a raw byte array; the class gives no layout for it, so readers
     * index it with their own offsets after checking its length.
     */
    public static final CameraCharacteristics.Key<byte[]> HN_MMI_CAMERA_PREVIEW_CONF =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.mmiPreviewConfig",
                    byte[].class);

    public static final CameraCharacteristics.Key<byte[]> HN_MMI_HDC_CAMERA_AFMODE =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.hwHdcAfMode",
                    byte[].class);

    /**
     * Screen size.
     */
    public static final int SCREEN_WIDTH = 1440;

    /**
     * Screen size.
     */
    public static final int SCREEN_HEIGHT = 1080;

    /**
     * HDC zoom coordinates.
     */
    public static final CameraCharacteristics.Key<int[]> HN_HDC_ZOOM_REGION = new CameraCharacteristics.Key<>(
            "com.hihonor.device.capabilities.hwHdcZoomRegion", int[].class);

    /**
     * Zoom regions are separate int-array characteristics for each camera slot: main, sub, second,
     * second sub, third, fourth and fourth sub. Reading one slot never fills another.
     */
    public static final CameraCharacteristics.Key<int[]> HN_SUB_HDC_ZOOM_REGION = new CameraCharacteristics.Key<>(
            "com.hihonor.device.capabilities.hwSubHdcZoomRegion", int[].class);
    /**
     * Request key typed int[]: the array object is passed to set() and sent with the request, so
     * its contents should be in place before the request is built.
     */
    public static final CaptureRequest.Key<int[]> HN_SUB_TARGET_PICTURE_SIZE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.hw-sub-sensor-cap-resolution",
                    int[].class);

    public static final CameraCharacteristics.Key<int[]> HN_SECOND_HDC_ZOOM_REGION =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.hwSecondHdcZoomRegion",
                    int[].class);
    public static final CameraCharacteristics.Key<int[]> HN_SECOND_SUB_HDC_ZOOM_REGION =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.hwSecondSubHdcZoomRegion",
                    int[].class);
    public static final CameraCharacteristics.Key<int[]> HN_THIRD_HDC_ZOOM_REGION =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.hwThirdHdcZoomRegion",
                    int[].class);
    public static final CameraCharacteristics.Key<int[]> HN_FOURTH_HDC_ZOOM_REGION =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.hwFourthHdcZoomRegion",
                    int[].class);
    public static final CameraCharacteristics.Key<int[]> HN_FOURTH_SUB_HDC_ZOOM_REGION =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.hwFourthSubHdcZoomRegion",
                    int[].class);
    /**
     * Typed android.graphics.Rect, like the standard CaptureRequest.SCALER_CROP_REGION, so a Rect
     * object is passed to set() instead of four separate ints.
     */
    public static final CaptureRequest.Key<Rect> HN_SUB_SCALER_CROP_REGION =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.subScalerCropRegion",
                    Rect.class);

    /**
     * JPEG size lists for the HDC path, one int-array tag for each slot (main, second, third and
     * fourth), each read and null-checked separately.
     */
    public static final CameraCharacteristics.Key<int[]> HN_CAMERA_HDC_JPEG_SIZE =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.hwHdcAvailableJpegSize",
                    int[].class);
    public static final CameraCharacteristics.Key<int[]> HN_CAMERA_SECOND_HDC_JPEG_SIZE =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.hwSecondHdcAvailableJpegSize",
                    int[].class);
    public static final CameraCharacteristics.Key<int[]> HN_CAMERA_THIRD_HDC_JPEG_SIZE =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.hwThirdHdcAvailableJpegSize",
                    int[].class);
    public static final CameraCharacteristics.Key<int[]> HN_CAMERA_FOURTH_HDC_JPEG_SIZE =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.hwFourthHdcAvailableJpegSize",
                    int[].class);
    /**
     * The common-features tags form a group. The supported flags, id names, focus config, capture
     * count and running mode are byte arrays read from characteristics, while the mode key
     * HN_CAMERA_COMMON_FEATURES_TEST_MODE is set on requests.
     */
    public static final CameraCharacteristics.Key<byte[]> HN_CAMERA_COMMON_FEATURES_SUPPORTED =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.mmiCommonFeaturesSupported",
                    byte[].class);
    public static final CameraCharacteristics.Key<byte[]> HN_CAMERA_COMMON_FEATURES_ID_NAME =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.mmiCommonFeaturesIdName",
                    byte[].class);
    /**
     * Private; other classes reach it through MAP_CAMERA_TEST_MODE_INFO at
     * HN_CAMERA_COMMON_FEATURES_MODE_INDEX (0x0E).
     */
    private static final CaptureRequest.Key<Byte> HN_CAMERA_COMMON_FEATURES_TEST_MODE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.mmiCommonFeaturesMode",
                    byte.class);

    public static final CameraCharacteristics.Key<byte[]> HN_CAMERA_COMMON_FEATURES_FOCUS_CONFIG =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.mmiCommonFeaturesFocusConfig",
                    byte[].class);

    public static final CameraCharacteristics.Key<byte[]> HN_CAMERA_COMMON_FEATURES_PICTURE_TAKEN =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.mmiCommonFeaturesCaptureNum",
                    byte[].class);
    public static final CameraCharacteristics.Key<byte[]> HN_CAMERA_COMMON_FEATURES_RUNNING_MODE =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.mmiCommonFeaturesRunningMode",
                    byte[].class);
    /**
     * Its field name matches the request key HN_SUB_TARGET_PICTURE_SIZE, but this one is a
     * characteristic reading the hwDFCalibSubJpegSize tag, so the two differ in both tag and key
     * class.
     */
    public static final CameraCharacteristics.Key<int[]> HN_CAMERA_SUB_TARGET_PICTURE_SIZE =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.hwDFCalibSubJpegSize",
                    int[].class);

    public static final CameraCharacteristics.Key<int[]> HN_CAMERA_DF_JPEG_SIZE =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.hwDFCalibJpegSize",
                    int[].class);
    public static final CaptureRequest.Key<Byte> HONOR_MMI_HDC_CALIB_MODE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.hw-mmi-hdc_calib",
                    byte.class);
    /**
     * The dual-flash request keys (mode, current index and picture index) are all Integer-typed,
     * so values given to set() must be Integer, not byte.
     */
    public static final CaptureRequest.Key<Integer> HONOR_DUAL_FLASH_MODE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.dualFlashMode",
                    int.class);
    public static final CaptureRequest.Key<Integer> HN_DUAL_FLASH_CURRENT_INDEX =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.dualFlashIndex",
                    int.class);
    public static final CaptureRequest.Key<Integer> HN_DUAL_FLASH_PICTURE_INDEX =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.hw-dual-flash-picture-index",
                    int.class);
    /**
     * Fixed count of 8, declared beside the HONOR_DUAL_FLASH_CAPTURE_COUNT characteristic. As an
     * int constant it is copied into calling classes at compile time.
     */
    public static final int DUAL_FLASH_CAPTURE_DEFAULT_COUNT = 8;
    /**
     * Read as one Integer. get() returns null when the device omits the tag, so assigning the
     * result straight to an int would throw NullPointerException.
     */
    public static final CameraCharacteristics.Key<Integer> HONOR_DUAL_FLASH_CAPTURE_COUNT =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.mmiDualFlashCaptureNumSupported",
                    int.class);
    /**
     * Integer-typed, while the manual-focus mode key below is Byte, so each needs a value of its
     * own type when set.
     */
    public static final CaptureRequest.Key<Integer> HN_CAMERA_AF_MMI_CONTROL_ENABLE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.hw-af-mmi-control-enable",
                    int.class);

    public static final CaptureRequest.Key<Byte> HN_CAMERA_MANUAL_FOCUS_MODE_ENABLE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.manualFocusMode",
                    byte.class);

    public static final CaptureRequest.Key<Integer> HN_CAMERA_MANUAL_FOCUS_VALUE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.manualFocusValue",
                    int.class);
    /**
     * Integer request key. The laser-named characteristics HN_MMI_LASER_CALIBRATE_START_TYPE
     * (Byte) and HN_MMI_LASER_CALIBRATE_CONFIG (byte array) are read from the device separately.
     */
    public static final CaptureRequest.Key<Integer> HN_CAMERA_MMI_LASER_CALIBRATE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.hw_laser_calibrate",
                    int.class);

    /**
     * Test-mode indices are the keys of MAP_CAMERA_TEST_MODE_INFO. Counting the three low ones
     * below, they cover 0x01 to 0x12 with no gaps or repeats, and each one maps to a single
     * request key. Index 0 has no entry, so SparseArray.get(0) returns null.
     */
    public static final int HN_CAMERA_PIVOTAL_MODE_INDEX = 0x04;
    public static final int HN_CAMERA_FEATURES_TEST_MODE_INDEX = 0x05;
    public static final int HN_CAMERA_MMI_AFC_MODE_INDEX = 0x06;
    public static final int HN_CAMERA_MMI_OIS_VCM_CALIB_MODE_INDEX = 0x07;
    public static final int HN_CAMERA_MMI_PDAF_CALIB_MODE_INDEX = 0x08;
    public static final int HN_CAMERA_MMI_PDAF_MODE_INDEX = 0x09;
    public static final int HN_CAMERA_MMI_FLICKER_MODE_INDEX = 0x0A;
    public static final int HN_CAMERA_MMI_TOFDC_MODE_INDEX = 0x0B;
    public static final int HN_CAMERA_MMI_TOFDV_MODE_INDEX = 0x0C;
    public static final int HN_CAMERA_MMI_BLC_MODE_INDEX = 0x0D;
    public static final int HN_CAMERA_COMMON_FEATURES_MODE_INDEX = 0x0E;
    public static final int HN_CAMERA_MMI_STOFDC_MODE_INDEX = 0x0F;
    public static final int HN_CAMERA_MMI_STOFDV_MODE_INDEX = 0x10;
    public static final int HN_CAMERA_MMI_STOFDC_TRIG_INDEX = 0x11;
    /**
     * Indices 0x01 to 0x03 are declared after 0x04 to 0x12 but fill the low end of the same range,
     * so a new index must avoid all eighteen values.
     */
    public static final int HN_MMI_GRAY_VALUE_CHECK_MODE_INDEX = 0x01;
    public static final int HN_CAMERA_INFRARED_LIGHT_TEST_MODE_INDEX = 0x12;
    public static final int HN_CEC_CALIBRATE_MODE_INDEX = 0x02;
    public static final int HN_SWING_IR_LED_MODE_INDEX = 0x03;

    /**
     * Has the same value, 0x01, as HONOR_STATE_ON, but the two are separate constants, so editing
     * one leaves the other unchanged.
     */
    public static final byte MODE_SUPPORTED = 0x01;
    /**
     * -1 lies outside the framework's LENS_FACING values (FRONT 0, BACK 1, EXTERNAL 2), so it
     * cannot be mistaken for a real facing.
     */
    public static final int UNSUPPORTED_LENSFACING = -0x01;

    /**
     * Two BLC result tags, this one and the Tele-named one below, each a byte array read from a
     * result. A frame may carry either, so each is null-checked on its own.
     */
    public static final CaptureResult.Key<byte[]> HN_CAMERA_BLC_CALIBRATE_RESULT_FLAG =
            new CaptureResult.Key<>(
                    "com.hihonor.capture.metadata.mmiBLCCalibResult",
                    byte[].class);
    public static final CaptureResult.Key<byte[]> HN_CAMERA_BLC_CALIBRATE_RESULT_EXTEND_FLAG =
            new CaptureResult.Key<>(
                    "com.hihonor.capture.metadata.mmiBLCCalibTeleResult",
                    byte[].class);

    /**
     * Sub, third and fourth sensor JPEG sizes are three separate int-array characteristics; this
     * is the sub one, and HN_CAMERA_THIRD/FOURTH_PICTURE_SIZES follow further down.
     */
    public static final CameraCharacteristics.Key<int[]> HN_CAMERA_SUB_PICTURE_SIZES =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.hwSubSensorJpegSize",
                    int[].class);

    /**
     * This and HN_FACTORY_MULTI_CAMERA_SUPPORTED are different tags, so the device may publish
     * either, both or neither of them.
     */
    public static final CameraCharacteristics.Key<byte[]> HN_MULTI_CAMERA_SUPPORTED =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.hwMultiCameraSupported",
                    byte[].class);

    public static final CameraCharacteristics.Key<byte[]> HN_FACTORY_MULTI_CAMERA_SUPPORTED =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.factoryMultiCameraSupported",
                    byte[].class);

    /**
     * Public and also stored in MAP_CAMERA_TEST_MODE_INFO at index 0x08, so setting it directly or
     * through the map uses the same key object.
     */
    public static final CaptureRequest.Key<Byte> HN_CAMERA_MMI_PDAF_CALIB_MODE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.mmiPdOffsetCalibMode",
                    byte.class);

    /**
     * Public and also mapped at HN_CAMERA_MMI_AFC_MODE_INDEX (0x06), so both routes lead to this
     * one key.
     */
    public static final CaptureRequest.Key<Byte> HN_CAMERA_MMI_AFC_MODE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.mmiAfcMode",
                    byte.class);

    /**
     * Public and also mapped at HN_CAMERA_MMI_OIS_VCM_CALIB_MODE_INDEX (0x07).
     */
    public static final CaptureRequest.Key<Byte> HN_CAMERA_MMI_OIS_VCM_CALIB_MODE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.mmiOisVcmCalibMode",
                    byte.class);

    /**
     * Public and also mapped at HN_CAMERA_MMI_PDAF_MODE_INDEX (0x09); its tag differs from the
     * PDAF calibration key at index 0x08.
     */
    public static final CaptureRequest.Key<Byte> HN_CAMERA_MMI_PDAF_MODE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.hw-mmi-camera-pdaf-verification-mode",
                    byte.class);


    public static final CameraCharacteristics.Key<byte[]> HN_CAMERA_MMI_FEATURE_SUPPORTED =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.mmiTestFeatureSupported",
                    byte[].class);

    /**
     * Private; it is set only through the map at HN_CAMERA_FEATURES_TEST_MODE_INDEX (0x05).
     */
    private static final CaptureRequest.Key<Byte> HN_CAMERA_FEATURES_TEST_MODE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.mmiTestFeature2Mode",
                    byte.class);

    /**
     * Running-mode byte arrays for the Hddc-named and pivotal-named feature groups are separate
     * tags, so reading one never supplies the other.
     */
    public static final CameraCharacteristics.Key<byte[]> HN_CAMERA_MMI_FEATURES2_RUNNING_MODE =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.mmiHddcFeaturesRunningMode",
                    byte[].class);
    public static final CameraCharacteristics.Key<byte[]> HN_CAMERA_PIVOTAL_FEATURES_RUNNING_MODE =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.mmiPivotalFeaturesRunningMode",
                    byte[].class);

    /**
     * Camera-id lists for the first and second feature groups are separate byte-array tags, each
     * read and length-checked on its own.
     */
    public static final CameraCharacteristics.Key<byte[]> HN_CAMERA_MMI_FEATURE_CAMERA_ID =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.mmiTestFeatureCameraId",
                    byte[].class);

    public static final CameraCharacteristics.Key<byte[]> HN_CAMERA_MMI_FEATURE2_CAMERA_ID =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.mmiTestFeature2CameraId",
                    byte[].class);
    /**
     * The focus and capture-count arrays come in two sets: Feature2 (focus, hwHddcTestCaptureNum)
     * and pivotal (mmiTestFeatures*), each with its own tags.
     */
    public static final CameraCharacteristics.Key<byte[]> HN_CAMERA_MMI_FEATURE2_FOCUS_SUPPORTED =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.mmiTestFeature2FocusSupported",
                    byte[].class);

    public static final CameraCharacteristics.Key<byte[]> HN_CAMERA_MMI_FEATURE2_PICTURE_TAKEN =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.hwHddcTestCaptureNum",
                    byte[].class);

    public static final CameraCharacteristics.Key<byte[]> HN_CAMERA_MMI_PIVOTAL_FEATURES_FOCUS_SUPPORTED =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.mmiTestFeaturesFocusSupported",
                    byte[].class);
    public static final CameraCharacteristics.Key<byte[]> HN_CAMERA_MMI_PIVOTAL_FEATURES_PICTURE_TAKEN =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.mmiTestFeaturesCaptureNum",
                    byte[].class);

    public static final CameraCharacteristics.Key<int[]> HN_CAMERA_THIRD_PICTURE_SIZES =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.hwThirdSensorJpegSize",
                    int[].class);
    public static final CameraCharacteristics.Key<int[]> HN_CAMERA_FOURTH_PICTURE_SIZES =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.hwFourthSensorJpegSize",
                    int[].class);

    /**
     * Single Integer; unbox it only after a null check, because devices without the tag return
     * null from get().
     */
    public static final CameraCharacteristics.Key<Integer> ANDROID_HN_MMI_IRC_DELAY_SUPPORTED =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.mmiIrcDelaySupported",
                    int.class);
    public static final CaptureRequest.Key<Byte> HN_MMI_CAMERA_APILEVEL_FLAG =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.mmiCameraFlag",
                    byte.class);
    public static final CameraCharacteristics.Key<byte[]> HN_CAMERA_MMI_PD_CALIBRATE_CAMERA_ID =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.hwPdCalibCameraId",
                    byte[].class);

    /**
     * Single-byte result of the CEC calibration. The request key that starts that mode,
     * HN_CEC_CALIBRATE_MODE just below, is private and is set through the map at index 0x02.
     */
    public static final CaptureResult.Key<Byte> HN_TOF_CEC_RESULT_FLAG = new CaptureResult.Key<>(
            "com.hihonor.capture.metadata.hw-mmi-tof_cec_calib_result",
            byte.class);
    private static final CaptureRequest.Key<Byte> HN_CEC_CALIBRATE_MODE = new CaptureRequest.Key<>(
            "com.hihonor.capture.metadata.hw-mmi-tof_cec_calib",
            byte.class);

    /**
     * The tag string, not the field name, decides what is read: this key reads
     * dfFactoryDeviceCaptureTimeDelay as a byte array.
     */
    public static final CameraCharacteristics.Key<byte[]> HN_CAMERA_STRUCTURE_LIGHT_ID =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.dfFactoryDeviceCaptureTimeDelay",
                    byte[].class);
    /**
     * Integer request key, so the index passed to set() has to be an Integer.
     */
    public static final CaptureRequest.Key<Integer> HN_CAPTURE_INDEX =
            new CaptureRequest.Key<>("com.hihonor.capture.metadata.dfFactoryCaptureIndex", int.class);
    public static final CaptureRequest.Key<Byte> ANDROID_HN_IR_CAMERA_MODE = new CaptureRequest.Key<>(
            "com.hihonor.capture.metadata.hw-mmi-ir-camera",
            byte.class);
    /**
     * HDC capture count as a byte array; one byte holds -128 to 127, so widen with & 0xff if
     * values above 127 are possible.
     */
    public static final CameraCharacteristics.Key<byte[]> ANDROID_HN_HDC_CAPTURE_NUM =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.hwHdcCaptureNum",
                    byte[].class);

    public static final CameraCharacteristics.Key<byte[]> HN_WIRED_SYNC_CHECK_FLAG =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.hwDFWiredSyncSupported",
                    byte[].class);

    /**
     * For the infrared light test, the camera id list and the delay time are byte arrays read from
     * characteristics, while the mode key HN_MMI_INFRARED_LIGHT_TEST_MODE is private and mapped at
     * index 0x12.
     */
    public static final CameraCharacteristics.Key<byte[]> ANDROID_INFRARED_LIGHT_TEST_CAMERA_ID =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.IrDetectionCameraId",
                    byte[].class);
    public static final CameraCharacteristics.Key<byte[]> ANDROID_INFRARED_LIGHT_TEST_DELAY_TIME =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.IrDetectionDelayTime",
                    byte[].class);
    /**
     * The gray-value test parameters arrive as a byte array, while its capture delay,
     * ANDROID_GRAY_VALUE_TEST_CAPTURE_DELAY, is a single Integer. The gray-value mode key is
     * private and mapped at index 0x01.
     */
    public static final CameraCharacteristics.Key<byte[]> ANDROID_GRAY_VALUE_TEST_PARA =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.grayValueTestPara",
                    byte[].class);
    public static final CameraCharacteristics.Key<byte[]> ANDROID_CTT_TEST_PARA =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.cttTestPara",
                    byte[].class);

    public static final CameraCharacteristics.Key<Integer> ANDROID_GRAY_VALUE_TEST_CAPTURE_DELAY =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.grayValueCaptureDelay",
                    int.class);

    /**
     * Request-side twin of HN_IR_CAMERA_READ_ITO_CAP_FAC_FLAG: it uses the same ReadITOCapFacFlag
     * tag, set here on a request.
     */
    public static final CaptureRequest.Key<Byte> HN_IR_CAMERA_SET_ITO_CAP_FAC_FLAG =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.ReadITOCapFacFlag",
                    byte.class);
    /**
     * Private; it is reached only through MAP_CAMERA_TEST_MODE_INFO at
     * HN_MMI_GRAY_VALUE_CHECK_MODE_INDEX (0x01).
     */
    private static final CaptureRequest.Key<Byte> HN_MMI_GRAY_VALUE_CHECK_MODE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.hw-mmi-gray-value-mode", byte.class);
    /**
     * Private; it is reached only through the map at HN_CAMERA_INFRARED_LIGHT_TEST_MODE_INDEX
     * (0x12).
     */
    private static final CaptureRequest.Key<Byte> HN_MMI_INFRARED_LIGHT_TEST_MODE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.hn-mmi-infrared-light-mode", byte.class);
    /**
     * The face-detector camera ids are read from characteristics, while
     * ANDROID_HN_FACE_DETECTOR_CAMERA_MODE below is a public Byte request key that is not in the
     * map.
     */
    public static final CameraCharacteristics.Key<byte[]> HN_MMI_FACE_DETECTOR_CAMERA_ID =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.hwAccessoriesCameraId",
                    byte[].class);
    public static final CaptureRequest.Key<Byte> ANDROID_HN_FACE_DETECTOR_CAMERA_MODE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.hw-mmi-accessory-camera", byte.class);
    /**
     * Private; it is set only through the map at HN_SWING_IR_LED_MODE_INDEX (0x03), and its
     * outcome comes back through HN_SWING_IR_LED_RESULT_FLAG below.
     */
    private static final CaptureRequest.Key<Byte> HN_SWING_IR_LED_MODE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.hwMmiSwingModeFlag", byte.class);

    public static final CaptureResult.Key<Byte> HN_SWING_IR_LED_RESULT_FLAG = new CaptureResult.Key<>(
            "com.hihonor.capture.metadata.hw-mmi-swing-ir-led-result",
            byte.class);

    public static final int MODE_IR_FLASH_DEFAULT = -1;

    /**
     * TOF CEC, single-TOF and swing IR LED configurations are three separate byte-array tags, each
     * null-checked on its own.
     */
    public static final CameraCharacteristics.Key<byte[]> HN_MMI_TOF_CEC_CONF =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.hwMmiTestTofCecConfig",
                    byte[].class);

    public static final CameraCharacteristics.Key<byte[]> MMI_SINGLE_TOF_FEATURE_CONF =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.mmiTestSingleTofFeatureConfig",
                    byte[].class);

    public static final CameraCharacteristics.Key<byte[]> HN_MMI_SWING_IR_LED_CONF =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.hwMmiTestSwingConfig",
                    byte[].class);
    /**
     * Built with Integer.class, while most Integer keys here use int.class. Both give a
     * Key<Integer>, because int.class also has the type Class<Integer>.
     */
    public static final CameraCharacteristics.Key<Integer> HN_MMI_PHYSICAL_ID_TO_MULTI_CAMERA_MASK_CONFIG =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.specMultiCameraMask",
                    Integer.class);
    public static final CameraCharacteristics.Key<Byte> HN_MMI_LASER_CALIBRATE_START_TYPE =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.mmiLaserCalibrateStartType", byte.class);

    /**
     * Test mode index mapped to the request key that enables the mode.
     */
    public static final SparseArray<CaptureRequest.Key<Byte>> MAP_CAMERA_TEST_MODE_INFO =
            new SparseArray<>(10);
    public static final CameraCharacteristics.Key<byte[]> HN_MMI_LASER_CALIBRATE_CONFIG =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.mmiLaserCalibrateConfig",
                    byte[].class);
    /**
     * The sensor name comes back as raw bytes, not a String, so turning it into text is left to
     * the reader.
     */
    public static final CameraCharacteristics.Key<byte[]> HN_CAMERA_SENSOR_NAME =
            new CameraCharacteristics.Key<>(
                    "com.hihonor.device.capabilities.sensorName",
                    byte[].class);

    /**
     * Minimum length for mode preview of camera feature.
     */
    public static final int CAMERA_TAG_VALUE_MIN_LENGTH = 0x01;

    /**
     * Response value of successful test item.
     */
    public static final int FEATURE_TEST_SUCCESS = 0x0;

    /**
     * Response value of no feedback of camera feature test case.
     */
    public static final int FEATURE_TEST_TIMEOUT = -997;

    /**
     * Command not implemented.
     */
    public static final int NOT_IMPLEMENTED_CMD = -2;

    /**
     * Command unsupported.
     */
    public static final int UNSUPPORTED_CMD = -1;

    /**
     * The PDAF mode.
     */
    public static final int FEATURE_MODE_PDAF_VERIFICATION = 0x1;

    /**
     * The AFC mode.
     */
    public static final int FEATURE_MODE_AFC = 0x00;
    /**
     * The DepthAF mode.
     */
    public static final int FEATURE_MODE_DEPTH_AF = 0x2;
    /**
     * Request to take a picture.
     */
    public static final int FEATURE_REQUEST_TAKE_PICTURE = 0x1;
    /**
     * The HDC calibration mode.
     */
    public static final int FEATURE_MODE_HDC_CALIB = 0x3;
    /**
     * Feature modes run from 0x00 (AFC) to 0x0f (single TOF verify), each value used once, but
     * they reuse numbers from the feature IDs below without meaning the same thing. For example,
     * AFC is mode 0x00 but ID 0x1, and 0x0c is both FEATURE_MODE_TOF_DEPTH_CALIBRATE and
     * FEATURE_ID_IR_PRO_FLASH_BJ.
     */
    public static final int FEATURE_MODE_TOF_DEPTH_CALIBRATE = 0x0c;
    public static final int FEATURE_MODE_TOF_DEPTH_VERIFY = 0x0d;
    public static final int FEATURE_MODE_SINGLE_TOF_DEPTH_CALIBRATE = 0x0e;
    public static final int FEATURE_MODE_SINGLE_TOF_DEPTH_VERIFY = 0x0f;
    /**
     * Feature IDs run from 0x1 to 0x0f with no repeats once the aliases DEPTHAF (0x2), PDAF (0x3),
     * STOFDC (0x0e) and STOFDV (0x0f) are counted.
     */
    public static final int FEATURE_ID_PDAFC = 0x09;
    public static final int FEATURE_ID_IR_PRO_FLASH_SH = 0x0b;
    public static final int FEATURE_ID_IR_PRO_FLASH_BJ = 0x0c;
    public static final int FEATURE_ID_IR_FLASH = 0x0a;
    public static final int FEATURE_ID_IR_LIGHT = 0x0d;
    public static final int FEATURE_ID_AFC = 0x1;
    /**
     * These two IDs copy mode constants: DEPTHAF takes FEATURE_MODE_DEPTH_AF (0x2) and PDAF takes
     * FEATURE_MODE_HDC_CALIB (0x3), so editing those modes also changes these IDs.
     */
    public static final int FEATURE_ID_DEPTHAF = FEATURE_MODE_DEPTH_AF;
    public static final int FEATURE_ID_PDAF = FEATURE_MODE_HDC_CALIB;
    public static final int FEATURE_MODE_OIS_VCM_CALIB = 0x5;
    public static final int FEATURE_MODE_FLICKER_CHECK = 0xb;
    public static final int FEATURE_MODE_GRAY_VALUE_CHECK = 0xa;
    public static final int FEATURE_ID_OIS = 0x4;
    public static final int FEATURE_ID_HDC = 0x5;
    public static final int FEATURE_ID_FLICKER = 0x6;
    public static final int FEATURE_ID_TOFDC = 0x7;
    public static final int FEATURE_ID_TOFDV = 0x8;

    /**
     * The DF calibration mode.
     */
    public static final int FEATURE_MODE_CAMERA_DF_MODE_CALIB = 0x08;

    /**
     * Same pattern: STOFDC and STOFDV copy the single-TOF modes 0x0e and 0x0f, so for these two
     * the ID equals the mode.
     */
    public static final int FEATURE_ID_STOFDC = FEATURE_MODE_SINGLE_TOF_DEPTH_CALIBRATE;
    public static final int FEATURE_ID_STOFDV = FEATURE_MODE_SINGLE_TOF_DEPTH_VERIFY;

    /**
     * The eyetracker mode.
     */
    public static final int FEATURE_MODE_EYE_TRACKER_TEST = 0x07;
    /**
     * The camera face detector mode.
     */
    public static final int FEATURE_MODE_CAMERA_FACE_DETECTOR_TEST = 0x09;
    /**
     * The PDAF offset calibration mode.
     */
    public static final int FEATURE_MODE_PDAF_OFFSET_CALIB = 0x06;
    /**
     * The laser calibration mode.
     */
    public static final int FEATURE_MODE_LASER_CALIB = 0x4;
    /**
     * Response value of successful feature request item.
     */
    public static final int FEATURE_RESULT_SUCCESS = 0x0;
    /**
     * The negative values -997 (FEATURE_TEST_TIMEOUT), -998 (ACTION_TAKE_PICTURE) and -999 (this
     * one) differ from each other, from UNSUPPORTED_CMD (-1), from NOT_IMPLEMENTED_CMD (-2) and
     * from the success value 0, so one int can carry any of them without ambiguity.
     */
    public static final int UNDEFINED_RESULT_VALUE = -999;
    /**
     * The test commands take one value each: ON_FIRST_PREVIEW_FRAME 1, ON_FOCUS 2,
     * ON_PICTURE_TAKEN 3, this one 4 and ON_TRIGGER_INTERACT 5.
     */
    public static final int FEATURE_TEST_CMD_GET_PICTURE_TAKEN_COUNT = 0x4;

    public static final int FEATURE_TEST_CMD_ON_TRIGGER_INTERACT = 0x5;
    /**
     * Three take-picture constants hold three different values: this one (-998),
     * ACTION_REQUEST_TAKE_PICTURE (0x4) and FEATURE_REQUEST_TAKE_PICTURE (0x1). Compare against
     * the constant the sending side actually uses.
     */
    public static final int ACTION_TAKE_PICTURE = -998;
    /**
     * Index 3, like INDEX_FEATURE_RESULT (0) and INDEX_FEATURE_MODE (1), is below
     * VALID_LENGHT_CAMERA_FEATURE_RESULT (4), so an array of at least that length can be read at
     * all three; index 2 has no name here.
     */
    public static final int INDEX_FEATURE_REQUEST = 0x03;

    /**
     * The action requests take one value each, from 0x1 to 0x7: restart preview, start preview,
     * auto focus, take picture, and then the three GET_*_CONFIG requests at 0x5 to 0x7.
     */
    public static final int ACTION_REQUEST_RESTART_PREVIEW = 0x1;
    public static final int ACTION_REQUEST_START_PREVIEW = 0x2;
    public static final int ACTION_REQUEST_DO_AUTO_FOCUS = 0x3;
    public static final int ACTION_REQUEST_TAKE_PICTURE = 0x4;
    public static final int ACTION_REQUEST_GET_FOCUS_DEMAND_CONFIG = 0x5;
    public static final int ACTION_REQUEST_GET_PICTURE_TAKEN_CONFIG = 0x6;
    public static final int ACTION_REQUEST_GET_RUNNING_MODE_CONFIG = 0x7;
    public static final int FEATURE_TEST_CMD_ON_FIRST_PREVIEW_FRAME = 0x1;

    public static final int INDEX_FEATURE_MODE = 0x01;
    /**
     * An array shorter than 4 read at INDEX_FEATURE_REQUEST (3) would throw
     * ArrayIndexOutOfBoundsException, so lengths are compared against this value before indexing.
     */
    public static final int VALID_LENGHT_CAMERA_FEATURE_RESULT = 0x04;
    public static final int FEATURE_TEST_CMD_ON_FOCUS = 0x2;
    public static final int FEATURE_RESULT_CONSTANT_NUMBER = 0x0a;
    public static final int INDEX_FEATURE_RESULT = 0x0;

    public static final int FEATURE_TEST_CMD_ON_PICTURE_TAKEN = 0x03;
    /**
     * Public Byte request key that is not in MAP_CAMERA_TEST_MODE_INFO, so it can be set only by
     * naming it directly.
     */
    public static final CaptureRequest.Key<Byte> HN_CAMERA_MMI_DEPTHAF_MODE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.hw-dual-camera-verification-mode",
                    byte.class);

    /**
     * The private mode keys from here down to the static block exist to fill the map. They sit
     * above the block because static initializers run in textual order; a key declared below the
     * block would still be null when put() runs.
     */
    private static final CaptureRequest.Key<Byte> HN_CAMERA_MMI_FLICKER_MODE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.hw-mmi-flicker_test",
                    byte.class);

    /**
     * Same tag string as HN_CAMERA_MMI_STOFDC_MODE below, so map indices 0x0B and 0x0F both lead
     * to request entries with that one tag name.
     */
    private static final CaptureRequest.Key<Byte> HN_CAMERA_MMI_TOFDC_MODE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.hw-mmi-tof_offset_calib",
                    byte.class);
    /**
     * Same tag string as HN_CAMERA_MMI_STOFDV_MODE below, so indices 0x0C and 0x10 both lead to
     * the hw-mmi-tof_depth_check entry.
     */
    private static final CaptureRequest.Key<Byte> HN_CAMERA_MMI_TOFDV_MODE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.hw-mmi-tof_depth_check",
                    byte.class);

    private static final CaptureRequest.Key<Byte> HN_CAMERA_MMI_STOFDC_MODE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.hw-mmi-tof_offset_calib",
                    byte.class);

    /**
     * Has its own tag, separate from the offset-calibration mode key, and is mapped at
     * HN_CAMERA_MMI_STOFDC_TRIG_INDEX (0x11).
     */
    private static final CaptureRequest.Key<Byte> HN_CAMERA_MMI_STOFDC_TRIG =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.mmi-tof_offset_calib_trig",
                    byte.class);

    private static final CaptureRequest.Key<Byte> HN_CAMERA_MMI_STOFDV_MODE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.hw-mmi-tof_depth_check",
                    byte.class);

    /**
     * Mapped at index 0x0D; the BLC outcomes come back through the two result keys
     * HN_CAMERA_BLC_CALIBRATE_RESULT_FLAG and HN_CAMERA_BLC_CALIBRATE_RESULT_EXTEND_FLAG.
     */
    private static final CaptureRequest.Key<Byte> HN_CAMERA_MMI_BLC_MODE =
            new CaptureRequest.Key<>(
                    "com.hihonor.capture.metadata.hw-mmi-blc_calib_test",
                    byte.class);

    static {
        // Runs once when the class initializes, after every field above it. Its eighteen put()
        // calls cover indices 0x01 to 0x12, one each. The SparseArray starts with capacity 10 and
        // grows as entries are added. put() with an index that is already present replaces the old
        // entry, so a new line that reuses an index would drop the key stored before it.
        MAP_CAMERA_TEST_MODE_INFO.put(HN_MMI_GRAY_VALUE_CHECK_MODE_INDEX, HN_MMI_GRAY_VALUE_CHECK_MODE);
        MAP_CAMERA_TEST_MODE_INFO.put(HN_CEC_CALIBRATE_MODE_INDEX, HN_CEC_CALIBRATE_MODE);
        MAP_CAMERA_TEST_MODE_INFO.put(HN_SWING_IR_LED_MODE_INDEX, HN_SWING_IR_LED_MODE);
        MAP_CAMERA_TEST_MODE_INFO.put(HN_CAMERA_PIVOTAL_MODE_INDEX, HN_CAMERA_PIVOTAL_MODE);
        MAP_CAMERA_TEST_MODE_INFO.put(HN_CAMERA_FEATURES_TEST_MODE_INDEX, HN_CAMERA_FEATURES_TEST_MODE);
        MAP_CAMERA_TEST_MODE_INFO.put(HN_CAMERA_MMI_AFC_MODE_INDEX, HN_CAMERA_MMI_AFC_MODE);
        MAP_CAMERA_TEST_MODE_INFO.put(HN_CAMERA_MMI_FLICKER_MODE_INDEX, HN_CAMERA_MMI_FLICKER_MODE);
        MAP_CAMERA_TEST_MODE_INFO.put(HN_CAMERA_MMI_OIS_VCM_CALIB_MODE_INDEX, HN_CAMERA_MMI_OIS_VCM_CALIB_MODE);
        MAP_CAMERA_TEST_MODE_INFO.put(HN_CAMERA_MMI_PDAF_CALIB_MODE_INDEX, HN_CAMERA_MMI_PDAF_CALIB_MODE);
        MAP_CAMERA_TEST_MODE_INFO.put(HN_CAMERA_MMI_PDAF_MODE_INDEX, HN_CAMERA_MMI_PDAF_MODE);
        MAP_CAMERA_TEST_MODE_INFO.put(HN_CAMERA_MMI_TOFDC_MODE_INDEX, HN_CAMERA_MMI_TOFDC_MODE);
        MAP_CAMERA_TEST_MODE_INFO.put(HN_CAMERA_MMI_TOFDV_MODE_INDEX, HN_CAMERA_MMI_TOFDV_MODE);
        MAP_CAMERA_TEST_MODE_INFO.put(HN_CAMERA_MMI_BLC_MODE_INDEX, HN_CAMERA_MMI_BLC_MODE);
        // The common-features index 0x0E is put between BLC (0x0D) and the single-TOF entries; put
        // order does not matter, because SparseArray keeps its keys sorted.
        MAP_CAMERA_TEST_MODE_INFO.put(HN_CAMERA_COMMON_FEATURES_MODE_INDEX, HN_CAMERA_COMMON_FEATURES_TEST_MODE);
        MAP_CAMERA_TEST_MODE_INFO.put(HN_CAMERA_MMI_STOFDC_MODE_INDEX, HN_CAMERA_MMI_STOFDC_MODE);
        MAP_CAMERA_TEST_MODE_INFO.put(HN_CAMERA_MMI_STOFDV_MODE_INDEX, HN_CAMERA_MMI_STOFDV_MODE);
        MAP_CAMERA_TEST_MODE_INFO.put(HN_CAMERA_MMI_STOFDC_TRIG_INDEX, HN_CAMERA_MMI_STOFDC_TRIG);
        MAP_CAMERA_TEST_MODE_INFO.put(HN_CAMERA_INFRARED_LIGHT_TEST_MODE_INDEX, HN_MMI_INFRARED_LIGHT_TEST_MODE);
    }

    /**
     * The private, empty constructor stops other classes from creating instances, so everything
     * here is used through static access.
     */
    private CameraConstants() {
    }
}
