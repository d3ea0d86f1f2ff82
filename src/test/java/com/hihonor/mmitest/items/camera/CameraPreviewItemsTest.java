package com.hihonor.mmitest.items.camera;

import android.app.Activity;

import org.junit.Test;

/** The preview items: the camera opens, previews and focuses; the phone's answers decide pass or fail. */
public class CameraPreviewItemsTest extends CameraItemTestBase {
    /** Camera Test passes once focused on a touch; an OTP check the camera reports as failed fails it. */
    @Test
    public void cameraTest() {
        Activity item = open("Camera Test");
        touchPreview();
        mPhone.advance(2000L);
        next();
        assertPassed(item);

        System.setProperty("hnmmi.camera.hw-otp-check", "3");
        open("Camera Test");
        assertFailed(702009102);
    }
}
