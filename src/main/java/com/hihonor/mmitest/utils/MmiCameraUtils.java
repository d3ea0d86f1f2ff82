package com.hihonor.mmitest.utils;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Size;
import android.view.Surface;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Static camera2 helpers. Every CameraCaptureInfo built here owns a started HandlerThread and an
 * open ImageReader. Pass it to releaseCameraCaptureInfo, or the thread keeps running and the
 * reader stays open.
 */
public class MmiCameraUtils {
    private static final String TAG = "MmiCameraUtils";
    private static final String CAPTURE_PREVIEW_THREAD_NAME = "MMI_TEST_CAPTURE_PREVIEW_FRAME";
    private static final String SAVE_PICTURE_THREAD_NAME = "MMI_TEST_SAVE_PICTURE";
    /**
     * The still-capture reader's maxImages lets two images be acquired at once. Preview readers
     * use one.
     */
    private static final int CAPTURE_FRAME_COUNT = 2;

    private MmiCameraUtils() {}

    /**
     * Is size valid
     *
     * @param size camera size
     * @return true or false
     */
    public static boolean isSizeValid(Size size) {
        // Null, zero or negative width or height are all rejected, so the factory methods never
        // build a zero-sized ImageReader.
        boolean isValid = size != null && size.getWidth() > 0 && size.getHeight() > 0;
        if (!isValid) {
            MmiLog.error(TAG, "isSizeValid, invalid size: ", size);
        }
        return isValid;
    }

