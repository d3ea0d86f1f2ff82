package com.hihonor.mmitest.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Size;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the phone's cameras under Robolectric: Robolectric's camera service has none. This one gives the
 * camera service the phone's cameras, with the characteristics and the vendor configuration tags the MMI items
 * read, as soon as the service is made, so that every run (the start and the tests) sees the same phone. The
 * system property "hnmmi.camera.IrDetectionCameraId" changes the back camera's IR detection camera mask.
 * <ul>
 * <li>"0": the back logical camera (physical "2" main, "3" wide, "4" tele), auto focus</li>
 * <li>"1": the front camera, fixed focus</li>
 * <li>"5": the front ToF (depth) camera</li>
 * </ul>
 */
@Implements(CameraManager.class)
public class ShadowPhoneCameraManager extends ShadowCameraManager {
    private static final String CAPABILITY = "com.hihonor.device.capabilities.";

    /** The HAL formats of the stream configurations: JPEG and YUV_420_888 outputs. */
    private static final int BLOB = 0x21;

    private static final int YCBCR_420_888 = 0x23;

    @RealObject
    private CameraManager mManager;

    @Implementation
    protected void __constructor__(Context context) {
        Shadow.invokeConstructor(CameraManager.class, mManager, ClassParameter.from(Context.class, context));
        try {
            if (getCameraIdList().length == 0) {
                addCameras();
            }
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void addCameras() {
        CameraCharacteristics back = camera(CameraMetadata.LENS_FACING_BACK, "2\u00003\u00004");
        set(back, CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
                new int[] {CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO});
        // Preview modes, the mono and the tele camera: dual, tele and configured preview items
        vendor(back, "availbaleDualPrimary", new byte[] {0, 2, 3});
        vendor(back, "AFSecondAvailableModes", (byte) 1);
        vendor(back, "AFThirdAvailableModes", new int[] {0, 1});
        vendor(back, "hwThirdSensorJpegSize", new int[] {3264, 2448});
        vendor(back, "hwSubSensorJpegSize", new int[] {3264, 2448});
        text(back, "mmiPreviewConfig", "Main:2:1,Wide:4:0");
        // Feature lists: key features, features, common features, ToF CEC
        text(back, "mmiTestFeatureSupported", "AFC FLICKER,OIS");
        text(back, "mmiTestFeaturesFocusSupported", "0 1,0");
        text(back, "mmiTestFeaturesCaptureNum", "0 1,0");
        text(back, "mmiTestFeature2Supported", "PDAF OIS");
        text(back, "mmiTestFeature2CameraId", "2:Main 4:Wide");
        text(back, "mmiCommonFeaturesSupported", "FLICKER");
        text(back, "mmiCommonFeaturesIdName", "6:Main");
        text(back, "mmiCommonFeaturesCaptureNum", "1");
        text(back, "hwMmiTestTofCecConfig", "Main:2:0,Wide:4:100");
        // HDC calibration, AF contrast and focus checks, IR detection
        text(back, "hwHdcCameraId", "MainWide:6");
        text(back, "hwHdcCaptureNum", "2");
        text(back, "hwHdcAfMode", "1");
        vendor(back, "hwHdcAvailableJpegSize", new int[] {4000, 3000});
        vendor(back, "mmiHdcDelaySupported", 200);
        vendor(back, "hw-af-mmi-control-supported", 1);
        vendor(back, "manualFocusSupported", (byte) 1);
        vendor(back, "manualVcmStartValue", 100);
        vendor(back, "manualVcmEndValue", 900);
        text(back, "hw-af-mmi-macro-configs", "Main:2,Wide:4");
        text(back, "IrDetectionDelayTime", "500");
        text(back, "IrDetectionCameraId", System.getProperty("hnmmi.camera.IrDetectionCameraId", "2"));
        addCamera("0", back);

        CameraCharacteristics front = camera(CameraMetadata.LENS_FACING_FRONT, null);
        set(front, CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AF_MODE_OFF});
        vendor(front, "availbaleDualPrimary", new byte[] {0, 2});
        vendor(front, "AFSecondAvailableModes", (byte) 0);
        vendor(front, "AFThirdAvailableModes", new int[] {0});
        text(front, "hwDFWiredSyncSupported", "1");
        text(front, "mmiPreviewConfig", "Front:1:0");
        text(front, "mmiTestFeatureSupported", "AFC");
        text(front, "mmiTestFeature2Supported", "AFC");
        text(front, "hwMmiTestTofCecConfig", "Front:1:0");
        text(front, "hwMmiTestSwingConfig", "Swing:1:0");
        text(front, "hwHdcCaptureNum", "1");
        // IR camera, face detector (projector on mask 2), structured light, gray value
        text(front, "mmi2IRTestFeaturesSupported", "IR_FLOOD_FLASH,IR_PROJECTOR_FLASH_SH");
        text(front, "hwAccessoriesCameraId", "1 2");
        vendor(front, "mmiIrcDelaySupported", 300);
        text(front, "dfFactoryDeviceCaptureTimeDelay", "0.5");
        text(front, "grayValueTestPara", "1,1");
        vendor(front, "grayValueCaptureDelay", 200);
        addCamera("1", front);

        CameraCharacteristics tof = camera(CameraMetadata.LENS_FACING_FRONT, null);
        set(tof, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT});
        text(tof, "mmiTestSingleTofFeatureConfig", "offset:1,verify:0");
        addCamera("5", tof);

        // The physical back cameras, each with its bit of the multi-camera mask (2, 4, 8)
        for (int physical = 2; physical <= 4; physical++) {
            CameraCharacteristics characteristics = camera(CameraMetadata.LENS_FACING_BACK, null);
            set(characteristics, new CameraCharacteristics.Key<>(CAPABILITY + "specMultiCameraMask", Integer.class),
                    1 << (physical - 1));
            addCamera(String.valueOf(physical), characteristics);
        }
    }

