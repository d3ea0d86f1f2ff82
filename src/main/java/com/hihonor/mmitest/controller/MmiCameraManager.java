/*
 * Drives one camera2 device: it chooses preview, JPEG and preview-frame sizes from the camera's
 * stream configuration, opens the device, builds a capture session plus preview, focus and picture
 * request builders, and reports outcomes to a CameraStateCallback. setCameraStateCallback and
 * setCameraOutputSizes have to run before openCameraDevice, because the device's onOpened creates
 * the session only when the callback, preview view and preview size are set, and only then builds
 * the requests. The session's onConfigured reports success. startPreview then starts the repeating
 * preview, whose results feed onPreview and the auto-focus check. Most parameter setters only edit
 * builders, so their changes apply on the next send.
 */
package com.hihonor.mmitest.controller;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.hihonor.mmitest.model.AutoFitTextureView;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiCameraUtils;
import com.hihonor.mmitest.utils.MmiCameraUtils.CameraCaptureInfo;
import com.hihonor.mmitest.utils.MmiCameraUtils.CameraStateCallback;
import com.hihonor.mmitest.utils.MmiLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * MMI Camera Manager.
 */
public class MmiCameraManager {
    private static final String TAG = "MmiCameraManager";

    /**
     * Largest allowed gap between two width/height ratios for them to count as the same aspect.
     * For 16:9 (about 1.7778), 1920x1080 matches exactly, while 1920x1088 (about 1.7647) is off by
     * about 0.013 and is rejected.
     */
    private static final double ASPECT_TOLERANCE = 0.001;
    /**
     * isMultiCameraSupportedHelper treats the capability as present when the byte at
     * INDEX_MULTI_CAMERA_COUNT of the tag is at least this count.
     */
    private static final int COUNT_MULTI_CAMERA = 3;
    /**
     * Maps a Display rotation constant to the JPEG orientation in degrees for getJpegOrientation.
     * SparseIntArray.get returns 0 for a rotation that is not in the table.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    private static final int INDEX_MULTI_CAMERA_COUNT = 0;
    /**
     * Step for walking the flat width,height pairs in getMaxCustomPictureSize.
     */
    private static final int OFFSET_2 = 2;
    private static final int PICTURE_ROTATION_0 = 0;
    private static final int PICTURE_ROTATION_90 = 90;
    private static final int PICTURE_ROTATION_180 = 180;
    private static final int PICTURE_ROTATION_270 = 270;
    public static final String PREFIX_CAMERA_ID_INFO = "CAMERA ID: ";
    public static final String PREFIX_CAMERA_ID_MASK_INFO = "CAMERA ID MASK: ";

    static {
        // Rotation 0 maps to 90 and rotation 90 maps to 0, so each 90-degree display turn takes 90
        // off the JPEG orientation, modulo 360. Rotation 180 gives 270 and rotation 270 gives 180.
        ORIENTATIONS.append(Surface.ROTATION_0, PICTURE_ROTATION_90);
        ORIENTATIONS.append(Surface.ROTATION_90, PICTURE_ROTATION_0);
        ORIENTATIONS.append(Surface.ROTATION_180, PICTURE_ROTATION_270);
        ORIENTATIONS.append(Surface.ROTATION_270, PICTURE_ROTATION_180);
    }

    /**
     * CameraManager
     */
    protected CameraManager mCameraManager = null;

    /**
     * CameraCharacteristics
     */
    protected CameraCharacteristics mCharacteristics = null;

    /**
     * CameraDevice
     */
    protected CameraDevice mCameraDevice = null;

    /**
     * CameraStateCallback
     */
    protected CameraStateCallback mCameraStateCallback = null;

    /**
     * AutoFitTextureView
     */
    protected AutoFitTextureView mPreviewTextureView = null;

    /**
     * Surface
     */
    protected Surface mPreviewSurface = null;

    /**
     * Size
     */
    protected Size mOptimalPreviewSize = null;

    /**
     * CaptureRequest.Builder
     */
    protected CaptureRequest.Builder mPictureBuilder = null;

    /**
     * mIsCaptureNeeded
     */
    protected boolean mIsCaptureNeeded = false;

    /**
     * CameraCaptureInfo
     */
    protected CameraCaptureInfo mCameraCaptureInfo = null;

    /**
     * CameraCaptureInfo
     */
    protected CameraCaptureInfo mPreviewCameraCaptureInfo = null;

    /**
     * CameraCaptureInfo
     */
    protected Map<Integer, CameraCaptureInfo> mCameraCaptureInfos = new LinkedHashMap<>();

    /**
     * CameraStateCallback
     */
    protected CameraCaptureSession.StateCallback mCaptureSessionStateCallback =
        new CameraCaptureSession.StateCallback() {
            // Storing the session here is what lets startPreview, the focus calls and takePicture
            // reach it. No request is sent at this point, so the preview starts only when
            // startPreview runs after onOpenSuccess.
            @Override
            public void onConfigured(final CameraCaptureSession cameraCaptureSession) {
                MmiLog.info(TAG, "CameraCaptureSession.StateCallback onConfigured");
                mCameraCaptureSession = cameraCaptureSession;
                notifyOpenSuccess();
            }

            // A failed configuration leaves mCameraCaptureSession unset, because
            // releaseCaptureSession cleared it before creation. The failure reaches the client
            // only through onOpenFailed.
            @Override
            public void onConfigureFailed(final CameraCaptureSession cameraCaptureSession) {
                MmiLog.error(TAG, "CameraCaptureSession.StateCallback onConfigureFailed");
                notifyOpenFailed("Capture session onConfigureFailed");
            }

            @Override
            public void onClosed(CameraCaptureSession cameraCaptureSession) {
                MmiLog.info(TAG, "CameraCaptureSession.StateCallback onClosed");
            }
        };

    /**
     * mOriginalCropRegion
     */
    protected Rect mOriginalCropRegion = null;

    /**
     * mIsCapturePreviewFrame
     */
    protected boolean mIsCapturePreviewFrame = false;

    /**
     * CaptureRequest.Builder
     */
    protected CaptureRequest.Builder mPreviewBuilder = null;

    /**
     * Set only in onConfigured and cleared by releaseCaptureSession. Every request send goes
     * through this field, so a send made before the session is configured is given a null session.
     */
    private CameraCaptureSession mCameraCaptureSession = null;
    /**
     * Preview-template builder for one-shot focus, OIS and crop requests. createRequestBuild gives
     * it the same surfaces as the preview builder.
     */
    private CaptureRequest.Builder mFocusBuilder = null;
    /**
     * OIS mode read from the focus template in createRequestBuild. setOisControlMode writes it
     * back when asked to reset. It stays null if the key is not defined.
     */
    private Integer mOpticalStabilizationMode = null;
    /**
     * AF state from the last capture result that carried one. checkAutoFocusState acts only when a
     * new result's state differs from it.
     */
    private int mLastAfState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
    /**
     * Used as the string id for both getCameraCharacteristics and openCamera. The openCameraDevice
     * overload and updateCameraId change it, but mCharacteristics is loaded only in the
     * constructor.
     */
    private int mCameraId = 0;
    /**
     * True until the first result after startPreview has been passed to onPreview.
     */
    private boolean mIsFirstFrame = true;
    /**
     * Set by startAutoFocus, and cleared by cancelAutoFocus or once a locked AF state has been
     * reported. Each focus start therefore yields at most one onAutoFocus call.
     */
    private boolean mIsFocusNeedToNotify = false;
    /**
     * Kept for the screen orientation and display rotation lookups. It is null when the
     * constructor was given a null context.
     */
    private Context mContext = null;

    /**
     * Passed with the repeating preview, the focus requests and the picture request. Every
     * completed result, still captures included, therefore reaches onPreview and the AF check.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback =
        new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(final CameraCaptureSession session, final CaptureRequest request,
                final TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                notifyPreview(result, mIsFirstFrame);
                checkAutoFocusState(result);
            }

            @Override
            public void onCaptureFailed(final CameraCaptureSession session, final CaptureRequest request,
                final CaptureFailure failure) {
                super.onCaptureFailed(session, request, failure);
                MmiLog.error(TAG, "CameraCaptureSession.CaptureCallback onCaptureFailed");
            }
        };

    /**
     * Constructor
     *
     * @param cameraId Camera Id
     * @param context Context
     */
    public MmiCameraManager(final Context context, final int cameraId) {
        // Without a context nothing is set up. mCameraId stays 0 and the manager, characteristics
        // and context fields stay null, so openCameraDevice returns false and the capability
        // getters fall back to their default values.
        if (context == null) {
            MmiLog.error(TAG, "CameraTestManager init error, context is null");
            return;
        }
        mCameraId = cameraId;
        mContext = context;
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (mCameraManager == null) {
            MmiLog.error(TAG, "CameraTestManager init error, mCameraManager is null");
            return;
        }
        // A failed lookup leaves mCharacteristics null. The size queries then return empty arrays,
        // and the capability getters return their fallback values.
        try {
            mCharacteristics = mCameraManager.getCameraCharacteristics(String.valueOf(mCameraId));
        } catch (CameraAccessException exception) {
            MmiLog.error(TAG, "getCharacteristics failed: camera access error");
        } catch (IllegalArgumentException illegalArgumentException) {
            MmiLog.error(TAG, "getCharacteristics failed: illegal state error");
        }
    }

    /**
     * Is Focus Mode supported by camera
     *
     * @param focusMode Focus Mode
     * @return true, if Focus Mode is supported by camera
     */
    public boolean isFocusModeSupported(final int focusMode) {
        // An empty or missing mode list makes isCameraFocusModeSupported throw. Here that becomes
        // false, so callers see true only for a mode the camera lists.
        boolean isSupported;
        try {
            isSupported = isCameraFocusModeSupported(
                CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, focusMode);
        } catch (IllegalArgumentException illegalArgumentException) {
            MmiLog.error(TAG, "isFocusModeSupported false, illegal argument error");
            return false;
        }
        MmiLog.debug(TAG, "isFocusModeSupported, mode: ", focusMode, ", supported: ", isSupported);
        return isSupported;
    }