    /**
     * Create preview camera capture info
     *
     * @param size       preview size
     * @param cameraSrv  camera service
     * @return the camera capture info encapsulate in optional
     */
    public static Optional<CameraCaptureInfo> createPreviewCameraCaptureInfo(Size size,
            CameraStateCallback cameraSrv) {
        if (!isSizeValid(size) || cameraSrv == null) {
            MmiLog.error(TAG, "createPreviewCameraCaptureInfo error, invalid size or"
                    + " cameraStateCallback is null");
            return Optional.empty();
        }

        MmiLog.debug(TAG, "createPreviewCameraCaptureInfo, size: ", size);
        // The mask id is appended to the thread name so threads for different cameras can be told
        // apart, e.g. "MMI_TEST_CAPTURE_PREVIEW_FRAME2".
        HandlerThread captureProcessThread = createHandlerThread(CAPTURE_PREVIEW_THREAD_NAME
                + cameraSrv.getMultiCameraMaskId());
        Handler captureProcessHandler = new Handler(captureProcessThread.getLooper());
        // maxImages is 1 here. That only works because the listener closes each frame before
        // returning; a frame kept open stops the next one from being acquired.
        ImageReader imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(),
                cameraSrv.getCaptureImagePreviewFormat(), 1);
        ImageReader.OnImageAvailableListener imageListener =
                new PreviewCaptureImageListener(cameraSrv.getMultiCameraMaskId(), cameraSrv);
        // Image callbacks run on the new thread, not on the caller's thread.
        imageReader.setOnImageAvailableListener(imageListener, captureProcessHandler);
        return Optional.of(new CameraCaptureInfo(cameraSrv.getMultiCameraMaskId(),
                imageReader, captureProcessThread, captureProcessHandler, imageListener));
    }

    /**
     * Create camera capture info
     *
     * @param cameraMaskId      camera mask id
     * @param size              camera config info
     * @param cameraStateCallback cameraCaptureInfo params
     * @return the camera capture info encapsulate in optional
     */
    public static Optional<CameraCaptureInfo> createCameraCaptureInfo(
            int cameraMaskId, Size size, CameraStateCallback cameraStateCallback) {
        MmiLog.debug(TAG, "createCameraCaptureInfo, cameraMaskId: ", cameraMaskId,
                ", size: ", size);
        if (!isSizeValid(size) || cameraStateCallback == null) {
            MmiLog.error(TAG, "createCameraCaptureInfo error, invalid size: ", size,
                    ", cameraMaskId: ", cameraMaskId);
            return Optional.empty();
        }

        HandlerThread captureProcessThread = createHandlerThread(SAVE_PICTURE_THREAD_NAME
                + cameraMaskId);
        Handler captureProcessHandler = new Handler(captureProcessThread.getLooper());
        // Up to CAPTURE_FRAME_COUNT images may be held at once. After that, acquireNextImage
        // throws IllegalStateException, which the listener logs.
        ImageReader imageReader = ImageReader.newInstance(size.getWidth(),
                size.getHeight(), cameraStateCallback.getCaptureImageFormat(), CAPTURE_FRAME_COUNT);
        ImageReader.OnImageAvailableListener imageListener =
                new CaptureImageListener(cameraMaskId, cameraStateCallback);
        imageReader.setOnImageAvailableListener(imageListener, captureProcessHandler);
        return Optional.of(new CameraCaptureInfo(cameraMaskId,
                imageReader, captureProcessThread, captureProcessHandler, imageListener));
    }

    /**
     * Create camera capture info
     *
     * @param size              camera config info
     * @param cameraStateCallback cameraCaptureInfo params
     * @return the camera capture info encapsulate in optional
     */
    public static Optional<CameraCaptureInfo> createCameraCaptureInfo(Size size,
            CameraStateCallback cameraStateCallback) {
        if (!isSizeValid(size) || cameraStateCallback == null) {
            MmiLog.error(TAG, "createCameraCaptureInfo error, invalid size or cameraStateCallback"
                    + " is null");
            return Optional.empty();
        }
        MmiLog.debug(TAG, "createCameraCaptureInfo, size: ", size);
        // The whole combined mask is used as the key here. The Map overload below splits it into
        // single bits instead.
        int multiCameraMaskId = cameraStateCallback.getMultiCameraMaskId();
        return createCameraCaptureInfo(multiCameraMaskId, size, cameraStateCallback);
    }

    /**
     * Create camera capture info
     *
     * @param size             camera config info
     * @param cameraStateCallback       cameraCaptureInfo params
     * @param cameraCaptureInfos   the cameraCaptureInfos to hold generated camera capture info
     */
    public static void createCameraCaptureInfo(Size size,
            CameraStateCallback cameraStateCallback,
            Map<Integer, CameraCaptureInfo> cameraCaptureInfos) {
        if (!isSizeValid(size) || cameraStateCallback == null || cameraCaptureInfos == null) {
            MmiLog.error(TAG, "createCameraCaptureInfo abort, size or cameraStateCallback or "
                    + "cameraCaptureInfos is invalid");
            return;
        }

        // Produces one entry per camera bit. For example, a mask id of 0x06 builds infos keyed 2
        // and 4.
        List<Integer> multiCameraMaskIds =
                getCameraMaskIds(cameraStateCallback.getMultiCameraMaskId());
        if (multiCameraMaskIds == null) {
            MmiLog.error(TAG, "createCameraCaptureInfo, multiCameraMaskIds is null");
            return;
        }

        MmiLog.debug(TAG, "createCameraCaptureInfo, target size: ", size);
        // An id whose info cannot be built is logged and left out of the map, so the map can hold
        // fewer entries than there are bits.
        for (Integer multiCameraMaskId : multiCameraMaskIds) {
            CameraCaptureInfo cameraCaptureInfo = createCameraCaptureInfo(
                    multiCameraMaskId, size, cameraStateCallback).orElse(null);
            if (cameraCaptureInfo == null) {
                MmiLog.error(TAG, "createCameraCaptureInfo error, size: ", size,
                        ", multiCameraMaskId: ", (multiCameraMaskId));
                continue;
            }
            cameraCaptureInfos.put(multiCameraMaskId, cameraCaptureInfo);
        }
    }

    /**
     * Release camera capture info
     *
     * @param cameraCaptureInfo captureInfo to be released
     */
    public static void releaseCameraCaptureInfo(CameraCaptureInfo cameraCaptureInfo) {
        if (cameraCaptureInfo == null) {
            MmiLog.warn(TAG, "releaseCameraCaptureInfo, cameraCaptureInfo is null, just return");
            return;
        }

        // The reader is closed first, with its listener detached. After that no new image
        // callbacks are queued on the thread that is about to quit.
        releaseImageReader(cameraCaptureInfo.getImageReader());

        HandlerThread handlerThread = cameraCaptureInfo.getCaptureProcessThread();
        if (handlerThread == null) {
            return;
        }

        // quitSafely lets messages already queued, including an image callback in progress, finish
        // before the looper stops.
        handlerThread.quitSafely();
        try {
            // Blocks the caller until the capture thread has ended. If interrupted, it returns
            // without waiting further, and the thread may still be running.
            handlerThread.join();
        } catch (InterruptedException e) {
            MmiLog.error(TAG, "releaseCameraCaptureInfo, interrupted exception occurs, cameraMask: ",
                    cameraCaptureInfo.getCameraMaskId());
        }
    }

    /**
     * Release image reader
     *
     * @param imageReader image reader
     */
    public static void releaseImageReader(ImageReader imageReader) {
        if (imageReader == null) {
            MmiLog.warn(TAG, "releaseImageReader, imageReader is null, just return");
            return;
        }
        MmiLog.debug(TAG, "releaseImageReader, imageReader is not null, release it first.");
        try {
            // The listener is cleared before close so no callback reaches a closed reader. An
            // IllegalStateException from either call is logged and swallowed.
            imageReader.setOnImageAvailableListener(null, null);
            imageReader.close();
        } catch (IllegalStateException e) {
            MmiLog.warn(TAG, "releaseImageReader error, illegal state");
        }
    }

    /**
     * Update builder surface
     *
     * @param builder      the capture request builder
     * @param surface      the surface to be updated
     * @param isAddTarget  the flag used to indicate method should add surface to builder or not
     */
    public static void updateBuilderSurface(CaptureRequest.Builder builder, Surface surface,
            boolean isAddTarget) {
        // A null builder or surface makes this a no-op, so the request targets stay unchanged.
        if (builder == null || surface == null) {
            MmiLog.warn(TAG, "updateBuilderSurface abort, builder or surface is null, do nothing");
            return;
        }
        MmiLog.debug(TAG, "updateBuilderSurface, surface: ", surface,
                ", isAddTarget: ", isAddTarget);
        if (isAddTarget) {
            builder.addTarget(surface);
        } else {
            builder.removeTarget(surface);
        }
    }

    /**
     * Create handle thread
     *
     * @param threadName thread name
     * @return the handler thread created
     */
    public static HandlerThread createHandlerThread(String threadName) {
        // The thread is started before it is returned because callers call getLooper() on it
        // straight away, and that needs a started thread.
        HandlerThread handlerThread = new HandlerThread(threadName);
        try {
            handlerThread.start();
        } catch (IllegalThreadStateException e) {
            /* This exception will never happen since create thread instance make sure that. */
            MmiLog.error(TAG, "createHandlerThread, start handlerThread failed for illegal thread "
                    + "state exception: ", threadName);
        }
        return handlerThread;
    }

    /**
     * Is len facing matched or not
     *
     * @param cameraPropInfo   the camera property
     * @param targetLenFacing  the target len facing
     * @return true for matched otherwise false
     */
    public static boolean isLenFacingMatched(CameraCharacteristics cameraPropInfo,
            int targetLenFacing) {
        if (cameraPropInfo == null) {
            MmiLog.error(TAG, "isLenFacingMatched error, cameraPropInfo is null");
            return false;
        }

        // If get throws, lenFacing stays null and the null check below returns false.
        Integer lenFacing = null;
        try {
            lenFacing = cameraPropInfo.get(CameraCharacteristics.LENS_FACING);
        } catch (IllegalArgumentException e) {
            MmiLog.error(TAG, "isLenFacingMatched error, camera access not allowed, "
                    + "targetLenFacing: ", targetLenFacing);
        }

        if (lenFacing == null) {
            MmiLog.error(TAG, "isLenFacingMatched error, lenFacing is null");
            return false;
        }

        // The Integer is unboxed here, so the comparison is by value.
        if (lenFacing != targetLenFacing) {
            MmiLog.warn(TAG, "isLenFacingMatched, lenFacing not match, lenFacing: ", lenFacing,
                    ", targetFacing: ", targetLenFacing);
            return false;
        }

        return true;
    }

    /**
     * Get physical camera id set
     *
     * @param cameraManager the camera manager
     * @param cameraId      the logical camera id
     * @return the physical camera id set
     */
    public static Set<String> getPhysicalCameraIds(CameraManager cameraManager, String cameraId) {
        // Null manager, empty id and lookup errors all return an empty set, so callers never
        // receive null from these paths.
        if (cameraManager == null || TextUtils.isEmpty(cameraId)) {
            MmiLog.error(TAG, "getPhysicalCameraIds init error, cameraManager is null "
                    + "or cameraId is empty, cameraId: ", cameraId);
            return Collections.emptySet();
        }
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            // For a camera that is not a logical multi-camera, the platform returns an empty set.
            return characteristics.getPhysicalCameraIds();
        } catch (IllegalArgumentException e) {
            MmiLog.error(TAG, "getPhysicalCameraIds error, illegal argument, cameraId: ", cameraId);
        } catch (CameraAccessException e) {
            MmiLog.error(TAG, "getPhysicalCameraIds error, camera access not allowed, cameraId: ",
                    cameraId);
        }

        // Reached only after one of the caught exceptions above.
        MmiLog.error(TAG, "getPhysicalCameraIds init error, should not be here, just return");
        return Collections.emptySet();
    }

    /**
     * Get camera mask ids
     *
     * @param multiCameraMaskId multi-camera mask id
     * @return the camera mask id list
     */
    public static List<Integer> getCameraMaskIds(int multiCameraMaskId) {
        List<Integer> resultMaskIds = new LinkedList<>();
        // only the low byte carries camera bits; scanning starts at bit 1
        int mask = multiCameraMaskId & 0xff;
        // Scanning starts at 2. Each bit found is cleared, so the loop ends once no camera bits
        // are left. Example: 0x1E gives [2, 4, 8, 16]. If bit 0 is set it is never cleared, so
        // mask never reaches zero. The loop then ends only when maskId shifts past 0x80000000 to
        // 0, after 31 steps. Example: 0x103 gives [2].
        for (int maskId = 2;
             mask != 0 && maskId != 0; maskId = maskId << 1) {
            if ((mask & maskId) != 0) {
                resultMaskIds.add(maskId);
                mask &= ~maskId;
            }
        }
        MmiLog.debug(TAG, "getCameraMaskIds, multiCameraMaskId: ", multiCameraMaskId,
                ", resultMaskIds: ", Arrays.toString(resultMaskIds.toArray(new Integer[0])));
        return resultMaskIds;
    }

    /**
     * Close image
     *
     * @param image the image to be closed
     */
    public static void closeImage(Image image) {
        if (image == null) {
            MmiLog.warn(TAG, "closeImage abort, image is null, just return");
            return;
        }
        try {
            image.close();
        } catch (IllegalStateException e) {
            MmiLog.error(TAG, "closeImage error, illegal state");
        }
    }

    /**
     * Send capture request
     *
     * @param capSession capture session
     * @param builder    capture request builder
     * @param listener   capture listener
     * @param handler    handler for capture meta data
     * @return the capture result
     */
    public static boolean sendCaptureRequest(CameraCaptureSession capSession,
            CaptureRequest.Builder builder, CameraCaptureSession.CaptureCallback listener, Handler handler) {
        // Returns false on null input or when the capture call throws, so callers can rely on true
        // meaning the request was queued.
        if (builder == null || capSession == null) {
            MmiLog.error(TAG, "sendCaptureRequest false,"
                    + " builder or session is null, builder: ", builder);
            return false;
        }
        try {
            capSession.capture(builder.build(), listener, handler);
            MmiLog.debug(TAG, "sendCaptureRequest");
        } catch (CameraAccessException e) {
            MmiLog.error(TAG, "sendCaptureRequest fail, camera access error");
            return false;
        } catch (IllegalStateException e) {
            MmiLog.error(TAG, "sendCaptureRequest fail, illegal state error");
            return false;
        } catch (IllegalArgumentException e) {
            MmiLog.error(TAG, "sendCaptureRequest fail, illegal argument error");
            return false;
        }
        return true;
    }

    /**
     * Send repeating request
     *
     * @param capSession capture session
     * @param builder    capture request builder
     * @param listener   capture listener
     * @param handler    handler for capture meta data
     */
    public static void sendRepeatRequest(CameraCaptureSession capSession,
            CaptureRequest.Builder builder, CameraCaptureSession.CaptureCallback listener, Handler handler) {
        if (builder == null || capSession == null) {
            MmiLog.error(TAG, "sendRepeatingRequest fail,"
                + " builder or session is null, builder: ", builder);
            return;
        }
        try {
            // The current repeating request is stopped before the new one is set. If stopRepeating
            // throws, the new request is not sent. Failures are only logged; the caller gets no
            // result.
            capSession.stopRepeating();
            capSession.setRepeatingRequest(builder.build(), listener, handler);

            MmiLog.debug(TAG, "Send repeating request request");
        } catch (CameraAccessException e) {
            MmiLog.error(TAG, "sendRepeatingRequest fail, camera access error");
        } catch (IllegalStateException e) {
            MmiLog.error(TAG, "sendRepeatingRequest fail, illegal state error");
        } catch (IllegalArgumentException e) {
            MmiLog.error(TAG, "sendRepeatingRequest fail, illegal argument error");
        }
    }

    /**
     * Camera state callback
     */
    public interface CameraStateCallback {
        /**
         * For getting multi camera mask id
         *
         * @return multi camera mask id
         */
        int getMultiCameraMaskId();

        /**
         * Get target len facing
         *
         * @return the target len facing
         */
        int getTargetLenFacing();

        /**
         * Get capture image format
         *
         * @return the capture image format
         */
        int getCaptureImageFormat();

        /**
         * Get capture image preview format
         *
         * @return the capture image preview format
         */
        int getCaptureImagePreviewFormat();

        /**
         * When camera open success
         */
        void onOpenSuccess();

        /**
         * When camera open failed
         *
         * @param cause camera open failed cause
         */
        void onOpenFailed(String cause);

        /**
         * When picture has been taken
         *
         * @param image image result
         */
        void onPictureTaken(Image image);

        /**
         * When preview data changed
         *
         * @param result capture result
         * @param isFirstFrame whether it is the first frame since the preview started
         */
        void onPreview(CaptureResult result, boolean isFirstFrame);

        /**
         * When camera process preview frame
         *
         * @param image image result
         */
        void onProcessPreviewFrame(Image image);

        /**
         * When camera preview focus status changed
         *
         * @param afState af state
         */
        void onAutoFocus(int afState);
    }

    /**
     * Preview capture image listener
     */
    public static class PreviewCaptureImageListener implements ImageReader.OnImageAvailableListener {
        private int mCameraMaskId;
        private CameraStateCallback mCameraStateCallback;

        public PreviewCaptureImageListener(int cameraMaskId,
                CameraStateCallback cameraStateCallback) {
            mCameraMaskId = cameraMaskId;
            mCameraStateCallback = cameraStateCallback;
        }

        @Override
        public void onImageAvailable(ImageReader reader) {
            if (reader == null || mCameraStateCallback == null) {
                MmiLog.error(TAG, "PreviewCaptureImageListener onImageAvailable abort, the "
                        + "reader or mCameraStateCallback is null");
                return;
            }

            Image image = null;
            try {
                // acquireNextImage throws IllegalStateException when maxImages images are already
                // acquired. That case is logged, and this frame is not delivered.
                image = reader.acquireNextImage();
                if (image == null) {
                    MmiLog.error(TAG, "PreviewCaptureImageListener onImageAvailable abort, "
                            + "image is null, mCameraMaskId: ", mCameraMaskId);
                    return;
                }
                // The image is closed right after this call returns. The callback must copy any
                // data it needs before returning and must not keep the Image.
                mCameraStateCallback.onProcessPreviewFrame(image);
            } catch (IllegalStateException e) {
                MmiLog.error(TAG, "PreviewCaptureImageListener onImageAvailable error, "
                        + "illegal state");
            } finally {
                // Runs on every path, including the null-image return. Closing null only logs a
                // warning.
                closeImage(image);
            }
        }
    }

    /**
     * Camera capture image listener
     */
    public static class CaptureImageListener implements ImageReader.OnImageAvailableListener {
        private int mCameraMaskId;
        private CameraStateCallback mCameraStateCallback;

        public CaptureImageListener(int cameraMaskId, CameraStateCallback cameraStateCallback) {
            mCameraMaskId = cameraMaskId;
            mCameraStateCallback = cameraStateCallback;
        }

        @Override
        public void onImageAvailable(ImageReader reader) {
            if (reader == null || mCameraStateCallback == null) {
                MmiLog.error(TAG, "CaptureImageListener onImageAvailable abort, the reader or "
                        + "mCameraStateCallback is null");
                return;
            }

            Image image = null;
            try {
                image = reader.acquireNextImage();
                if (image == null) {
                    MmiLog.error(TAG, "CaptureImageListener onImageAvailable abort, image is "
                            + "null, mCameraMaskId: ", mCameraMaskId);
                    return;
                }
                MmiLog.debug(TAG, "CaptureImageListener onImageAvailable, mCameraMaskId: ",
                        mCameraMaskId);
                // As with preview frames, the image is closed in the finally block below, so
                // onPictureTaken must not hold onto it after returning.
                mCameraStateCallback.onPictureTaken(image);
            } catch (IllegalStateException e) {
                MmiLog.error(TAG, "CaptureImageListener onImageAvailable error, illegal state");
            } finally {
                closeImage(image);
            }
        }
    }

    /**
     * Camera capture info
     */
    public static class CameraCaptureInfo {
        private int mCameraMaskId;
        private ImageReader mImageReader;
        private HandlerThread mCaptureProcessThread;
        private Handler mCaptureProcessHandler;
        private ImageReader.OnImageAvailableListener mImageListener;

        /**
         * Built only by the factory methods of this class. The handler and listener are kept
         * referenced for the life of the info but are not exposed.
         */
        private CameraCaptureInfo(int cameraMaskId, ImageReader imageReader,
                                  HandlerThread captureProcessThread,
                                  Handler handler,
                                  ImageReader.OnImageAvailableListener imageListener) {
            mCameraMaskId = cameraMaskId;
            mImageReader = imageReader;
            mCaptureProcessThread = captureProcessThread;
            mCaptureProcessHandler = handler;
            mImageListener = imageListener;
        }

        /**
         * Get camera mask id
         *
         * @return camera mask id
         */
        public int getCameraMaskId() {
            return mCameraMaskId;
        }


        /**
         * Get image reader
         *
         * @return image reader
         */
        public ImageReader getImageReader() {
            return mImageReader;
        }

        /**
         * Get capture process thread
         *
         * @return capture process thread
         */
        public HandlerThread getCaptureProcessThread() {
            return mCaptureProcessThread;
        }
    }
}
