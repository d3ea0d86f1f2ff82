package com.hihonor.mmitest.items.camera;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;

import com.hihonor.mmitest.R;

import org.junit.Test;

/** The items with the camera's lights: IR, structured light, eye tracker, face detector, flash color, gray value. */
public class CameraLightItemsTest extends CameraItemTestBase {
    /** The IR flood flash passes at once, the projector's safety check on the camera's flag. */
    @Test
    public void irCameraTest() {
        open("IR Camera Test");
        mPhone.pass(2000L);
        next();
        mPhone.pass(2100L);
        next();
        assertPassed("IR Camera Test");

        System.setProperty("hnmmi.camera.ReadITOCapFacFlag", "2");
        open("IR Camera Test");
        mPhone.pass(2000L);
        next();
        mPhone.pass(200L);
        assertFailed("IR Camera Test", 702094104);
    }

    /**
     * Two pictures of the IR detection, each judged by the camera, the second only after the configured delay; a
     * failed check fails it.
     */
    @Test
    public void irFlashlightTest() {
        open("IR Flashlight Test");
        next();
        mPhone.pass(300L);
        assertEquals(IrFlashlightTest.class, mPhone.top().getClass());
        mPhone.pass(1200L);
        assertPassed("IR Flashlight Test");

        System.setProperty("hnmmi.camera.mmiTestFeatureResult", "4");
        open("IR Flashlight Test");
        next();
        mPhone.pass(500L);
        assertFailed("IR Flashlight Test", 702127104);
    }

    /** An IR camera mask that is no byte fails the IR flashlight with its parameter code. */
    @Test
    public void irFlashlightFailsOnUnreadableCameraMask() {
        System.setProperty("hnmmi.camera.IrDetectionCameraId", "128");
        open("IR Flashlight Test");
        assertFailed("IR Flashlight Test", 702127102);
    }

    /**
     * Closed over the hall magnet the structured light camera takes its picture, then the ToF sensor is
     * calibrated near and far and reads 60 cm and 10 cm; a failed calibration fails it.
     */
    @Test
    public void cameraStructureLightTest() {
        open("Structured Light Camera Test");
        mPhone.sense(65538, 1f);
        mPhone.pass(200L);
        next();
        mPhone.pass(1000L);
        next();
        mPhone.pass(200L);
        next();
        mPhone.pass(200L);
        next();
        mPhone.sense(65555, 0f, 600f);
        next();
        mPhone.sense(65555, 0f, 100f);
        mPhone.pass(200L);
        assertPassed("Structured Light Camera Test");

        System.setProperty("hnmmi.getSensorCalibrateResultNative.8", "1");
        open("Structured Light Camera Test");
        mPhone.sense(65538, 1f);
        mPhone.pass(200L);
        next();
        mPhone.pass(1000L);
        next();
        mPhone.pass(200L);
        assertFailed("Structured Light Camera Test", 702086104);
    }

    /** Held over the compass magnet, the eye tracker's IR picture passes; a failed result fails it. */
    @Test
    public void eyeTrackerTest() {
        open("Eye Tracker Test");
        for (int i = 0; i < 3; i++) {
            mPhone.sense(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, 0f, 0f, 2000f);
        }
        next();
        mPhone.pass(600L);
        assertPassed("Eye Tracker Test");

        System.setProperty("hnmmi.camera.mmiTestFeatureResult", "4");
        open("Eye Tracker Test");
        for (int i = 0; i < 3; i++) {
            mPhone.sense(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, 0f, 0f, 2000f);
        }
        next();
        mPhone.pass(600L);
        assertFailed("Eye Tracker Test", 702082102);
    }

    /** The face detector's projector picture passes; a dark environment the camera reports fails it. */
    @Test
    public void faceDetectorTest() {
        open("Face Detector Test");
        next();
        mPhone.pass(600L);
        assertPassed("Face Detector Test");

        System.setProperty("hnmmi.camera.hw_face_detector_env_state", "0");
        open("Face Detector Test");
        next();
        assertFailed("Face Detector Test", 702093102);
    }

    /**
     * Eight dual flash pictures, each judged by its EXIF description; a warm flash failure fails it, and so does an
     * unlisted result code.
     */
    @Test
    public void flashColorTemperatureTest() {
        open("Flash Color Temperature Test");
        mPhone.click(R.id.action_button);
        mPhone.pass(2500L);
        assertPassed("Flash Color Temperature Test");

        System.setProperty("hnmmi.camera.ImageDescription", "3");
        open("Flash Color Temperature Test");
        mPhone.click(R.id.action_button);
        mPhone.pass(500L);
        assertFailed("Flash Color Temperature Test", 702029105);

        System.setProperty("hnmmi.camera.ImageDescription", "9");
        open("Flash Color Temperature Test");
        mPhone.click(R.id.action_button);
        mPhone.pass(500L);
        assertFailed("Flash Color Temperature Test", 702001001);
    }

    /** The front camera's gray value is judged after its picture; a failed check fails it. */
    @Test
    public void pictureGrayValueTest() {
        open("Picture Gray Value Test");
        next();
        mPhone.pass(500L);
        assertPassed("Picture Gray Value Test");

        System.setProperty("hnmmi.camera.mmiTestFeatureResult", "6");
        open("Picture Gray Value Test");
        next();
        mPhone.pass(500L);
        assertFailed("Picture Gray Value Test", 702101103);
    }
}
