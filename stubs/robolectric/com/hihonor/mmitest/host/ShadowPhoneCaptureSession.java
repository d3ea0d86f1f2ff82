package com.hihonor.mmitest.host;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.hihonor.mmitest.host.ShadowPhoneImageReader.PhoneImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;

/**
 * Stand-in for the phone's camera pipeline under Robolectric: Robolectric's capture session takes requests but
 * never completes one, so no result or image ever arrives, and it cannot abort captures. This one runs a
 * repeating request every frame (33 ms of the main looper's clock) and a single capture one frame after it is
 * sent, on the main thread, as the phone does for the null handler the app passes. Each completed request gets
 * a result with what the phone's camera answers to it, and each image reader among its targets an image.
 * <p>The answers are a healthy phone's; a run changes one with a system property {@code hnmmi.camera.<tag>},
 * the last part of the vendor result tag's name (for example {@code hnmmi.camera.hw-otp-check=3}).
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowPhoneCaptureSession extends ShadowCameraCaptureSessionImpl {
    private static final long FRAME_MS = 33L;

    private static final String ANSWER = "hnmmi.camera.";

    private static final String METADATA = "com.hihonor.capture.metadata.";

    /**
     * The MMI test modes the phone's camera runs, each the request tag that switches it on and the mode its
     * result (tag mmiTestFeatureResult: [result, mode, 0, 0]) reports.
     */
    private static final String[] TEST_MODES = {"mmiAfcMode", "hw-mmi-camera-pdaf-verification-mode",
        "hw-dual-camera-verification-mode", "hw-mmi-hdc_calib", null, "mmiOisVcmCalibMode", "mmiPdOffsetCalibMode",
        "hw-mmi-ir-camera", "dfFactoryMode", "hw-mmi-accessory-camera", "hw-mmi-gray-value-mode",
        "hw-mmi-flicker_test", "hw-mmi-tof_offset_calib", "hw-mmi-tof_depth_check", "hn-mmi-infrared-light-mode"};

    /** The mode of the laser calibration, switched on by the int tag hw_laser_calibrate. */
    private static final int LASER_MODE = 4;

    @RealObject
    private CameraCaptureSessionImpl mSession;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mFrame = this::nextFrame;

    private CaptureRequest mRepeating;

    private CameraCaptureSession.CaptureCallback mRepeatingCallback;

    private int mAfState = CaptureResult.CONTROL_AF_STATE_INACTIVE;

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
            Handler handler) {
        mRepeating = request;
        mRepeatingCallback = callback;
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
            ShadowPhoneImageReader.send(target, this::image);
        }
    }

    /** What the phone's camera answers to a request. */
    private TotalCaptureResult answer(CaptureRequest request) {
        TotalCaptureResultBuilder result = TotalCaptureResultBuilder.newBuilder();
        Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
            result.set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN);
            mAfState = answer("afState", CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
        } else {
            if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL) {
                mAfState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
            }
            result.set(CaptureResult.CONTROL_AF_STATE, mAfState);
        }
        result.set(new CaptureResult.Key<>(METADATA + "hw-otp-check", int.class), answer("hw-otp-check", 0));
        Byte syncCamera = request.get(new CaptureRequest.Key<>(METADATA + "mmiWiredSyncTestMode", byte.class));
        if (syncCamera != null && syncCamera != 0) {
            result.set(new CaptureResult.Key<>(METADATA + "mmiWiredSyncTestResult", byte.class),
                    (byte) answer("mmiWiredSyncTestResult", syncCamera));
        }
        calibration(request, result, "hw-mmi-tof_cec_calib", "hw-mmi-tof_cec_calib_result");
        calibration(request, result, "hwMmiSwingModeFlag", "hw-mmi-swing-ir-led-result");
        int mode = testMode(request);
        if (mode >= 0) {
            result.set(new CaptureResult.Key<>(METADATA + "mmiTestFeatureResult", int[].class),
                    new int[] {answer("mmiTestFeatureResult", 0), mode, 0, 0});
        }
        return result.build();
    }

    /** Answers a calibration that a request switches on by a byte tag with its byte result tag. */
    private static void calibration(CaptureRequest request, TotalCaptureResultBuilder result, String tag,
            String resultTag) {
        Byte state = request.get(new CaptureRequest.Key<>(METADATA + tag, byte.class));
        if (state != null && state != 0) {
            result.set(new CaptureResult.Key<>(METADATA + resultTag, byte.class), (byte) answer(resultTag, 0));
        }
    }

    /** The MMI test mode a request switches on, or -1. */
    private static int testMode(CaptureRequest request) {
        for (int mode = 0; mode < TEST_MODES.length; mode++) {
            Byte state = TEST_MODES[mode] == null ? null
                    : request.get(new CaptureRequest.Key<>(METADATA + TEST_MODES[mode], byte.class));
            if (state != null && state != 0) {
                return mode;
            }
        }
        Integer laser = request.get(new CaptureRequest.Key<>(METADATA + "hw_laser_calibrate", int.class));
        return laser != null && laser != 0 ? LASER_MODE : -1;
    }

    private static int answer(String tag, int healthy) {
        return Integer.parseInt(System.getProperty(ANSWER + tag, String.valueOf(healthy)));
    }

    /** An image of what the camera sees, in a reader's format and size. */
    private PhoneImage image(int format, int width, int height) {
        if (format == ImageFormat.JPEG) {
            return new PhoneImage(format, width, height, new Object[][] {{new byte[] {(byte) 0xff, (byte) 0xd8,
                (byte) 0xff, (byte) 0xd9}, 0, 0}});
        }
        return new PhoneImage(format, width, height, new Object[][] {{new byte[width * height * 2], width * 2, 2}});
    }
}