    /** A camera with its facing, its stream sizes and, for a logical camera, its physical cameras. */
    private static CameraCharacteristics camera(int facing, String physicalIds) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        set(characteristics, CameraCharacteristics.LENS_FACING, facing);
        if (physicalIds == null) {
            set(characteristics, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        } else {
            set(characteristics, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA});
            set(characteristics, CameraCharacteristics.LOGICAL_MULTI_CAMERA_PHYSICAL_IDS,
                    physicalIds.getBytes(StandardCharsets.UTF_8));
        }
        set(characteristics, CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, 0.5f);
        set(characteristics, CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(new Size(1440, 1080))
                        .addOutputSize(new Size(1920, 1080))
                        .addOutputSize(new Size(640, 480))
                        .addOutputSize(BLOB, new Size(4000, 3000))
                        .addOutputSize(BLOB, new Size(1440, 1080))
                        .addOutputSize(YCBCR_420_888, new Size(640, 480))
                        .build());
        return characteristics;
    }

    private static <T> void set(CameraCharacteristics characteristics, CameraCharacteristics.Key<T> key, T value) {
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(key, value);
    }

    /** Sets a vendor configuration tag that the phone gives as text. */
    private static void text(CameraCharacteristics characteristics, String tag, String value) {
        vendor(characteristics, tag, value.getBytes(StandardCharsets.UTF_8));
    }

    /** Sets a vendor configuration tag of the value's type (byte, int, byte[] or int[]). */
    @SuppressWarnings("unchecked")
    private static <T> void vendor(CameraCharacteristics characteristics, String tag, T value) {
        Class<T> type = (Class<T>) (value instanceof Byte ? byte.class
                : value instanceof Integer ? int.class : value.getClass());
        set(characteristics, new CameraCharacteristics.Key<>(CAPABILITY + tag, type), value);
    }
}