    /**
     * Is the Focus Mode supported by camera
     *
     * @param cameraKey the stand key of CameraCharacteristics
     * @param expectedMode the mode expect support
     * @return the camera support the expect mode
     * @throws IllegalArgumentException parameter error exception
     */
    public boolean isCameraFocusModeSupported(
        final CameraCharacteristics.Key<int[]> cameraKey, final int expectedMode)
        throws IllegalArgumentException {
        if (cameraKey == null) {
            MmiLog.error(TAG, "isCameraFocusModeSupported false, cameraKey is null.");
            return false;
        }
        // getIntArrayValueFromCapabilityTag returns an empty array rather than null on every
        // failure. The length check therefore covers an unknown key, missing characteristics and
        // an absent value alike.
        final int[] expectedModes = getIntArrayValueFromCapabilityTag(cameraKey);
        if (expectedModes.length <= 0) {
            MmiLog.error(TAG, "isCameraFocusModeSupported error, focusModes is null.");
            throw new IllegalArgumentException(
                "tag for key has not been configured." + "key: " + cameraKey.getName());
        }
        MmiLog.debug(TAG, "isCameraFocusModeSupported, focusModes: ", Arrays.toString(expectedModes));
        // Linear search over the listed modes. For CONTROL_AF_AVAILABLE_MODES of {0, 1, 3}, asking
        // for 1 returns true and asking for 4 returns false.
        for (final int modeSupported : expectedModes) {
            if (modeSupported == expectedMode) {
                MmiLog.debug(TAG, "isCameraFocusModeSupported true, the focus mode is supported.");
                return true;
            }
        }
        MmiLog.debug(TAG, "isCameraFocusModeSupported false, the focus mode is not supported.");
        return false;
    }

    /**
     * Set CameraStateCallback
     *
     * @param callback CameraStateCallback
     */
    public void setCameraStateCallback(final CameraStateCallback callback) {
        MmiLog.debug(TAG, "setCameraStateCallback");
        this.mCameraStateCallback = callback;
    }

    /**
     * Init Camera Device Infos
     */
    public void initCameraDeviceInfos() {
        MmiLog.debug(TAG, "initCameraDeviceInfos");
    }

    /**
     * Set preview surface size to the best configuration
     *
     * @param surfaceView preview surface
     * @param targetSize preview size
     * @param isCapturePreviewFrame should get preview frame
     * @param isCaptureNeeded should get picture image
     */
    public void setCameraOutputSizes(final AutoFitTextureView surfaceView, final Size targetSize,
        final boolean isCapturePreviewFrame, final boolean isCaptureNeeded) {
        if (surfaceView == null) {
            MmiLog.error(TAG, "The preview surface is null");
            return;
        }
        MmiLog.debug(TAG, "setCameraOutputSizes, surfaceView = "
            + surfaceView + ", targetSize = " + targetSize + ", isCapturePreviewFrame = "
            + isCapturePreviewFrame + ", isCaptureNeeded = " + isCaptureNeeded);
        // The stored flags decide which image readers exist and, later, which surfaces the session
        // and builders get. This method has to run before the device opens, because
        // createCaptureSession checks these values.
        mPreviewTextureView = surfaceView;
        mIsCaptureNeeded = isCaptureNeeded;
        mIsCapturePreviewFrame = isCapturePreviewFrame;
        // The preview size is picked from the view's current pixel size, so the view must already
        // be laid out. A zero-sized view gives a target height of 0, which no camera size meets,
        // so the view size itself comes back.
        mOptimalPreviewSize = getOptimalPreviewSize(mPreviewTextureView.getWidth(),
            mPreviewTextureView.getHeight(), targetSize);
        // Camera sizes are width-first. In landscape the view takes that ratio directly, and in
        // portrait the two values are swapped, so 1920x1080 gives a portrait view an aspect of
        // 1080:1920. A null context reads as orientation 0 and takes the portrait branch.
        if (getScreenOrientation(mContext) == Configuration.ORIENTATION_LANDSCAPE) {
            surfaceView.setAspectRatio(mOptimalPreviewSize.getWidth(), mOptimalPreviewSize.getHeight());
        } else {
            surfaceView.setAspectRatio(mOptimalPreviewSize.getHeight(), mOptimalPreviewSize.getWidth());
        }
        surfaceView.configureTransform(surfaceView.getWidth(), surfaceView.getHeight(),
            mOptimalPreviewSize);
        // Each call recreates the readers, because createCameraCaptureInfo and
        // createPreviewCameraCaptureInfo release any existing one first.
        if (mIsCaptureNeeded) {
            Size pictureSize = getOptimalPictureSize(targetSize);
            createCameraCaptureInfo(pictureSize);
        }
        if (mIsCapturePreviewFrame) {
            Size yuvSize = getOptimalYuvPreviewSize(targetSize);
            createPreviewCameraCaptureInfo(yuvSize);
        }
    }

    /**
     * Get ImageReader Size for capture
     *
     * @param targetSize the size target
     * @return the size suit for image reader
     */
    protected Size getOptimalPictureSize(final Size targetSize) {
        // Both bounds are Integer.MAX_VALUE, so no JPEG size is excluded by its dimensions. A
        // valid targetSize is returned unchanged; otherwise the largest JPEG size with the default
        // ratio is chosen.
        Size size = getTargetMaxSize(ImageFormat.JPEG, targetSize, Integer.MAX_VALUE, Integer.MAX_VALUE);
        MmiLog.debug(TAG, "getOptimalPictureSize, size: ", size);
        return size;
    }

    /**
     * get Surface Optimal Preview Size
     *
     * @return surface Optimal Preview Size
     */
    public Size getPreviewSize() {
        return mOptimalPreviewSize;
    }

    /**
     * open camera device
     *
     * @return true if camera open success; otherwise return false
     */
    public boolean openCameraDevice() {
        // A true result only means openCamera accepted the request. The device arrives later in
        // mDeviceStateCallback.onOpened, on the calling thread's Looper because no Handler is
        // passed.
        boolean isActionSuccess = false;
        if (mCameraManager == null) {
            MmiLog.error(TAG, "openCameraDevice, mCameraManager is null");
            return false;
        }
        try {
            mCameraManager.openCamera(String.valueOf(mCameraId), mDeviceStateCallback, null);
            isActionSuccess = true;
        } catch (CameraAccessException ex) {
            MmiLog.error(TAG, "openCameraDevice fail, camera access error");
        } catch (SecurityException ex) {
            MmiLog.error(TAG, "openCameraDevice fail, not allowed");
        } catch (IllegalArgumentException illegalArgumentException) {
            MmiLog.error(TAG, "openCameraDevice fail, illegal argument error");
        }
        MmiLog.debug(TAG, "openCameraDevice, camera id: ", mCameraId,
            ", action success: ", isActionSuccess);
        return isActionSuccess;
    }

    /**
     * open camera device
     *
     * @param cameraId camera id
     * @return true if camera open success; otherwise return false
     */
    public boolean openCameraDevice(final int cameraId) {
        // Changes only the id. mCharacteristics still describes the camera chosen in the
        // constructor, so size choices and capability reads are not refreshed for the new id.
        mCameraId = cameraId;
        return openCameraDevice();
    }

    /**
     * Start preview
     */
    public void startPreview() {
        MmiLog.debug(TAG, "startPreview");
        MmiCameraUtils.sendRepeatRequest(mCameraCaptureSession, mPreviewBuilder,
            mCaptureCallback, null);
        // Re-arming the flag makes the next completed result reach onPreview with isFirstFrame
        // true.
        mIsFirstFrame = true;
    }

    /**
     * Start auto focus
     */
    public boolean startAutoFocus() {
        MmiLog.debug(TAG, "startAutoFocus");
        // The flag is set before the request so that the next locked AF state is reported once
        // through onAutoFocus.
        mIsFocusNeedToNotify = true;
        // The trigger value stays on mFocusBuilder. Later sends of that builder, such as
        // sendCaptureRequest, therefore carry the same trigger.
        setCameraFocusParameter(CaptureRequest.CONTROL_AF_TRIGGER,
            CameraMetadata.CONTROL_AF_TRIGGER_START);
        // Returns what MmiCameraUtils.sendCaptureRequest reports for this single focus request.
        return MmiCameraUtils.sendCaptureRequest(mCameraCaptureSession, mFocusBuilder, mCaptureCallback,
            null);
    }

    /**
     * Cancel auto focus
     */
    public void cancelAutoFocus() {
        MmiLog.debug(TAG, "cancelAutoFocus");
        // The flag is cleared first, so a lock that arrives after the cancel is not reported.
        mIsFocusNeedToNotify = false;
        // AF mode OFF is written to mFocusBuilder only. The repeating preview builder keeps its
        // own AF mode.
        setAutoFocusMode(CameraMetadata.CONTROL_AF_MODE_OFF);
        MmiCameraUtils.sendCaptureRequest(mCameraCaptureSession, mFocusBuilder, mCaptureCallback,
            null);
    }

    /**
     * Send capture request.
     */
    public void sendCaptureRequest() {
        // The repeating preview is sent again before the single focus-builder request, so preview
        // keeps streaming around the one-shot request.
        sendRepeatingRequest();
        MmiCameraUtils.sendCaptureRequest(mCameraCaptureSession, mFocusBuilder, mCaptureCallback,
            null);
    }

