package com.hihonor.mmitest.items.camera;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

/** The preview items: the camera opens, previews and focuses; the phone's answers decide pass or fail. */
public class CameraPreviewItemsTest extends CameraItemTestBase {
    /** Camera Test passes once focused on a touch; an OTP check the camera reports as failed fails it. */
    @Test
    public void cameraTest() {
        open("Camera Test");
        touchPreview();
        mPhone.advance(2000L);
        next();
        assertPassed("Camera Test");

        System.setProperty("hnmmi.camera.hw-otp-check", "3");
        open("Camera Test");
        assertFailed("Camera Test", 702009102);
    }

    /** The front camera passes its wired sync check, even when next comes late; another camera's sync fails it. */
    @Test
    public void frontCameraTest() {
        open("Secondary Camera Test");
        mPhone.advance(4000L);
        next();
        assertPassed("Secondary Camera Test");

        System.setProperty("hnmmi.camera.mmiWiredSyncTestResult", "2");
        open("Secondary Camera Test");
        assertFailed("Secondary Camera Test", 702010104);
    }

    /** The telephoto camera (mask 8 of the back camera) focuses on a touch; power fails it. */
    @Test
    public void teleCameraTest() {
        open("Telephoto Camera Test");
        assertTrue(mPhone.texts().contains("Telephoto Camera Test"));
        touchPreview();
        mPhone.advance(2000L);
        next();
        assertPassed("Telephoto Camera Test");

        open("Telephoto Camera Test");
        mPhone.press(KeyEvent.KEYCODE_POWER);
        assertFailed("Telephoto Camera Test", 702078101);
    }

    /** The front third camera has fixed focus and passes at once; it always checks OTP. */
    @Test
    public void frontThirdCameraTest() {
        open("Front Third Camera Test");
        mPhone.advance(2000L);
        next();
        assertPassed("Front Third Camera Test");

        System.setProperty("hnmmi.camera.hw-otp-check", "5");
        open("Front Third Camera Test");
        assertFailed("Front Third Camera Test", 702091103);
    }

    /** Dual Camera Test previews the RGB camera, then the mono camera, each focused on a touch. */
    @Test
    public void dualCameraTest() {
        open("Dual Camera Test");
        assertTrue(mPhone.texts().contains("RGB camera"));
        touchPreview();
        mPhone.advance(2000L);
        next();
        mPhone.advance(100L);
        assertTrue(mPhone.texts().contains("Mono camera"));
        touchPreview();
        mPhone.advance(2000L);
        next();
        assertPassed("Dual Camera Test");

        System.setProperty("hnmmi.camera.hw-otp-check", "1");
        open("Dual Camera Test");
        assertFailed("Dual Camera Test", 702058103);
    }

    /** Front Dual Camera Test previews the front RGB, then the front mono camera (mode 2). */
    @Test
    public void frontDualCameraTest() {
        open("Front Dual Camera Test");
        assertTrue(mPhone.texts().contains("Front RGB camera"));
        mPhone.advance(2000L);
        next();
        mPhone.advance(100L);
        assertTrue(mPhone.texts().contains("Front mono camera"));
        mPhone.advance(2000L);
        next();
        assertPassed("Front Dual Camera Test");

        System.setProperty("hnmmi.camera.hw-otp-check", "1");
        open("Front Dual Camera Test");
        assertFailed("Front Dual Camera Test", 702072103);
    }

    /** The configured back cameras are previewed in turn (main with focus, wide); front fails a wrong sync. */
    @Test
    public void cameraPreviewBase() {
        open("Back Camera Preview Test");
        touchPreview();
        mPhone.advance(2000L);
        next();
        mPhone.advance(2100L);
        assertTrue(mPhone.texts().toString(), mPhone.texts().contains("Back Camera Preview\nWide"));
        next();
        assertPassed("Back Camera Preview Test");

        System.setProperty("hnmmi.camera.mmiWiredSyncTestResult", "4");
        open("Front Camera Preview Test");
        assertFailed("Front Camera Preview Test", 702010104);
    }

    /** The configured cameras are opened in turn by id; the front camera's OTP failure fails its item. */
    @Test
    public void qcomCameraPreviewBase() {
        open("QCOM Back Camera Preview Test");
        touchPreview();
        mPhone.advance(2000L);
        next();
        mPhone.advance(2100L);
        next();
        assertPassed("QCOM Back Camera Preview Test");

        System.setProperty("hnmmi.camera.hw-otp-check", "2");
        open("QCOM Front Camera Preview Test");
        assertFailed("QCOM Front Camera Preview Test", 702098303);
    }
}
