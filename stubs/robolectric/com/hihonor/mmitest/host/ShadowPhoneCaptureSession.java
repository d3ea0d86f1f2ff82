package com.hihonor.mmitest.host;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.hihonor.mmitest.host.ShadowPhoneImageReader.PhoneImage;
import com.hihonor.mmitest.host.ShadowPhoneImageReader.PhonePlane;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the phone's camera pipeline under Robolectric: Robolectric's capture session takes requests but
 * never completes one, so no result or image ever arrives, and it cannot abort captures. This one runs a
 * repeating request every frame (33 ms of the main looper's clock) and a single capture one frame after it is
 * sent, on the main thread, as the phone does for the null handler the app passes. Each completed request gets
 * a result with what the phone's camera answers to it, and each image reader among its targets an image.
 * <p>The answers are a healthy phone's; a run changes one with a system property {@code hnmmi.camera.<tag>},
 * the last part of the result tag's name (for example {@code hnmmi.camera.hw-otp-check=3}, or
 * {@code hnmmi.camera.afState=5} for a lens that does not focus), or of the EXIF tag ImageDescription of the
 * dual flash pictures.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowPhoneCaptureSession extends ShadowCameraCaptureSessionImpl {
    private static final long FRAME_MS = 33L;

    private static final String ANSWER = "hnmmi.camera.";

    private static final String METADATA = "com.hihonor.capture.metadata.";

    /**
     * The MMI test modes the phone's camera runs, by the mode its result reports (tag mmiTestFeatureResult:
     * [result, mode, test run, 0]): the byte request tag that switches each on.
     */
    private static final String[] TEST_MODES = {"mmiAfcMode", "hw-mmi-camera-pdaf-verification-mode",
        "hw-dual-camera-verification-mode", "hw-mmi-hdc_calib", null, "mmiOisVcmCalibMode", "mmiPdOffsetCalibMode",
        "hw-mmi-ir-camera", "dfFactoryMode", "hw-mmi-accessory-camera", "hw-mmi-gray-value-mode",
        "hw-mmi-flicker_test", "hw-mmi-tof_offset_calib", "hw-mmi-tof_depth_check", "hn-mmi-infrared-light-mode"};

    /** The mode of the laser calibration, switched on by the int tag hw_laser_calibrate. */
    private static final int LASER_MODE = 4;

    /** The contrast the phone's AF measurement reports for a scene in focus and one out of focus. */
    private static final int SHARP_CONTRAST = 860;

    private static final int FLAT_CONTRAST = 120;

    /** The side of the squares of the test chart the camera sees, in pixels. */
    private static final int CHART_SQUARE = 8;

    /** Numbers the MMI test runs: each repeating request starts one, and its results carry the number. */
    private static int sTestRun;

    @RealObject
    private CameraCaptureSessionImpl mSession;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mFrame = this::nextFrame;

    private CaptureRequest mRepeating;

    private CameraCaptureSession.CaptureCallback mRepeatingCallback;

    /** The frames the repeating request has completed. */
    private int mRepeatingFrames;

    private int mAfState = CaptureResult.CONTROL_AF_STATE_INACTIVE;

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
            Handler handler) {
        mRepeating = request;
        mRepeatingCallback = callback;
        mRepeatingFrames = 0;
        sTestRun++;
        mHandler.removeCallbacks(mFrame);
        mHandler.postDelayed(mFrame, FRAME_MS);
        return 1;
    }

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        mHandler.postAtTime(() -> complete(request, callback), this, SystemClock.uptimeMillis() + FRAME_MS);
        return 1;
    }

    @Implementation
    protected void stopRepeating() {
        mRepeating = null;
        mHandler.removeCallbacks(mFrame);
    }

    @Implementation
    protected void abortCaptures() {
        stopRepeating();
        mHandler.removeCallbacksAndMessages(this);
    }

    @Implementation
    @Override
    protected void close() {
        abortCaptures();
        super.close();
    }

    private void nextFrame() {
        if (mRepeating != null) {
            mRepeatingFrames++;
            complete(mRepeating, mRepeatingCallback);
            mHandler.postDelayed(mFrame, FRAME_MS);
        }
    }

    private void complete(CaptureRequest request, CameraCaptureSession.CaptureCallback callback) {
        TotalCaptureResult result = answer(request);
        if (callback != null) {
            callback.onCaptureCompleted(mSession, request, result);
        }
        for (Surface target : request.getTargets()) {
            ShadowPhoneImageReader.send(target, reader -> image(request, reader));
        }
    }

    /** What the phone's camera answers to a request. */
    private TotalCaptureResult answer(CaptureRequest request) {
        TotalCaptureResultBuilder result = TotalCaptureResultBuilder.newBuilder();
        int afState = focus(request);
        result.set(CaptureResult.CONTROL_AF_STATE, afState);
        result.set(new CaptureResult.Key<>(METADATA + "hw-otp-check", int.class), answer("hw-otp-check", 0));
        Integer contrast = request.get(new CaptureRequest.Key<>(METADATA + "hw-af-mmi-control-enable", int.class));
        if (contrast != null && contrast == 1) {
            // [count, 1 far (before AF) or 2 near (AF locked), pass (1) or fail (0), contrast]
            boolean near = afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                    || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED;
            boolean sharp = afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
            result.set(new CaptureResult.Key<>(METADATA + "hw-af-mmi-contrast-result-value", int[].class),
                    new int[] {1, near ? 2 : 1, !near || sharp ? 1 : 0, sharp ? SHARP_CONTRAST : FLAT_CONTRAST});
        }
        byte syncCamera = state(request, "mmiWiredSyncTestMode");
        // The sync of the two sensors is measured over the frames that run the mode: none on the first.
        if (syncCamera != 0 && mRepeatingFrames > 1) {
            answerByte(result, "mmiWiredSyncTestResult", syncCamera);
        }
        if (state(request, "hw-mmi-tof_cec_calib") != 0) {
            answerByte(result, "hw-mmi-tof_cec_calib_result", 0);
        }
        if (state(request, "hwMmiSwingModeFlag") != 0) {
            answerByte(result, "hw-mmi-swing-ir-led-result", 0);
        }
        if (state(request, "hw-mmi-blc_calib_test") != 0) {
            result.set(new CaptureResult.Key<>(METADATA + "mmiBLCCalibResult", byte[].class),
                    new byte[] {(byte) answer("mmiBLCCalibResult", 0)});
        }
        if (state(request, "ReadITOCapFacFlag") == 2) {
            answerByte(result, "ReadITOCapFacFlag", 1);
        }
        if (state(request, "hw-mmi-accessory-camera") != 0) {
            answerByte(result, "hw_face_detector_env_state", 1);
        }
        if (request.get(new CaptureRequest.Key<>(METADATA + "dualFlashMode", int.class)) != null) {
            answerByte(result, "hw_mmi_env_state", 1);
        }
        int mode = testMode(request);
        if (mode >= 0) {
            result.set(new CaptureResult.Key<>(METADATA + "mmiTestFeatureResult", int[].class),
                    new int[] {answer("mmiTestFeatureResult", 0), mode, sTestRun, 0});
        }
        return result.build();
    }

    /** The value of a byte tag of a request, 0 when it is not set. */
    private static byte state(CaptureRequest request, String tag) {
        Byte value = request.get(new CaptureRequest.Key<>(METADATA + tag, byte.class));
        return value == null ? 0 : value;
    }

    /** Puts the phone's answer (healthy, unless the run gives another) to a byte result tag. */
    private static void answerByte(TotalCaptureResultBuilder result, String tag, int healthy) {
        result.set(new CaptureResult.Key<>(METADATA + tag, byte.class), (byte) answer(tag, healthy));
    }

    /** The MMI test mode a request switches on, or -1. */
    private static int testMode(CaptureRequest request) {
        for (int mode = 0; mode < TEST_MODES.length; mode++) {
            if (TEST_MODES[mode] != null && state(request, TEST_MODES[mode]) != 0) {
                return mode;
            }
        }
        Integer laser = request.get(new CaptureRequest.Key<>(METADATA + "hw_laser_calibrate", int.class));
        return laser != null && laser != 0 ? LASER_MODE : -1;
    }

    /**
     * The lens: a request that sets it by hand (AF off, or the vendor manual focus mode) drops any focus lock;
     * an AF trigger scans, and the frames after it are locked (focused, unless the run says otherwise).
     */
    private int focus(CaptureRequest request) {
        Integer afMode = request.get(CaptureRequest.CONTROL_AF_MODE);
        Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        if ((afMode != null && afMode == CaptureRequest.CONTROL_AF_MODE_OFF) || state(request, "manualFocusMode") == 1
                || (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL)) {
            mAfState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        } else if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
            mAfState = answer("afState", CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
            return CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN;
        }
        return mAfState;
    }

    private static int answer(String tag, int healthy) {
        return Integer.parseInt(System.getProperty(ANSWER + tag, String.valueOf(healthy)));
    }

    /**
     * An image of what the camera sees, a black and white chart, in a reader's format and size: sharp while the
     * lens is locked in focus, an even gray otherwise. JPEG images are a minimal JPEG stream; the pictures of
     * the dual flash (color temperature) check carry the check's result in their EXIF image description. Depth
     * images are empty (2 bytes a pixel).
     */
    private Image image(CaptureRequest request, ImageReader reader) {
        int format = reader.getImageFormat();
        int width = reader.getWidth();
        int height = reader.getHeight();
        if (format == ImageFormat.JPEG) {
            Integer flashPicture = request.get(
                    new CaptureRequest.Key<>(METADATA + "hw-dual-flash-picture-index", int.class));
            String description = flashPicture == null ? null : String.valueOf(answer("ImageDescription", 0));
            return new PhoneImage(format, width, height, new PhonePlane(jpeg(description), 0, 0));
        }
        if (format != ImageFormat.YUV_420_888) {
            return new PhoneImage(format, width, height, new PhonePlane(new byte[width * height * 2], width * 2, 2));
        }
        byte[] luma = new byte[width * height];
        boolean sharp = mAfState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
        for (int i = 0; i < luma.length; i++) {
            boolean white = ((i % width / CHART_SQUARE) + (i / width / CHART_SQUARE)) % 2 == 0;
            luma[i] = (byte) (!sharp ? 128 : white ? 220 : 40);
        }
        byte[] chroma = new byte[width * height / 4];
        Arrays.fill(chroma, (byte) 128);
        return new PhoneImage(format, width, height, new PhonePlane(luma, width, 1),
                new PhonePlane(chroma, width / 2, 1), new PhonePlane(chroma.clone(), width / 2, 1));
    }

    /** A minimal JPEG stream: start, an EXIF segment with the image description if one is given, end. */
    private static byte[] jpeg(String description) {
        if (description == null) {
            return new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9};
        }
        byte[] ascii = description.getBytes(StandardCharsets.US_ASCII);
        // Ended by NUL, and longer than 4 bytes so that it stands after the directory, not in its entry.
        byte[] text = Arrays.copyOf(ascii, Math.max(ascii.length + 1, 5));
        // SOI, APP1 marker and length, "Exif", a little-endian TIFF header, one directory entry
        // (ImageDescription, ASCII, at offset 26), no next directory, the text, EOI.
        ByteBuffer jpeg = ByteBuffer.allocate(40 + text.length).order(ByteOrder.BIG_ENDIAN);
        jpeg.putShort((short) 0xffd8).putShort((short) 0xffe1).putShort((short) (34 + text.length))
                .put("Exif\0\0II".getBytes(StandardCharsets.US_ASCII))
                .order(ByteOrder.LITTLE_ENDIAN).putShort((short) 42).putInt(8)
                .putShort((short) 1).putShort((short) 0x010e).putShort((short) 2).putInt(text.length).putInt(26)
                .putInt(0).put(text).order(ByteOrder.BIG_ENDIAN).putShort((short) 0xffd9);
        return jpeg.array();
    }
}