    /**
     * Take picture
     */
    public void takePicture() {
        try {
            if (mPictureBuilder == null || mCameraCaptureSession == null) {
                MmiLog.error(TAG, "takePicture fail, mPictureBuilder or mCameraCaptureSession"
                    + " is null");
            } else {
                // The orientation is read from the current display rotation on every shot, so
                // rotating the device between shots changes the JPEG orientation tag.
                mPictureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation());
                // When capture is needed, mPictureBuilder targets only the JPEG reader surface.
                // Its result still passes through mCaptureCallback and therefore onPreview.
                mCameraCaptureSession.capture(mPictureBuilder.build(), mCaptureCallback, null);
                MmiLog.debug(TAG, "takePicture, send taking picture request");
            }
        } catch (CameraAccessException exception) {
            MmiLog.error(TAG, "takePicture fail, camera access error");
        }
    }

    /**
     * Send Repeating Request
     */
    public void sendRepeatingRequest() {
        MmiCameraUtils.sendRepeatRequest(mCameraCaptureSession, mPreviewBuilder,
            mCaptureCallback, null);
    }

    /**
     * Get Logical Multi Camera Id
     *
     * @param context context
     * @return cameraId
     */
    public static int getLogicalMultiCameraId(final Context context) {
        // Scans cameras in list order and returns the first id whose characteristics list physical
        // camera ids, which makes it a logical multi-camera. 0 is returned when none is found or a
        // lookup fails.
        if (context == null) {
            MmiLog.error(TAG, "getLogicalMultiCameraId fail, context is null");
            return 0;
        }
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            MmiLog.error(TAG, "getLogicalMultiCameraId fail, cameraManager is null");
            return 0;
        }
        try {
            String[] cameraIds = cameraManager.getCameraIdList();
            if (cameraIds == null) {
                MmiLog.error(TAG, "getLogicalMultiCameraId, cameraIds is null and return default cameraId: ",
                    0);
                return 0;
            }
            MmiLog.debug(TAG, "getLogicalMultiCameraId, cameraIds: ", Arrays.toString(cameraIds));
            for (String id : cameraIds) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Set<String> physicalCameraIds = characteristics.getPhysicalCameraIds();
                // A camera with no physical ids is skipped.
                if (physicalCameraIds == null || physicalCameraIds.size() <= 0) {
                    continue;
                }
                int cameraId = Integer.parseInt(id);
                MmiLog.debug(TAG, "getLogicalMultiCameraId, cameraId: ", cameraId, " physicalCameraIds: ",
                    physicalCameraIds.toString());
                return cameraId;
            }
        } catch (CameraAccessException exception) {
            MmiLog.error(TAG, "getLogicalMultiCameraId, camera access error.");
        } catch (IllegalArgumentException illegalArgumentException) {
            MmiLog.error(TAG, "getCharacteristics failed: illegal state error");
        }
        return 0;
    }

    /**
     * Get Logical Multi Camera Id By Facing
     *
     * @param context context
     * @param facing facing type
     * @return cameraId
     */
    public static int getLogicalMultiCameraIdByFacing(final Context context,
        final int facing) {
        // Same scan as getLogicalMultiCameraId, but only among cameras whose LENS_FACING equals
        // facing, for example CameraCharacteristics.LENS_FACING_BACK. 0 is the fallback here too.
        if (context == null) {
            MmiLog.error(TAG, "getLogicalMultiCameraIdByFacing fail, context is null");
            return 0;
        }
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            MmiLog.error(TAG, "getLogicalMultiCameraIdByFacing fail, cameraManager is null");
            return 0;
        }
        try {
            String[] cameraIds = cameraManager.getCameraIdList();
            if (cameraIds == null) {
                MmiLog.error(TAG, "getLogicalMultiCameraIdByFacing, cameraIds is null and return default"
                    + " cameraId: ", 0);
                return 0;
            }
            MmiLog.info(TAG, "getLogicalMultiCameraIdByFacing, cameraIds: ", Arrays.toString(cameraIds));
            for (String id : cameraIds) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                int cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (cameraFacing != facing) {
                    MmiLog.debug(TAG, "getLogicalMultiCameraIdByFacing, current id is ", id,
                        ". Current facing is ");
                    continue;
                }
                Set<String> physicalCameraIds = characteristics.getPhysicalCameraIds();
                if (physicalCameraIds == null || physicalCameraIds.size() <= 0) {
                    continue;
                }
                int cameraId = Integer.parseInt(id);
                MmiLog.info(TAG, "getLogicalMultiCameraIdByFacing, cameraId: ", cameraId,
                    " physicalCameraIds: ", physicalCameraIds.toString());
                return cameraId;
            }
        } catch (CameraAccessException exception) {
            MmiLog.error(TAG, "getLogicalMultiCameraId, camera access error.");
        } catch (NumberFormatException numberFormatException) {
            MmiLog.error(TAG, "getLogicalMultiCameraId, number format error: the camera is id illegal.");
        }
        return 0;
    }

    /**
     * Get Preview Surface
     *
     * @return Preview Surface
     */
    public AutoFitTextureView getPreviewSurface() {
        return mPreviewTextureView;
    }

    /**
     * get Byte Value From Capability Info
     *
     * @param tag CameraCharacteristics Tag
     * @return byte value
     */
    public byte getByteValueFromCapabilityTag(final CameraCharacteristics.Key<Byte> tag) {
        if (tag == null) {
            MmiLog.error(TAG, "getByteValueFromCapabilityTag, the tag is null");
            // (byte) (1 << 7) is 128 narrowed to a byte, which is -128. It is returned for a null
            // tag, an undefined key or a missing value.
            return (byte) (1 << 7);
        }
        Byte value = null;
        // An undefined key surfaces as IllegalArgumentException, and this getter turns it into the
        // null-value path below.
        try {
            value = getValueFromCapabilityTag(tag);
        } catch (IllegalArgumentException exception) {
            MmiLog.error(TAG, "getByteValueFromCapabilityTag fail, the tag is not defined");
        }

        if (value == null) {
            MmiLog.error(TAG, "getByteValueFromCapabilityTag, null value tag: ", tag.getName());
            return (byte) (1 << 7);
        }
        MmiLog.debug(TAG, "getByteValueFromCapabilityTag, ", tag.getName(), ":", value);
        return value;
    }

    /**
     * get Byte Array Value From Capability info
     *
     * @param tag CameraCharacteristics Tag
     * @return Byte Array value
     */
    public byte[] getByteArrayValueFromCapabilityTag(
        final CameraCharacteristics.Key<byte[]> tag) {
        if (tag == null) {
            MmiLog.error(TAG, "getByteArrayValueFromCapabilityTag, the tag is null.");
            return new byte[0];
        }
        // Every failure path returns a zero-length array, so callers test the length instead of
        // checking for null.
        byte[] value = new byte[0];
        try {
            value = getValueFromCapabilityTag(tag);
        } catch (IllegalArgumentException exception) {
            MmiLog.error(TAG, "getByteArrayValueFromCapabilityTag fail, the tag not defined");
        }
        if (value == null) {
            MmiLog.error(TAG, "getByteArrayValueFromCapabilityTag, null value tag: ", tag.getName());
            return new byte[0];
        }
        MmiLog.debug(TAG, "getByteArrayValueFromCapabilityTag, ", tag.getName(), ":",
            Arrays.toString(value));
        return value;
    }

    /**
     * get Int Value From Capability info
     *
     * @param tag CameraCharacteristics Tag
     * @return Int value
     */
    public int getIntValueFromCapabilityTag(final CameraCharacteristics.Key<Integer> tag) {
        if (tag == null) {
            MmiLog.error(TAG, "getIntValueFromCapabilityTag, the tag is null.");
            // CameraConstants.UNDEFINED_RESULT_VALUE marks a null tag, an undefined key or an
            // absent value. checkAutoFocusState relies on the same constant from the result-side
            // integer getter.
            return CameraConstants.UNDEFINED_RESULT_VALUE;
        }
        Integer value = null;
        try {
            value = getValueFromCapabilityTag(tag);
        } catch (IllegalArgumentException exception) {
            MmiLog.error(TAG, "getIntValueFromCapabilityTag fail, the tag is not defined");
        }
        if (value == null) {
            MmiLog.error(TAG, "getIntValueFromCapabilityTag, null value tag: ", tag.getName());
            return CameraConstants.UNDEFINED_RESULT_VALUE;
        }
        MmiLog.debug(TAG, "getIntValueFromCapabilityTag, ", tag.getName(), ":", value);
        return value;
    }

    /**
     * get Int Array Value From Capability
     *
     * @param tag CameraCharacteristics Tag
     * @return Int Array Value
     */
    public int[] getIntArrayValueFromCapabilityTag(final CameraCharacteristics.Key<int[]> tag) {
        if (tag == null) {
            MmiLog.error(TAG, "getIntArrayValueFromCapabilityTag, the tag is null.");
            return new int[0];
        }
        int[] value = new int[0];
        try {
            value = getValueFromCapabilityTag(tag);
        } catch (IllegalArgumentException exception) {
            MmiLog.error(TAG, "getIntArrayValueFromCapabilityTag fail, the tag is not defined");
        }
        if (value == null) {
            MmiLog.error(TAG, "getIntArrayValueFromCapabilityTag, null value tag: ", tag.getName());
            return new int[0];
        }
        MmiLog.debug(TAG, "getIntArrayValueFromCapabilityTag, ", tag.getName(), ":",
            Arrays.toString(value));
        return value;
    }

    /**
     * get String Value From Capability
     *
     * @param tag CameraCharacteristics Tag
     * @return String Value
     */
    public String getStringValueFromCapabilityTag(final CameraCharacteristics.Key<byte[]> tag) {
        if (tag == null) {
            MmiLog.error(TAG, "getStringValueFromCapabilityTag, the tag is null.");
            return "";
        }
        byte[] value = null;
        try {
            value = getValueFromCapabilityTag(tag);
        } catch (IllegalArgumentException exception) {
            MmiLog.error(TAG, "getStringValueFromCapabilityTag fail, the tag is not defined");
            // An undefined key yields the text Unsupported instead of an empty string. The
            // two-dimension config parsers test for both values, so each returns an empty list.
            value = "Unsupported".getBytes(StandardCharsets.UTF_8);
        }

        if (value == null) {
            MmiLog.error(TAG, "getStringValueFromCapabilityTag, null value tag: ",
                tag.getName());
            return "";
        }
        // The bytes are decoded as UTF-8. trim then removes leading and trailing characters up to
        // the space character, NUL bytes included.
        String cameraParaStr = new String(value, StandardCharsets.UTF_8).trim();
        MmiLog.debug(TAG, "getStringValueFromCapabilityTag, ", tag.getName(), ":", cameraParaStr);
        return cameraParaStr;
    }

    /**
     * get Byte Value From CaptureResult Tag
     *
     * @param captureResult Capture request result
     * @param tag CaptureResult Tag
     * @return byte value
     */
    public byte getByteValueFromResultTag(final CaptureResult captureResult,
        final CaptureResult.Key<Byte> tag) {
        // The result getters share getValueFromResultTag, which returns null for a null result, a
        // null tag or an unknown key. Each getter turns that null into the same fallback as its
        // capability counterpart.
        Byte value = getValueFromResultTag(captureResult, tag);
        if (value == null) {
            MmiLog.error(TAG, "getByteValueFromResultTag,the value is null.");
            return (byte) (1 << 7);
        }
        return value;
    }

    /**
     * get Int Value From CaptureResult Tag
     *
     * @param captureResult Capture request result
     * @param tag CaptureResult Tag
     * @return Int value
     */
    public int getIntValueFromResultTag(final CaptureResult captureResult,
        final CaptureResult.Key<Integer> tag) {
        Integer value = getValueFromResultTag(captureResult, tag);
        if (value == null) {
            MmiLog.error(TAG, "getIntValueFromResultTag,the value is null.");
            return CameraConstants.UNDEFINED_RESULT_VALUE;
        }
        return value;
    }

    /**
     * get Int Array Value From CaptureResult Tag
     *
     * @param captureResult Capture request result
     * @param tag CaptureResult Tag
     * @return Int Array Value
     */
    public int[] getIntArrayValueFromResultTag(final CaptureResult captureResult,
        final CaptureResult.Key<int[]> tag) {
        int[] value = getValueFromResultTag(captureResult, tag);
        if (value == null) {
            MmiLog.error(TAG, "getIntArrayValueFromResultTag, the value is null.");
            return new int[0];
        }
        return value;
    }

    /**
     * get Byte Array Value From CaptureResult Tag
     *
     * @param captureResult Capture request result
     * @param tag CaptureResult Tag
     * @return Byte Array Value
     */
    public byte[] getByteArrayValueFromResultTag(final CaptureResult captureResult,
        final CaptureResult.Key<byte[]> tag) {
        byte[] value = getValueFromResultTag(captureResult, tag);
        if (value == null) {
            MmiLog.error(TAG, "getByteArrayValueFromResultTag, the value is null.");
            return new byte[0];
        }
        return value;
    }

    /**
     * set Auto FocusMode
     *
     * @param mode FocusMode
     */
    public void setAutoFocusMode(final int mode) {
        MmiLog.debug(TAG, "setAutoFocusMode, mode: ", mode);
        // Only mFocusBuilder changes and nothing is sent, so the new AF mode applies from the next
        // focus request.
        setCameraFocusParameter(CaptureRequest.CONTROL_AF_MODE, mode);
    }

    /**
     * set Camera FlashMode
     *
     * @param mode FlashMode
     */
    public void setCameraFlashMode(final int mode) {
        MmiLog.debug(TAG, "setCameraFlashMode, mode: ", mode);
        // AE mode is forced to ON so that the FLASH_MODE value governs the flash; under the
        // auto-flash AE modes the flash would follow auto-exposure instead. The change is sent at
        // once as the new repeating preview.
        setCameraPreviewParameter(CaptureRequest.CONTROL_AE_MODE,
            CaptureRequest.CONTROL_AE_MODE_ON);
        setCameraPreviewParameter(CaptureRequest.FLASH_MODE, mode);
        MmiCameraUtils.sendRepeatRequest(mCameraCaptureSession, mPreviewBuilder, mCaptureCallback,
            null);
    }

    /**
     * set CameraCrop Region
     *
     * @param region Crop Region
     */
    public void setCameraCropRegion(final Rect region) {
        Rect cropZoomRegion = region;
        // A null region restores mOriginalCropRegion, the crop read from the preview template in
        // createRequestBuild. This undoes any zoom.
        if (cropZoomRegion == null) {
            MmiLog.warn(TAG, "setCameraCropRegion, region is null, use default mOriginalCropRegion: ",
                mOriginalCropRegion);
            cropZoomRegion = mOriginalCropRegion;
        } else {
            MmiLog.debug(TAG, "setCameraCropRegion, region: ",
                cropZoomRegion.toString());
        }
        // All three builders get the same region, so preview, focus requests and still pictures
        // share one field of view. Nothing is sent here; each builder uses the region from its
        // next request.
        setCameraPreviewParameter(CaptureRequest.SCALER_CROP_REGION, cropZoomRegion);
        setCameraPictureParameter(CaptureRequest.SCALER_CROP_REGION, cropZoomRegion);
        setCameraFocusParameter(CaptureRequest.SCALER_CROP_REGION, cropZoomRegion);
    }

    /**
     * Set Ois ControlMode
     *
     * @param oisMode Ois Mode, on or off
     * @param isReset Should reset
     */
    public void setOisControlMode(final int oisMode, final boolean isReset) {
        // A reset restores the focus template's own OIS mode saved in createRequestBuild;
        // otherwise oisMode is boxed and written. Only mFocusBuilder is touched, and nothing is
        // sent.
        setCameraFocusParameter(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
            isReset ? mOpticalStabilizationMode : Integer.valueOf(oisMode));
    }

    /**
     * Set Picture Size
     *
     * @param size Picture Size
     * @return is success
     */
    public boolean setPictureSize(final Size size) {
        // Nothing happens when the size is null or when the JPEG reader already has these
        // dimensions. Otherwise every surface is rebuilt for the new size and the session is
        // recreated, so startPreview is needed again afterwards.
        if (!isPictureSizeChanged(size)) {
            MmiLog.warn(TAG, "setPictureSize abort, size is null or not change");
            return false;
        }
        updateCameraOutputSizes(size);
        restartPreview();
        return true;
    }

    /**
     * set Multi-Camera Mask
     *
     * @param mask Multi-Camera Mask
     */
    public void setMultiCameraMask(final byte mask) {
        MmiLog.debug(TAG, "setMultiCameraMask, mode: ", mask);
        // Masking with 0xff reads the byte as unsigned. (byte) 0x80 is -128 but becomes 128, a
        // single bit. With 0x03 two bits are set, so the camera flag key in CameraConstants is
        // also set to 0x01 on the preview builder.
        int maskCameraIdValue = (mask & 0xff);
        if (!isSingleCameraMask(maskCameraIdValue)) {
            MmiLog.debug(TAG, "Not single stream preview, set HN camera flag");
            setCameraPreviewParameter(CameraConstants.HONOR_CAMERA_FLAG, (byte) 0x01);
        }
        // The mask goes to all three builders, while the flag for multi-stream preview goes only
        // to the preview builder.
        setCameraPreviewParameter(CameraConstants.HN_MULTI_CAMERA_MASK, mask);
        setCameraFocusParameter(CameraConstants.HN_MULTI_CAMERA_MASK, mask);
        setCameraPictureParameter(CameraConstants.HN_MULTI_CAMERA_MASK, mask);
    }

    /**
     * set Multi-Camera Manual Mask
     *
     * @param mask Multi-Camera mask value
     */
    public void setMultiCameraManualMask(final byte mask) {
        MmiLog.debug(TAG, "setMultiCameraManualMask, mode: ", mask);
        // The manual mask always sets the camera flag. It is applied to the preview and picture
        // builders but not to mFocusBuilder.
        setCameraPreviewParameter(CameraConstants.HONOR_CAMERA_FLAG, (byte) 0x01);
        setCameraPreviewParameter(CameraConstants.HN_MULTI_CAMERA_MANUAL_MASK, mask);
        setCameraPictureParameter(CameraConstants.HN_MULTI_CAMERA_MANUAL_MASK, mask);
    }

    /**
     * Is Multi-Camera Mode Supported
     *
     * @return is supported
     */
    public boolean isMultiCameraSupported() {
        // The factory tag is checked first, and the older multi-camera tag only when the factory
        // tag does not report support.
        if (isMultiCameraSupportedHelper(CameraConstants.HN_FACTORY_MULTI_CAMERA_SUPPORTED)) {
            MmiLog.debug(TAG, "judge by new tag, isMultiCameraSupported = true");
            return true;
        } else if (isMultiCameraSupportedHelper(CameraConstants.HN_MULTI_CAMERA_SUPPORTED)) {
            MmiLog.debug(TAG, "judge by old tag, isMultiCameraSupported = true");
            return true;
        }
        MmiLog.debug(TAG, "isMultiCameraSupported false");
        return false;
    }

    /**
     * Restart Preview
     */
    public void restartPreview() {
        MmiLog.debug(TAG, "restartPreview");
        // A restart is a full session rebuild. The old session is closed, the preview surface is
        // recreated, and onOpenSuccess or onOpenFailed fires again. startPreview has to be called
        // again on the new session.
        createCaptureSession();
    }

    /**
     * release
     */
    public void release() {
        MmiLog.debug(TAG, "release");
        // The session is closed before the device, and then both image readers and the preview
        // surface are freed. onDisconnected and onError also go through this method.
        releaseCaptureSession();
        if (mCameraDevice != null) {
            mCameraDevice.close();
            MmiLog.debug(TAG, "release, close camera device");
            mCameraDevice = null;
        }
        releaseCameraCaptureInfo();
        releasePreviewCameraCaptureInfo();
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
    }

    /**
     * release Camera Device
     */
    public void releaseCameraDevice() {
        // Closes the session and the device but leaves mCameraDevice, the image readers and the
        // preview surface as they are.
        releaseCaptureSession();
        if (mCameraDevice != null) {
            mCameraDevice.close();
            MmiLog.debug(TAG, "releaseCameraDevice, close camera device");
        }
    }

    /**
     * Update camera id
     *
     * @param cameraId the id of the camera expect to be used
     */
    public void updateCameraId(final int cameraId) {
        // Takes effect on the next openCameraDevice call. mCharacteristics is left unchanged.
        mCameraId = cameraId;
    }

    /**
     * Set Camera FocusParameter
     *
     * @param key CaptureRequest Key
     * @param value Parameter
     * @param <T> Template Type
     */
    protected <T> void setCameraFocusParameter(final CaptureRequest.Key<T> key,
        final T value) {
        // The builders exist only after createRequestBuild. A parameter set before the device has
        // opened is dropped with an error log.
        if (mFocusBuilder == null || key == null) {
            MmiLog.error(TAG, "setCameraFocusParameter, mFocusBuilder or CaptureRequest.Key is null.");
            return;
        }
        try {
            // A key the device does not define throws IllegalArgumentException, which is logged
            // and then ignored.
            mFocusBuilder.set(key, value);
        } catch (IllegalArgumentException illegalArgumentException) {
            MmiLog.error(TAG, "setCameraFocusParameter fail, ", key.getName(), " not defined");
        }
    }

    /**
     * setCameraPictureParameter
     *
     * @param key CaptureRequest Key
     * @param value Parameter
     * @param <T> Template Type
     */
    protected <T> void setCameraPictureParameter(final CaptureRequest.Key<T> key,
        final T value) {
        // Same guard as the focus setter. Without the still-capture builder the value is lost.
        if (mPictureBuilder == null || key == null) {
            MmiLog.error(TAG, "setCameraPictureParameter, mPictureBuilder or CaptureRequest.Key is null.");
            return;
        }
        try {
            mPictureBuilder.set(key, value);
        } catch (IllegalArgumentException illegalArgumentException) {
            MmiLog.error(TAG, "setCameraPictureParameter fail, ", key.getName(), " not defined");
        }
    }

    /**
     * Get Two DimensionString Config Info
     *
     * @param tag CameraCharacteristics Key
     * @param separator0 String seprator
     * @param separator1 String seprator
     * @return configuration String
     */
    protected LinkedList<LinkedList<String>> getTwoDimensionStringConfInfo(
        final CameraCharacteristics.Key<byte[]> tag, final String separator0, final String separator1) {
        LinkedList<LinkedList<String>> resultConfigInfoList = new LinkedList<>();
        String originalConfigStr = getStringValueFromCapabilityTag(tag);
        // Empty text covers a null tag or a missing value, and Unsupported marks an undefined key.
        // Both give an empty list.
        if (originalConfigStr.isEmpty() || "Unsupported".equals(originalConfigStr)) {
            MmiLog.error(TAG, "getTwoDimensionStringConfInfo, error config.");
            return resultConfigInfoList;
        }

        MmiLog.debug(TAG, "getTwoDimensionStringConfInfo, configuration from driver: ",
            originalConfigStr);
        // separator0 and separator1 are regular expressions for String.split, so a character such
        // as | or . must be escaped. For "1,2;3,4" with ";" and "," the result is [[1,2],[3,4]].
        String[] firstDimensionConfigs = originalConfigStr.split(separator0);
        for (String firstDimensionConfig : firstDimensionConfigs) {
            // Each outer chunk is trimmed, so spaces around separator0 are dropped, but inner
            // items keep their own spaces.
            String[] secondDimensionConfigs = firstDimensionConfig.trim().split(separator1);
            LinkedList<String> configList = new LinkedList<>();
            for (String secondDimensionConfig : secondDimensionConfigs) {
                configList.add(secondDimensionConfig);
            }
            resultConfigInfoList.add(configList);
        }
        MmiLog.debug(TAG, "getTwoDimensionStringConfInfo, after format: ",
            Arrays.toString(resultConfigInfoList.toArray(new LinkedList[0])));
        return resultConfigInfoList;
    }

    /**
     * Get Two Dimension Byte Config Info
     *
     * @param tag CameraCharacteristics Key
     * @param separator0 String seprator
     * @param separator1 String seprator
     * @return configuration Byte
     */
    protected LinkedList<LinkedList<Byte>> getTwoDimensionByteConfInfo(
        final CameraCharacteristics.Key<byte[]> tag, final String separator0, final String separator1) {
        LinkedList<LinkedList<Byte>> resultConfigInfoList = new LinkedList<>();
        String originalConfigStr = getStringValueFromCapabilityTag(tag);
        if (originalConfigStr.isEmpty() || "Unsupported".equals(originalConfigStr)) {
            MmiLog.error(TAG, "getTwoDimensionByteConfInfo, error config.");
            return resultConfigInfoList;
        }

        MmiLog.debug(TAG, "getTwoDimensionByteConfInfo, configuration from driver: ",
            originalConfigStr);
        String[] firstDimensionConfigs = originalConfigStr.split(separator0);
        for (String firstDimensionConfig : firstDimensionConfigs) {
            String[] secondDimensionConfigs = firstDimensionConfig.trim().split(separator1);
            LinkedList<Byte> configList = new LinkedList<>();
            for (String secondDimensionConfig : secondDimensionConfigs) {
                // Items that do not parse as a byte (-128 to 127) are logged and skipped. Inner
                // items are not trimmed, so "1,200" and "1, 2" both give [1]. A row can end up
                // empty but is still added.
                try {
                    Byte item = Byte.parseByte(secondDimensionConfig);
                    configList.add(item);
                } catch (NumberFormatException numberFormatException) {
                    MmiLog.error(TAG, "getTwoDimensionByteConfInfo, number format error, secondDimensionConfig: ",
                        secondDimensionConfig);
                }
            }
            resultConfigInfoList.add(configList);
        }
        MmiLog.debug(TAG, "getTwoDimensionByteConfInfo, after format: ",
            Arrays.toString(resultConfigInfoList.toArray(new LinkedList[0])));
        return resultConfigInfoList;
    }

    /**
     * Get TwoDimension Integer Config Info
     *
     * @param tag CameraCharacteristics Key
     * @param separator0 String seprator
     * @param separator1 String seprator
     * @return configuration Integer
     */
    protected LinkedList<LinkedList<Integer>> getTwoDimensionIntConfInfo(
        final CameraCharacteristics.Key<byte[]> tag, final String separator0, final String separator1) {
        LinkedList<LinkedList<Integer>> resultConfigInfoList = new LinkedList<>();
        String originalConfigStr = getStringValueFromCapabilityTag(tag);
        if (originalConfigStr.isEmpty() || "Unsupported".equals(originalConfigStr)) {
            MmiLog.error(TAG, "getTwoDimensionIntConfInfo, error config.");
            return resultConfigInfoList;
        }

        MmiLog.debug(TAG, "getTwoDimensionIntConfInfo, configuration from driver: ",
            originalConfigStr);
        String[] firstDimensionConfigs = originalConfigStr.split(separator0);
        for (String firstDimensionConfig : firstDimensionConfigs) {
            String[] secondDimensionConfigs = firstDimensionConfig.trim().split(separator1);
            LinkedList<Integer> configList = new LinkedList<>();
            for (String secondDimensionConfig : secondDimensionConfigs) {
                // Same rule for ints: an item such as "x", one with a leading space, or one
                // outside the int range is skipped while its row is kept.
                try {
                    Integer item = Integer.parseInt(secondDimensionConfig);
                    configList.add(item);
                } catch (NumberFormatException numberFormatException) {
                    MmiLog.error(TAG, "getTwoDimensionIntConfInfo, number format error, secondDimensionConfig: ",
                        secondDimensionConfig);
                }
            }
            resultConfigInfoList.add(configList);
        }
        MmiLog.debug(TAG, "getTwoDimensionIntConfInfo, after format: ",
            Arrays.toString(resultConfigInfoList.toArray(new LinkedList[0])));
        return resultConfigInfoList;
    }

    /**
     * Get MaxCustom Picture Size
     *
     * @param key CameraCharacteristics Key
     * @param ratioSize Ratio Size
     * @return Max Custom PictureSize
     */
    protected Size getMaxCustomPictureSize(final CameraCharacteristics.Key<int[]> key,
        final Size ratioSize) {
        // The target ratio comes from ratioSize. An invalid ratioSize falls back to
        // CameraConstants.DEFAULT_SIZE.
        Size targetSize = ratioSize;
        if (targetSize == null || targetSize.getWidth() <= 0 || targetSize.getHeight() <= 0) {
            MmiLog.warn(TAG, "getMaxCustomPictureSize, the target size is invalid");
            targetSize = CameraConstants.DEFAULT_SIZE;
        }
        int[] sizeLimits = getIntArrayValueFromCapabilityTag(key);
        if (sizeLimits.length <= 0) {
            MmiLog.error(TAG, "getMaxCustomPictureSize fail, the custom picture sizes supported"
                + " is empty.");
            return new Size(0, 0);
        }
        MmiLog.debug(TAG, "getMaxCustomPictureSize, custom picture sizes supported: ",
            Arrays.toString(sizeLimits));

        // resultSize starts as the ratio size itself, so a listed size wins only with the same
        // ratio and a larger area. When no pair qualifies, the ratio size is returned.
        Size resultSize = targetSize;
        double targetRatio = (double) targetSize.getWidth() / targetSize.getHeight();
        // The limits are flat width,height pairs, and the bound length - 1 stops before a lone
        // trailing value. For {4000, 3000, 1600, 1200} with a 4x3 target, both pairs match 1.333
        // and 4000x3000 has the largest area, so it is returned.
        for (int sizeLimitIndex = 0; sizeLimitIndex < sizeLimits.length - OFFSET_2 + 1;
            sizeLimitIndex += OFFSET_2) {
            int width = sizeLimits[sizeLimitIndex];
            int height = sizeLimits[sizeLimitIndex + 1];
            Size size = new Size(width, height);
            if (size.getHeight() == 0) {
                MmiLog.warn(TAG, "getMaxCustomPictureSize ignore, invalid size");
                continue;
            }
            double ratio = (double) size.getWidth() / size.getHeight();
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            // Areas are compared as doubles, so a large width times height cannot overflow int.
            if ((double) size.getWidth() * size.getHeight()
                > (double) resultSize.getWidth() * resultSize.getHeight()) {
                resultSize = size;
            }
        }
        MmiLog.debug(TAG, "getMaxCustomPictureSize, size: ", resultSize);
        return resultSize;
    }

    /**
     * Set parameter for preview
     *
     * @param key CaptureReques Key
     * @param para Preview Parameter
     * @param <T> the type of the value
     */
    public <T> void setCameraPreviewParameter(final CaptureRequest.Key<T> key,
        final T para) {
        // Edits mPreviewBuilder only. The change reaches the camera when the repeating request is
        // sent again, for example through startPreview or sendRepeatingRequest.
        if (mPreviewBuilder == null || key == null) {
            MmiLog.error(TAG, "setCameraPreviewParameter, mPreviewBuilder or CaptureRequest.Key is null.");
            return;
        }
        try {
            mPreviewBuilder.set(key, para);
        } catch (IllegalArgumentException ex) {
            MmiLog.error(TAG, "setCameraPreviewParameter fail, ", key.getName(), " not found");
        }
    }

    /**
     * Is Single-Camera Mask
     *
     * @param cameraMask Single camera Mask
     * @return is Single-Camera Mask
     */
    protected boolean isSingleCameraMask(final int cameraMask) {
        // Clearing the lowest set bit leaves zero only for a single bit or for zero. 4 gives 3 & 4
        // = 0 and is single, 5 gives 4 & 5 = 4 and is not, and 0 also counts as single.
        return ((cameraMask - 1) & cameraMask) == 0;
    }

    /**
     * is Picture Size changed
     *
     * @param size Changed Picture Size
     * @return true if changed; otherwise return false
     */
    protected boolean isPictureSizeChanged(final Size size) {
        if (size == null) {
            MmiLog.error(TAG, "isPictureSizeChanged false, size is null");
            return false;
        }
        // The size is compared with the current JPEG reader. Without a reader, any non-null size
        // counts as a change.
        if (mCameraCaptureInfo != null
            && mCameraCaptureInfo.getImageReader().getHeight() == size.getHeight()
            && mCameraCaptureInfo.getImageReader().getWidth() == size.getWidth()) {
            MmiLog.debug(TAG, "isPictureSizeChanged false, the size is not changed");
            return false;
        }
        return true;
    }

    /**
     * update Picture BuilderTarget
     *
     * @param isAdd is add surface or not
     */
    protected void updatePictureBuilderTarget(final boolean isAdd) {
        if (mPictureBuilder == null || mCameraCaptureInfo == null) {
            MmiLog.error(TAG, "updatePictureBuilderTarget failed, updatePictureBuilderTarget"
                + " or mCameraCaptureInfo is null");
            return;
        }
        MmiCameraUtils.updateBuilderSurface(mPictureBuilder,
            mCameraCaptureInfo.getImageReader().getSurface(), isAdd);
    }

    /**
     * Is Camera Capture InfoState Valid
     *
     * @return Camera Capture InfoState Valid
     */
    protected boolean isCameraCaptureInfoStateValid() {
        // Valid when JPEG capture is not wanted or its reader exists. Session creation and
        // createRequestBuild both stop when this is false.
        return !mIsCaptureNeeded || mCameraCaptureInfo != null;
    }

    /**
     * Is the preview camera capture info state is valid
     *
     * @return the preview camera capture info state is valid
     */
    protected boolean isPreviewCameraCaptureInfoStateValid() {
        // Same rule for the preview-frame reader: valid when preview frames are not wanted or
        // their reader exists.
        return !mIsCapturePreviewFrame || mPreviewCameraCaptureInfo != null;
    }

    /**
     * start Create Capture Session
     *
     * @return state Info
     */
    protected String startCreateCaptureSession() {
        // Every surface a request may target has to be declared here: the preview surface always,
        // plus the JPEG reader and the preview-frame reader when enabled. The returned text names
        // the exception kind, and an empty string means the request was accepted.
        List<Surface> captureSurfaceList = new ArrayList<>(Arrays.asList(mPreviewSurface));

        if (mIsCaptureNeeded && mCameraCaptureInfo != null) {
            captureSurfaceList.add(mCameraCaptureInfo.getImageReader().getSurface());
        }

        if (mIsCapturePreviewFrame && mPreviewCameraCaptureInfo != null) {
            captureSurfaceList.add(mPreviewCameraCaptureInfo.getImageReader().getSurface());
        }

        try {
            mCameraDevice.createCaptureSession(captureSurfaceList,
                mCaptureSessionStateCallback, null);
        } catch (CameraAccessException exception) {
            MmiLog.error(TAG, "startCreateCaptureSession abnormal, camera access error.");
            return "camera access error";
        } catch (IllegalStateException illegalStateException) {
            MmiLog.error(TAG, "startCreateCaptureSession abnormal, illegal state error");
            return "illegal state error";
        } catch (IllegalArgumentException illegalArgumentException) {
            MmiLog.error(TAG, "startCreateCaptureSession abnormal, illegal argument error");
            return "illegal argument error";
        }
        return "";
    }

    /**
     * Create Camera Capture Info
     *
     * @param size the size of Camera Capture used
     */
    protected void createCameraCaptureInfo(final Size size) {
        // The old reader is released before the new one replaces it. A failed creation leaves
        // mCameraCaptureInfo null, which isCameraCaptureInfoStateValid then reports as invalid
        // when capture is needed.
        releaseCameraCaptureInfo();
        mCameraCaptureInfo =
            MmiCameraUtils.createCameraCaptureInfo(size, mCameraStateCallback).orElse(null);
    }

    /**
     * create Preview Camera Capture Info
     *
     * @param size the size used
     */
    protected void createPreviewCameraCaptureInfo(final Size size) {
        // Same replace-after-release order for the preview-frame reader.
        releasePreviewCameraCaptureInfo();
        mPreviewCameraCaptureInfo = MmiCameraUtils.createPreviewCameraCaptureInfo(size,
            mCameraStateCallback).orElse(null);
    }

    /**
     * release Camera Capture Info
     */
    protected void releaseCameraCaptureInfo() {
        if (mCameraCaptureInfo == null) {
            MmiLog.warn(TAG, "releaseCameraCaptureInfo abort, mCameraCaptureInfo is null");
            return;
        }
        MmiCameraUtils.releaseCameraCaptureInfo(mCameraCaptureInfo);
        mCameraCaptureInfo = null;
    }

    /**
     * release Preview Camera Capture Info
     */
    protected void releasePreviewCameraCaptureInfo() {
        if (mPreviewCameraCaptureInfo == null) {
            MmiLog.warn(TAG, "releasePreviewCameraCaptureInfo abort, mPreviewCameraCaptureInfo"
                + " is null");
            return;
        }
        MmiCameraUtils.releaseCameraCaptureInfo(mPreviewCameraCaptureInfo);
        mPreviewCameraCaptureInfo = null;
    }

    /**
     * release Capture Surface
     */
    protected void releaseCaptureSurface() {
        // The reader surface is removed from mPictureBuilder before it is released, so a later
        // picture request does not name a released surface.
        if (mCameraCaptureInfo == null) {
            MmiLog.warn(TAG, "releaseCaptureSurface abort, mCameraCaptureInfo is null");
            return;
        }
        Surface pictureSurface = mCameraCaptureInfo.getImageReader().getSurface();
        if (pictureSurface != null) {
            MmiCameraUtils.updateBuilderSurface(mPictureBuilder, pictureSurface, false);
            pictureSurface.release();
        } else {
            MmiLog.warn(TAG, "releaseCaptureSurface error, pictureSurface is null");
        }
        MmiCameraUtils.releaseCameraCaptureInfo(mCameraCaptureInfo);
        mCameraCaptureInfo = null;
    }

    /**
     * release Preview CaptureSurface
     */
    protected void releasePreviewCaptureSurface() {
        // The preview-frame surface is removed from both the preview and focus builders, matching
        // where createRequestBuild added it.
        if (mPreviewCameraCaptureInfo == null) {
            MmiLog.warn(TAG, "releasePreviewCaptureSurface abort, mPreviewCameraCaptureInfo is null");
            return;
        }
        Surface previewFrameSurface = mPreviewCameraCaptureInfo.getImageReader().getSurface();
        if (previewFrameSurface != null) {
            MmiCameraUtils.updateBuilderSurface(mPreviewBuilder, previewFrameSurface, false);
            MmiCameraUtils.updateBuilderSurface(mFocusBuilder, previewFrameSurface, false);
            previewFrameSurface.release();
        } else {
            MmiLog.warn(TAG, "releasePreviewCaptureSurface error, previewFrameSurface is null");
        }
        MmiCameraUtils.releaseCameraCaptureInfo(mPreviewCameraCaptureInfo);
        mPreviewCameraCaptureInfo = null;
    }

    /**
     * release Preview Surface
     */
    protected void releasePreviewSurface() {
        // Detaches the preview surface from both builders before releasing it.
        // createCaptureSession calls this each time before it makes a fresh surface.
        if (mPreviewSurface == null) {
            MmiLog.debug(TAG, "releasePreviewSurface abort, mPreviewSurface is null");
            return;
        }
        MmiLog.debug(TAG, "releasePreviewSurface");
        MmiCameraUtils.updateBuilderSurface(mPreviewBuilder, mPreviewSurface, false);
        MmiCameraUtils.updateBuilderSurface(mFocusBuilder, mPreviewSurface, false);
        mPreviewSurface.release();
        mPreviewSurface = null;
    }

    /**
     * check Create CaptureSession Condition
     *
     * @return true if condition can check; otherwise return false
     */
    private boolean checkCreateCaptureSessionCondition() {
        // Four checks must all pass: the device is open, the callback is set, setCameraOutputSizes
        // has chosen the view and preview size, and each requested image reader exists.
        if (mCameraDevice == null || mCameraStateCallback == null) {
            MmiLog.error(TAG, "checkCreateCaptureSessionCondition failed, the mCameraDevice or"
                + " mCameraStateCallback is null");
            return false;
        }
        if (mPreviewTextureView == null || mOptimalPreviewSize == null) {
            MmiLog.error(TAG, "checkCreateCaptureSessionCondition failed, the mPreviewTextureView: ",
                mPreviewTextureView, ", the mOptimalPreviewSize: ", mOptimalPreviewSize);
            return false;
        }
        if (!isCameraCaptureInfoStateValid()) {
            MmiLog.error(TAG, "checkCreateCaptureSessionCondition failed, the mImageReaderForCapture"
                + " is null");
            return false;
        }

        if (!isPreviewCameraCaptureInfoStateValid()) {
            MmiLog.error(TAG, "checkCreateCaptureSessionCondition failed, the mImageReaderForCapture"
                + "PreviewFrame is null");
            return false;
        }
        return true;
    }

    /**
     * init Preview Surface
     *
     * @return is init sucessful or not
     */
    private boolean initPreviewSurface() {
        if (mPreviewTextureView == null) {
            MmiLog.error(TAG, "initPreviewSurface failed, mPreviewTextureView is null");
            return false;
        }
        // getSurfaceTexture is null until the view's texture exists, so no session can be made
        // before the view is ready.
        SurfaceTexture texture = mPreviewTextureView.getSurfaceTexture();
        if (texture == null || mOptimalPreviewSize == null) {
            MmiLog.error(TAG, "initPreviewSurface failed, surface texture or mOptimalPreviewSize"
                + " is null, texture: ", texture, ", mOptimalPreviewSize: ",
                mOptimalPreviewSize);
            return false;
        }
        // Setting the default buffer size makes camera frames match mOptimalPreviewSize rather
        // than the view's own size.
        texture.setDefaultBufferSize(mOptimalPreviewSize.getWidth(), mOptimalPreviewSize.getHeight());
        mPreviewSurface = new Surface(texture);
        return true;
    }

    /**
     * create Capture Session
     */
    protected void createCaptureSession() {
        if (!checkCreateCaptureSessionCondition()) {
            MmiLog.error(TAG, "createCaptureSession failed, some base conditions are unsatisfied");
            return;
        }
        // The old session is closed first. Then the old preview surface is detached and released,
        // and a new one is made and attached. On the first open the builders do not exist yet, and
        // createRequestBuild adds the surface to them afterwards.
        releaseCaptureSession();
        releasePreviewSurface();
        if (!initPreviewSurface()) {
            MmiLog.error(TAG, "createCaptureSession failed, mPreviewSurface init failed");
            return;
        }
        MmiCameraUtils.updateBuilderSurface(mPreviewBuilder, mPreviewSurface, true);
        MmiCameraUtils.updateBuilderSurface(mFocusBuilder, mPreviewSurface, true);

        // Session creation is asynchronous; success or failure arrives through
        // mCaptureSessionStateCallback, a throw at once through notifyOpenFailed below.
        String stateInfo = startCreateCaptureSession();
        if (!"".equals(stateInfo)) {
            MmiLog.error(TAG, "createCaptureSession failed, stateInfo: ", stateInfo);
            notifyOpenFailed("Camera device open error, " + stateInfo);
        }
    }

    /**
     * release CaptureSession
     */
    private void releaseCaptureSession() {
        // abortCaptures drops pending and repeating requests before close. The finally block
        // clears the field even when either call throws, so the next createCaptureSession never
        // reuses this session.
        try {
            if (mCameraCaptureSession != null) {
                MmiLog.debug(TAG, "releaseCaptureSession, the capture session is not null,"
                    + " release it first");
                mCameraCaptureSession.abortCaptures();
                mCameraCaptureSession.close();
            }
        } catch (CameraAccessException exception) {
            MmiLog.error(TAG, "releaseCaptureSession error, camera access error.");
        } catch (IllegalStateException illegalStateException) {
            MmiLog.error(TAG, "releaseCaptureSession error, illegal state error.");
        } finally {
            mCameraCaptureSession = null;
        }
    }

    private <T> T getValueFromCapabilityTag(final CameraCharacteristics.Key<T> tag)
        throws IllegalArgumentException {
        // Returns null when characteristics are missing, and CameraCharacteristics.get returns
        // null for a key the camera does not report. An IllegalArgumentException from the lookup
        // passes to the public getters, which catch it.
        if (mCharacteristics == null || tag == null) {
            MmiLog.error(TAG, "getValueFromCapabilityTag fail, the mCharacteristics or the tag is illegal");
            return null;
        }
        return mCharacteristics.get(tag);
    }

    /**
     * A null result, a null tag or a key that throws IllegalArgumentException all come back as
     * null.
     */
    private <T> T getValueFromResultTag(final CaptureResult captureResult,
        final CaptureResult.Key<T> tag) {
        if (captureResult == null || tag == null) {
            MmiLog.error(TAG, "getValueFromResultTag failed, capture result or tag is illegal");
            return null;
        }
        T value = null;
        try {
            value = captureResult.get(tag);
        } catch (IllegalArgumentException exception) {
            MmiLog.error(TAG, "getValueFromResultTag, illegal argument error: ", tag.getName(),
                " is not found");
        }
        return value;
    }

    private boolean isMultiCameraSupportedHelper(final CameraCharacteristics.Key<byte[]> key) {
        byte[] supportedModes = getByteArrayValueFromCapabilityTag(key);
        if (supportedModes.length <= 0) {
            MmiLog.error(TAG, "isMultiCameraSupportedHelper false, the modes supported are empty");
            return false;
        }
        // Only the first byte is read. A tag starting with 3 or more reports support: {3, ...} is
        // true and {2, ...} is false.
        if (supportedModes[INDEX_MULTI_CAMERA_COUNT] >= COUNT_MULTI_CAMERA) {
            MmiLog.debug(TAG, "isMultiCameraSupportedHelper true");
            return true;
        }
        MmiLog.debug(TAG, "isMultiCameraSupportedHelper false");
        return false;
    }

    private void checkAutoFocusState(final CaptureResult result) {
        // Results without an AF state give UNDEFINED_RESULT_VALUE and are ignored, leaving
        // mLastAfState as it was.
        int afState = getIntValueFromResultTag(result, CaptureResult.CONTROL_AF_STATE);
        if (afState == CameraConstants.UNDEFINED_RESULT_VALUE) {
            return;
        }
        // Only transitions are handled, and a lock state, focused or not, is reported once per
        // startAutoFocus. For ACTIVE_SCAN, FOCUSED_LOCKED, FOCUSED_LOCKED, the notification comes
        // once, on the first FOCUSED_LOCKED.
        if (mLastAfState != afState) {
            MmiLog.debug(TAG, "checkAutoFocusState, state: ", afState);
            mLastAfState = afState;
            if (afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                || afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) {
                if (mIsFocusNeedToNotify) {
                    mIsFocusNeedToNotify = false;
                    notifyAutoFocus(afState);
                }
            }
        }
    }

    /**
     * CameraDevice StateCallback
     */
    private CameraDevice.StateCallback mDeviceStateCallback = new CameraDevice.StateCallback() {
        // The session is created before the builders, because createRequestBuild adds
        // mPreviewSurface as a target and that surface is made only inside createCaptureSession.
        @Override
        public void onOpened(final CameraDevice camera) {
            MmiLog.debug(TAG, "CameraDevice.StateCallback onOpened");
            mCameraDevice = camera;
            createCaptureSession();
            createRequestBuild();
        }

        @Override
        public void onDisconnected(final CameraDevice camera) {
            // A disconnect tears everything down without calling onOpenFailed.
            MmiLog.warn(TAG, "CameraDevice.StateCallback onDisconnected");
            release();
        }

        @Override
        public void onError(final CameraDevice camera, final int error) {
            // Resources are released first, and then the error code is reported through
            // onOpenFailed.
            MmiLog.error(TAG, "CameraDevice.StateCallback onError, error type: ", error);
            release();
            notifyOpenFailed("Camera device open error, error number = " + error);
        }
    };

    /**
     * create Request Build by using mCameraDevice.
     */
    public void createRequestBuild() {
        // Each requested image reader has to exist, because its surface becomes a target. If
        // either is missing, no builder is created at all.
        if (!isPreviewCameraCaptureInfoStateValid()) {
            MmiLog.error(TAG, "createRequestBuild, mImageReaderForCapturePreviewFrame is null");
            return;
        }
        if (!isCameraCaptureInfoStateValid()) {
            MmiLog.error(TAG, "createRequestBuild, mImageReaderForCapture is null");
            return;
        }
        MmiLog.debug(TAG, "createRequestBuild");
        // The preview builder streams to the preview surface and, when enabled, to the
        // preview-frame reader. It starts with AF AUTO and the HN_MMI_MODE_FLAG key set to 0x01.
        mPreviewBuilder = createRequestBuild(CameraDevice.TEMPLATE_PREVIEW).orElse(null);
        if (mPreviewBuilder != null) {
            if (mIsCapturePreviewFrame && mPreviewCameraCaptureInfo != null) {
                mPreviewBuilder.addTarget(mPreviewCameraCaptureInfo.getImageReader().getSurface());
            }
            mPreviewBuilder.addTarget(mPreviewSurface);
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_AUTO);
            setCameraPreviewParameter(CameraConstants.HN_MMI_MODE_FLAG, (byte) 0x01);
            try {
                // The template's default crop region is saved so that setCameraCropRegion(null)
                // can return to it.
                mOriginalCropRegion = mPreviewBuilder.get(CaptureRequest.SCALER_CROP_REGION);
            } catch (IllegalArgumentException ex) {
                MmiLog.error(TAG, "createRequestBuild fail, the tag is not defined.");
            }
            MmiLog.debug(TAG, "createRequestBuild, mOriginalCropRegion: ",
                mOriginalCropRegion);
        }
        // The focus builder has the same targets as the preview builder, with AE on, flash off and
        // AF AUTO, so one-shot focus requests run without the flash.
        mFocusBuilder = createRequestBuild(CameraDevice.TEMPLATE_PREVIEW).orElse(null);
        if (mFocusBuilder != null) {
            if (mIsCapturePreviewFrame && mPreviewCameraCaptureInfo != null) {
                mFocusBuilder.addTarget(mPreviewCameraCaptureInfo.getImageReader().getSurface());
            }
            try {
                // Read before any override, so setOisControlMode can restore the template's own
                // value.
                mOpticalStabilizationMode =
                    mFocusBuilder.get(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE);
            } catch (IllegalArgumentException illegalArgumentException) {
                MmiLog.error(TAG, "createRequestBuild fail, the tag opticalStabilizationMode is not defined.");
            }
            MmiLog.info(TAG, "createRequestBuild, mOpticalStabilizationMode: ",
                mOpticalStabilizationMode);
            mFocusBuilder.addTarget(mPreviewSurface);
            mFocusBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                CaptureRequest.CONTROL_AE_MODE_ON);
            mFocusBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            mFocusBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_AUTO);
        }
        // The still-capture builder targets only the JPEG reader, and only when capture is needed.
        // It carries no preview surface.
        mPictureBuilder = createRequestBuild(CameraDevice.TEMPLATE_STILL_CAPTURE).orElse(null);
        if (mPictureBuilder != null) {
            if (mIsCaptureNeeded) {
                updatePictureBuilderTarget(true);
            }
            mPictureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_AUTO);
        }
    }

    /**
     * Create Request Build by using mCameraDevice.
     *
     * @param templateType Request Template Type
     * @return CaptureRequest
     */
    private Optional<CaptureRequest.Builder> createRequestBuild(final int templateType) {
        // Any failure gives an empty Optional. The caller then stores null, and the parameter
        // setters log and skip that builder.
        if (mCameraDevice == null) {
            MmiLog.error(TAG, "createRequestBuild, mCameraDevice is null");
            return Optional.empty();
        }
        MmiLog.debug(TAG, "createRequestBuild, template type: ", templateType);
        CaptureRequest.Builder builder = null;
        try {
            builder = mCameraDevice.createCaptureRequest(templateType);
        } catch (CameraAccessException exception) {
            MmiLog.error(TAG, "createRequestBuild: camera access error");
        }
        return Optional.ofNullable(builder);
    }

    private int getJpegOrientation() {
        // Without a context, window manager or display, 0 is returned instead of a table value.
        WindowManager windowManager =
            mContext == null ? null : (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            MmiLog.error(TAG, "getJpegOrientation fail, windowManager is null");
            return 0;
        }
        Display display = windowManager.getDefaultDisplay();
        if (display == null) {
            MmiLog.error(TAG, "getJpegOrientation fail, display is null");
            return 0;
        }
        int rotation = display.getRotation();
        // ROTATION_90 gives 0 and ROTATION_270 gives 180.
        int jpegOrientation = ORIENTATIONS.get(rotation);
        MmiLog.debug(TAG, "getJpegOrientation, device rotation: ", rotation,
            ", JPEG orientation: ", jpegOrientation);
        return jpegOrientation;
    }

    /**
     * A candidate passes when its width is at most 1920, its height does not exceed the target,
     * and its height is strictly closer than the best so far. For target 1080 with a best
     * difference of 360, 1920x1080 (difference 0) passes and 2560x1440 does not.
     */
    private boolean isSizeSimilarWithTargetHeight(final Size currentSize,
        final int screenHeight, final double defaultDiff) {
        if (currentSize == null) {
            MmiLog.error(TAG, "isSizeSimilarWithTargetHeight false, the currentSize is null.");
            return false;
        }
        return currentSize.getWidth() <= 1920 && currentSize.getHeight() <= screenHeight
            && Math.abs(currentSize.getHeight() - screenHeight) < defaultDiff;
    }

    /**
     * A valid targetSize is returned unchanged, without checking the camera's sizes. Only a null
     * or non-positive target starts the search below.
     */
    private Size getTargetMaxSize(final int format, final Size targetSize,
        final int maxWidth, final int maxHeight) {
        MmiLog.debug(TAG, "getTargetMaxSize, format: ", format, ", targetSize: ", targetSize,
            ", maxWidth: ", maxWidth, ", maxHeight: ", maxHeight);
        Size resultSize = targetSize;
        if (resultSize == null || resultSize.getWidth() <= 0 || resultSize.getHeight() <= 0) {
            Size[] yuvSizes = getCameraOutputSizesByFormat(format);
            MmiLog.debug(TAG, "getTargetMaxSize, YUV sizes: ", Arrays.toString(yuvSizes));
            if (yuvSizes == null || yuvSizes.length <= 0) {
                MmiLog.error(TAG, "getTargetMaxSize, supported JPEG sizes is null, used the default"
                    + " one, size: ", CameraConstants.DEFAULT_SIZE);
                return CameraConstants.DEFAULT_SIZE;
            }

            // The search starts from DEFAULT_SIZE and keeps only sizes with its ratio, within
            // maxWidth by maxHeight, and larger in area. The result is therefore never smaller in
            // area than DEFAULT_SIZE.
            Size maxSize = CameraConstants.DEFAULT_SIZE;
            double targetRatio = (double) CameraConstants.DEFAULT_SIZE.getWidth()
                / CameraConstants.DEFAULT_SIZE.getHeight();
            for (Size yuvSize : yuvSizes) {
                if (yuvSize == null || yuvSize.getHeight() <= 0) {
                    MmiLog.warn(TAG, "getTargetMaxSize ignore, invalid size, ignore it");
                    continue;
                }
                double ratio = (double) yuvSize.getWidth() / yuvSize.getHeight();
                if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                    continue;
                }
                boolean isInThreshold = yuvSize.getWidth() <= maxWidth
                    && yuvSize.getHeight() <= maxHeight;
                if (isInThreshold && (double) yuvSize.getWidth() * yuvSize.getHeight()
                    > (double) maxSize.getWidth() * maxSize.getHeight()) {
                    maxSize = yuvSize;
                }
            }
            resultSize = maxSize;
        }
        MmiLog.debug(TAG, "getTargetMaxSize, result size: ", resultSize);
        return resultSize;
    }

    private Size getOptimalYuvPreviewSize(final Size targetSize) {
        if (mCameraStateCallback == null) {
            MmiLog.error(TAG, "getOptimalYUVPreviewSize, the mCameraStateCallback is null and use default size");
            return CameraConstants.DEFAULT_SIZE;
        }
        // The preview-frame format comes from the callback, and sizes are capped at 1920 by 1080.
        // A valid targetSize bypasses both the format and the cap.
        Size size = getTargetMaxSize(mCameraStateCallback.getCaptureImagePreviewFormat(), targetSize,
            1920, 1080);
        MmiLog.debug(TAG, "getOptimalYuvPreviewSize, size: ", size);
        return size;
    }

    /**
     * get Optimal PreviewSize
     *
     * @param surfaceWidth view width in PIXEL
     * @param surfaceHeight view height in PIXEL
     * @param targetSize image size suppport
     * @return Optimal Preview Size
     */
    public Size getOptimalPreviewSize(final int surfaceWidth, final int surfaceHeight,
        final Size targetSize) {
        // When no SurfaceTexture sizes are known, the view's own size is used.
        Size[] sizes = getCameraOutputSizesByClass(SurfaceTexture.class);
        MmiLog.debug(TAG, "getOptimalPreviewSize, preview sizes: ", Arrays.toString(sizes));
        if (sizes.length <= 0) {
            MmiLog.warn(TAG, "getOptimalPreviewSize, supported preview size is null, just use "
                + "surface size");
            return new Size(surfaceWidth, surfaceHeight);
        }
        Size optimalSize = null;
        Size aspectRatioSize = targetSize;
        if (!MmiCameraUtils.isSizeValid(aspectRatioSize)) {
            MmiLog.warn(TAG, "getOptimalPreviewSize, the target size is invalid, use the default one");
            aspectRatioSize = CameraConstants.DEFAULT_SIZE;
        }
        // targetHeight is the shorter view side, capped at 1080. For a 1080x2340 view and a
        // 1920x1080 target, only 16:9 sizes are scanned: 1280x720 sets minDiff to 360, then
        // 1920x1080 beats it with 0 and is chosen.
        double targetRatio = (double) aspectRatioSize.getWidth() / aspectRatioSize.getHeight();
        double minDiff = Double.MAX_VALUE;
        int targetHeight = Math.min(1080, Math.min(surfaceWidth, surfaceHeight));
        MmiLog.debug(TAG, "getOptimalPreviewSize, target height: ", targetHeight);
        for (Size size : sizes) {
            if (!MmiCameraUtils.isSizeValid(size)) {
                MmiLog.warn(TAG, "getOptimalPreviewSize ignore, invalid size");
                continue;
            }
            double ratio = (double) size.getWidth() / size.getHeight();
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            // Ties keep the earlier size, because the comparison is strict.
            if (isSizeSimilarWithTargetHeight(size, targetHeight, minDiff)) {
                optimalSize = size;
                minDiff = Math.abs(size.getHeight() - targetHeight);
            }
        }
        // The second pass ignores the ratio. minDiff is still Double.MAX_VALUE here because no
        // size matched, so the closest height within the limits wins.
        if (optimalSize == null) {
            MmiLog.warn(TAG, "getOptimalPreviewSize, no matched ratio size matched, try to get the"
                + " similar one");
            for (Size size : sizes) {
                if (size != null && isSizeSimilarWithTargetHeight(size, targetHeight, minDiff)) {
                    optimalSize = size;
                    minDiff = Math.abs(size.getHeight() - targetHeight);
                }
            }
        }
        // Final fallback: the view size is returned as it is.
        if (optimalSize == null) {
            MmiLog.warn(TAG, "getOptimalPreviewSize, no matched preview size, use screen size");
            optimalSize = new Size(surfaceWidth, surfaceHeight);
        }
        MmiLog.debug(TAG, "getOptimalPreviewSize, optimal size: ", optimalSize);
        return optimalSize;
    }

    /**
     * Both size lookups return a zero-length array when the characteristics, the stream
     * configuration map or the key are unavailable, so callers test the length only.
     */
    private Size[] getCameraOutputSizesByClass(final Class clazz) {
        if (mCharacteristics == null) {
            MmiLog.error(TAG, "getCameraOutputSizesByClass fail, mCharacteristics is null");
            return new Size[0];
        }
        MmiLog.debug(TAG, "getCameraOutputSizesByClass");
        Size[] supportSizes = null;
        try {
            StreamConfigurationMap mapConfigs = mCharacteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (mapConfigs != null) {
                supportSizes = mapConfigs.getOutputSizes(clazz);
            } else {
                MmiLog.error(TAG, "getCameraOutputSizesByClass, the StreamConfigurationMap is null.");
            }
        } catch (IllegalArgumentException illegalArgumentException) {
            MmiLog.error(TAG, "getCameraOutputSizesByClass, illegal argument error: the tag is"
                + " not defined.");
        }
        if (supportSizes == null) {
            return new Size[0];
        } else {
            return supportSizes;
        }
    }

    /**
     * Get Camera Output Sizes By Format
     *
     * @param format format this case
     * @return Camera Output Sizes
     */
    public Size[] getCameraOutputSizesByFormat(final int format) {
        if (mCharacteristics == null) {
            MmiLog.error(TAG, "getCameraOutputSizesByFormat, mCharacteristics is null");
            return new Size[0];
        }
        MmiLog.debug(TAG, "getCameraOutputSizesByFormat");
        Size[] supportSizes = null;
        try {
            StreamConfigurationMap mapConfigs = mCharacteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (mapConfigs != null) {
                supportSizes = mapConfigs.getOutputSizes(format);
            } else {
                MmiLog.error(TAG, "getCameraOutputSizesByFormat, the StreamConfigurationMap is null");
            }
        } catch (IllegalArgumentException illegalArgumentException) {
            MmiLog.error(TAG, "getCameraOutputSizesByFormat, the tag is not defined.");
        }
        if (supportSizes == null) {
            return new Size[0];
        } else {
            return supportSizes;
        }
    }

    /**
     * Returns 0 without a context. That equals Configuration.ORIENTATION_UNDEFINED, so
     * setCameraOutputSizes treats it as portrait.
     */
    private int getScreenOrientation(final Context context) {
        if (context == null) {
            MmiLog.error(TAG, "getScreenOrientation, Context is null");
            return 0;
        }
        int orientation = context.getResources().getConfiguration().orientation;
        MmiLog.debug(TAG, "screen orientation: ", orientation);
        return orientation;
    }

    /**
     * Surfaces are released before the sizes are recomputed, because setCameraOutputSizes
     * recreates the image readers. updateSurface then attaches the new surfaces to the existing
     * builders.
     */
    private void updateCameraOutputSizes(final Size targetSize) {
        MmiLog.debug(TAG, "updateCameraOutputSizes, targetSize: ", targetSize);
        releaseSurface();
        setCameraOutputSizes(mPreviewTextureView, targetSize, mIsCapturePreviewFrame,
            mIsCaptureNeeded);
        updateSurface();
    }

    private void updateSurface() {
        // Only re-attaches surfaces to the current builders. The session keeps its old outputs
        // until restartPreview rebuilds it.
        if (mPreviewTextureView == null || mOptimalPreviewSize == null) {
            MmiLog.error(TAG, "updateSurface failed, mPreviewTextureView or mOptimalPreviewSize"
                + " is invalid");
            return;
        }
        if (!isCameraCaptureInfoStateValid()) {
            MmiLog.error(TAG, "updateSurface failed, mImageReaderForCapture is null");
            return;
        }
        MmiLog.debug(TAG, "updateSurface");
        if (!initPreviewSurface()) {
            MmiLog.error(TAG, "updateSurface failed, mPreviewSurface init failed");
            return;
        }
        MmiCameraUtils.updateBuilderSurface(mPreviewBuilder, mPreviewSurface, true);
        MmiCameraUtils.updateBuilderSurface(mFocusBuilder, mPreviewSurface, true);
        if (mIsCaptureNeeded) {
            updatePictureBuilderTarget(true);
        }
        if (mPreviewCameraCaptureInfo != null) {
            MmiCameraUtils.updateBuilderSurface(mPreviewBuilder,
                mPreviewCameraCaptureInfo.getImageReader().getSurface(), true);
            MmiCameraUtils.updateBuilderSurface(mFocusBuilder,
                mPreviewCameraCaptureInfo.getImageReader().getSurface(), true);
        }
    }

    /**
     * The order is JPEG reader, then preview-frame reader, then preview surface, and each is
     * detached from its builders before it is released.
     */
    private void releaseSurface() {
        MmiLog.debug(TAG, "releaseSurface");
        releaseCaptureSurface();
        releasePreviewCaptureSurface();
        releasePreviewSurface();
    }

    private void notifyOpenSuccess() {
        // Each notify helper drops the event with an error log when no callback is set.
        if (mCameraStateCallback == null) {
            MmiLog.error(TAG, "notifyOpenSuccess fail, mCameraStateCallback is null");
            return;
        }
        mCameraStateCallback.onOpenSuccess();
    }

    private void notifyOpenFailed(final String error) {
        if (mCameraStateCallback == null) {
            MmiLog.error(TAG, "notifyOpenFailed fail, mCameraStateCallback is null");
            return;
        }
        mCameraStateCallback.onOpenFailed(error);
    }

    /**
     * isFirstFrame is the value mIsFirstFrame had when the result arrived. The flag is cleared
     * only after the callback, so one result per startPreview is flagged.
     */
    private void notifyPreview(final CaptureResult result, final boolean isFirstFrame) {
        if (mCameraStateCallback == null) {
            MmiLog.error(TAG, "notifyPreview fail, mCameraStateCallback is null");
            return;
        }
        mCameraStateCallback.onPreview(result, isFirstFrame);
        if (isFirstFrame) {
            mIsFirstFrame = false;
        }
    }

    private void notifyAutoFocus(final int result) {
        if (mCameraStateCallback == null) {
            MmiLog.error(TAG, "notifyAutoFocus fail, mCameraStateCallback is null");
            return;
        }
        mCameraStateCallback.onAutoFocus(result);
    }
}
