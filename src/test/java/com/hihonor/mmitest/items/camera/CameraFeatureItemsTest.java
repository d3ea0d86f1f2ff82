package com.hihonor.mmitest.items.camera;

import org.junit.Test;

/** The feature-list items: each configured camera feature runs on the phone's camera until it reports. */
public class CameraFeatureItemsTest extends CameraItemTestBase {
    /**
     * Camera Key Features Test runs AFC, then flicker (focus, one picture), then at a second position OIS; the
     * front camera's item fails when the camera reports its AFC run failed.
     */
    @Test
    public void cameraPivotalFeaturesTest() {
        open("Camera Key Features Test");
        next();
        mPhone.pass(1000L);
        next();
        mPhone.pass(500L);
        assertPassed("Camera Key Features Test");

        System.setProperty("hnmmi.camera.mmiTestFeatureResult", "5");
        open("Front Camera Key Features Test");
        next();
        mPhone.pass(500L);
        assertFailed("Front Camera Key Features Test", 702064104);
    }

    /** Back Camera Features Test runs its own list on the main and the wide camera; the front one fails AFC. */
    @Test
    public void cameraFeaturesTest() {
        open("Back Camera Features Test");
        next();
        mPhone.pass(1000L);
        assertPassed("Back Camera Features Test");

        System.setProperty("hnmmi.camera.mmiTestFeatureResult", "3");
        open("Front Camera Features Test");
        next();
        mPhone.pass(500L);
        assertFailed("Front Camera Features Test", 702105204);
    }

    /** The common features run on the physical cameras of mask 6, one picture from each per trigger. */
    @Test
    public void backCameraCommonFeaturesTest() {
        open("Back Camera Common Features Test");
        next();
        mPhone.pass(1000L);
        assertPassed("Back Camera Common Features Test");

        System.setProperty("hnmmi.camera.mmiTestFeatureResult", "9");
        open("Back Camera Common Features Test");
        next();
        mPhone.pass(1000L);
        assertFailed("Back Camera Common Features Test", 702125109);
    }

    /**
     * The single-feature items calibrate each configured camera mask on a press: the back ToF CEC (main, then
     * wide after its delay) and the swing IR LED pass, the front ToF CEC fails on the camera's result.
     */
    @Test
    public void cameraSingleFeatureBase() {
        open("Back Camera TOF CEC Calibration");
        next();
        mPhone.pass(200L);
        next();
        mPhone.pass(300L);
        assertPassed("Back Camera TOF CEC Calibration");

        open("Swing Camera IR LED Test");
        next();
        mPhone.pass(200L);
        assertPassed("Swing Camera IR LED Test");

        System.setProperty("hnmmi.camera.hw-mmi-tof_cec_calib_result", "6");
        open("Front Camera TOF CEC Calibration");
        next();
        mPhone.pass(200L);
        assertFailed("Front Camera TOF CEC Calibration", 702104105);
    }

    /** The single ToF CEC item calibrates the front depth camera; its failure is reported with the front code. */
    @Test
    public void frontCameraTofCecSingleTest() {
        open("Front Camera TOF CEC Single Calibration");
        next();
        mPhone.pass(200L);
        assertPassed("Front Camera TOF CEC Single Calibration");

        System.setProperty("hnmmi.camera.hw-mmi-tof_cec_calib_result", "2");
        open("Front Camera TOF CEC Single Calibration");
        next();
        mPhone.pass(200L);
        assertFailed("Front Camera TOF CEC Single Calibration", 702104105);
    }

    /** The ToF features: the offset calibration after one equipment trigger, then the depth verification. */
    @Test
    public void frontTofCameraFeaturesTest() {
        open("Front TOF Camera Feature Test");
        next();
        mPhone.pass(200L);
        next();
        mPhone.pass(200L);
        assertPassed("Front TOF Camera Feature Test");

        System.setProperty("hnmmi.camera.mmiTestFeatureResult", "4");
        open("Front TOF Camera Feature Test");
        next();
        mPhone.pass(200L);
        assertFailed("Front TOF Camera Feature Test", 702999905);
    }
}
