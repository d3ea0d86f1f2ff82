package com.hihonor.mmitest.items.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hihonor.mmitest.MmiPhone;
import com.hihonor.mmitest.R;

import org.junit.Test;

/** The calibration and focus items: the phone's camera measures and calibrates, its answers decide. */
public class CameraCalibrationItemsTest extends CameraItemTestBase {
    /** The back HDC calibration focuses, takes its two pictures and passes; the front one fails its result. */
    @Test
    public void dualCameraCalibrateTestBase() {
        open("Dual Camera Calibration");
        next();
        mPhone.pass(500L);
        next();
        mPhone.pass(500L);
        assertPassed("Dual Camera Calibration");

        System.setProperty("hnmmi.camera.mmiTestFeatureResult", "7");
        open("Front Dual Camera Calibration");
        next();
        mPhone.pass(500L);
        assertFailed("Front Dual Camera Calibration", 702057103);
    }

    /** The AF contrast check passes far then near for both groups; a lens that cannot focus fails it. */
    @Test
    public void cameraFocusTest() {
        open("Camera Focus Test");
        mPhone.click(R.id.action_button);
        mPhone.pass(300L);
        mPhone.click(R.id.action_button);
        mPhone.pass(300L);
        assertPassed("Camera Focus Test");

        System.setProperty("hnmmi.camera.afState", "5");
        open("Camera Focus Test");
        mPhone.click(R.id.action_button);
        mPhone.pass(300L);
        assertEquals(702017103, MmiPhone.item("Camera Focus Test").getItemErrorCode());
        assertTrue(mPhone.texts().toString().contains("Focus test failed"));
    }

    /** The QCOM focus check measures the chart's contrast at hyperfocal and after AF on cameras 2 and 4. */
    @Test
    public void cameraQcomFocusTest() {
        open("QCOM Camera Focus Test");
        mPhone.click(R.id.action_button);
        mPhone.pass(1500L);
        mPhone.click(R.id.action_button);
        mPhone.pass(1500L);
        assertPassed("QCOM Camera Focus Test");

        System.setProperty("hnmmi.camera.afState", "5");
        open("QCOM Camera Focus Test");
        mPhone.click(R.id.action_button);
        mPhone.pass(1500L);
        assertEquals(702017103, MmiPhone.item("QCOM Camera Focus Test").getItemErrorCode());
    }

    /** The depth AF verification passes on a press; a failed verification fails it. */
    @Test
    public void cameraDepthAfTest() {
        open("Camera Depth AF Test");
        next();
        mPhone.pass(200L);
        assertPassed("Camera Depth AF Test");

        System.setProperty("hnmmi.camera.mmiTestFeatureResult", "2");
        open("Camera Depth AF Test");
        next();
        mPhone.pass(200L);
        assertFailed("Camera Depth AF Test", 702077103);
    }

    /** The BLC calibration restarts the preview in its mode and passes on the camera's result. */
    @Test
    public void cameraBlcTest() {
        open("Camera BLC Test");
        next();
        mPhone.pass(200L);
        assertPassed("Camera BLC Test");

        System.setProperty("hnmmi.camera.mmiBLCCalibResult", "1");
        open("Camera BLC Test");
        next();
        mPhone.pass(200L);
        assertFailed("Camera BLC Test", 702116103);
    }

    /** The laser calibration runs its fixed schedule (start to save, FOV with a picture) and stops. */
    @Test
    public void laserCalibrateTest() {
        open("Laser Sensor Calibration");
        next();
        mPhone.pass(16500L);
        assertPassed("Laser Sensor Calibration");

        System.setProperty("hnmmi.camera.mmiTestFeatureResult", "3");
        open("Laser Sensor Calibration");
        next();
        mPhone.pass(200L);
        assertFailed("Laser Sensor Calibration", 702055103);
    }

    /** The PDAF calibration passes on a press; a failed calibration fails it. */
    @Test
    public void pdafCalibrateTest() {
        open("PDAF Calibration");
        next();
        mPhone.pass(200L);
        assertPassed("PDAF Calibration");

        System.setProperty("hnmmi.camera.mmiTestFeatureResult", "5");
        open("PDAF Calibration");
        next();
        mPhone.pass(200L);
        assertFailed("PDAF Calibration", 702068103);
    }
}
