package com.hihonor.mmitest.items.camera;

import android.app.Activity;

import org.junit.Test;

/** The feature-list items: each configured camera feature runs on the phone's camera until it reports. */
public class CameraFeatureItemsTest extends CameraItemTestBase {
    /**
     * Camera Key Features Test runs AFC, then flicker (focus, one picture), then at a second position OIS; the
     * front camera's item fails when the camera reports its AFC run failed.
     */
    @Test
    public void cameraPivotalFeaturesTest() {
        Activity item = open("Camera Key Features Test");
        next();
        pass(1000L);
        next();
        pass(500L);
        assertPassed(item);

        System.setProperty("hnmmi.camera.mmiTestFeatureResult", "5");
        open("Front Camera Key Features Test");
        next();
        pass(500L);
        assertFailed(702064104);
    }

    /** Back Camera Features Test runs its own list on the main and the wide camera; the front one fails AFC. */
    @Test
    public void cameraFeaturesTest() {
        Activity item = open("Back Camera Features Test");
        next();
        pass(1000L);
        assertPassed(item);

        System.setProperty("hnmmi.camera.mmiTestFeatureResult", "3");
        open("Front Camera Features Test");
        next();
        pass(500L);
        assertFailed(702105204);
    }

    /** The common features run on the physical cameras of mask 6, one picture from each per trigger. */
    @Test
    public void backCameraCommonFeaturesTest() {
        Activity item = open("Back Camera Common Features Test");
        next();
        pass(1000L);
        assertPassed(item);

        System.setProperty("hnmmi.camera.mmiTestFeatureResult", "9");
        open("Back Camera Common Features Test");
        next();
        pass(1000L);
        assertFailed(702125109);
    }

    /**
     * The single-feature items calibrate each configured camera mask on a press: the back ToF CEC (main, then
     * wide after its delay) and the swing IR LED pass, the front ToF CEC fails on the camera's result.
     */
    @Test
    public void cameraSingleFeatureBase() {
        Activity item = open("Back Camera TOF CEC Calibration");
        next();
        pass(200L);
        next();
        pass(300L);
        assertPassed(item);

        item = open("Swing Camera IR LED Test");
        next();
        pass(200L);
        assertPassed(item);

        System.setProperty("hnmmi.camera.hw-mmi-tof_cec_calib_result", "6");
        open("Front Camera TOF CEC Calibration");
        next();
        pass(200L);
        assertFailed(702104105);
    }

    /** The single ToF CEC item calibrates the front depth camera; its failure is reported with the front code. */
    @Test
    public void frontCameraTofCecSingleTest() {
        Activity item = open("Front Camera TOF CEC Single Calibration");
        next();
        pass(200L);
        assertPassed(item);

        System.setProperty("hnmmi.camera.hw-mmi-tof_cec_calib_result", "2");
        open("Front Camera TOF CEC Single Calibration");
        next();
        pass(200L);
        assertFailed(702104105);
    }

    /** The ToF features: the offset calibration after one equipment trigger, then the depth verification. */
    @Test
    public void frontTofCameraFeaturesTest() {
        Activity item = open("Front TOF Camera Feature Test");
        next();
        pass(200L);
        next();
        pass(200L);
        assertPassed(item);

        System.setProperty("hnmmi.camera.mmiTestFeatureResult", "4");
        open("Front TOF Camera Feature Test");
        next();
        pass(200L);
        assertFailed(702999905);
    }
}
