package com.hihonor.mmitest.items.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.hihonor.mmitest.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

/** The items with the camera's lights: IR, structured light, eye tracker, face detector, flash color, gray value. */
public class CameraLightItemsTest extends CameraItemTestBase {
    /** The sensor of that type gives one reading. */
    private void send(int type, float... values) {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
        mPhone.run();
    }

    /** The IR flood flash passes at once, the projector's safety check on the camera's flag. */
    @Test
    public void irCameraTest() {
        Activity item = open("IR Camera Test");
        pass(2000L);
        next();
        pass(2100L);
        next();
        assertPassed(item);

        System.setProperty("hnmmi.camera.ReadITOCapFacFlag", "2");
        open("IR Camera Test");
        pass(2000L);
        next();
        pass(200L);
        assertFailed(702094104);
    }

    /** Two pictures of the IR detection, each judged by the camera; a failed second check fails it. */
    @Test
    public void irFlashlightTest() {
        Activity item = open("IR Flashlight Test");
        next();
        pass(1500L);
        assertPassed(item);

        System.setProperty("hnmmi.camera.mmiTestFeatureResult", "4");
        open("IR Flashlight Test");
        next();
        pass(500L);
        assertFailed(702127104);
    }

    /**
     * Closed over the hall magnet the structured light camera takes its picture, then the ToF sensor is
     * calibrated near and far and reads 60 cm and 10 cm; a failed calibration fails it.
     */
    @Test
    public void cameraStructureLightTest() {
        Activity item = open("Structured Light Camera Test");
        send(65538, 1f);
        pass(200L);
        next();
        pass(1000L);
        next();
        pass(200L);
        next();
        pass(200L);
        next();
        send(65555, 0f, 600f);
        next();
        send(65555, 0f, 100f);
        pass(200L);
        assertPassed(item);

        System.setProperty("hnmmi.getSensorCalibrateResultNative.8", "1");
        open("Structured Light Camera Test");
        send(65538, 1f);
        pass(200L);
        next();
        pass(1000L);
        next();
        pass(200L);
        assertFailed(702086104);
    }

    /** Held over the compass magnet, the eye tracker's IR picture passes; a failed result fails it. */
    @Test
    public void eyeTrackerTest() {
        Activity item = open("Eye Tracker Test");
        for (int i = 0; i < 3; i++) {
            send(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, 0f, 0f, 2000f);
        }
        next();
        pass(600L);
        assertPassed(item);

        System.setProperty("hnmmi.camera.mmiTestFeatureResult", "4");
        open("Eye Tracker Test");
        for (int i = 0; i < 3; i++) {
            send(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, 0f, 0f, 2000f);
        }
        next();
        pass(600L);
        assertFailed(702082102);
    }

    /** The face detector's projector picture passes; a dark environment the camera reports fails it. */
    @Test
    public void faceDetectorTest() {
        Activity item = open("Face Detector Test");
        next();
        pass(600L);
        assertPassed(item);

        System.setProperty("hnmmi.camera.hw_face_detector_env_state", "0");
        open("Face Detector Test");
        next();
        assertFailed(702093102);
    }

    /** Eight dual flash pictures, each judged by its EXIF description; a warm flash failure fails it. */
    @Test
    public void flashColorTemperatureTest() {
        Activity item = open("Flash Color Temperature Test");
        mPhone.click(R.id.action_button);
        pass(2500L);
        assertPassed(item);

        System.setProperty("hnmmi.camera.ImageDescription", "3");
        open("Flash Color Temperature Test");
        mPhone.click(R.id.action_button);
        pass(500L);
        assertFailed(702029105);
    }

    /** The front camera's gray value is judged after its picture; a failed check fails it. */
    @Test
    public void pictureGrayValueTest() {
        Activity item = open("Picture Gray Value Test");
        next();
        pass(500L);
        assertPassed(item);

        System.setProperty("hnmmi.camera.mmiTestFeatureResult", "6");
        open("Picture Gray Value Test");
        next();
        pass(500L);
        assertFailed(702101103);
    }
}
