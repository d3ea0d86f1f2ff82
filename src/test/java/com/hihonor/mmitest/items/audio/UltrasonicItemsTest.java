package com.hihonor.mmitest.items.audio;

import android.hardware.Sensor;
import android.view.KeyEvent;

import org.junit.Test;

/** The ultrasonic items: the ultrasonic proximity sensing, and its anti-misoperation calibration. */
public class UltrasonicItemsTest extends AudioItemsTestBase {
    private static final String ULTRASONIC = "Ultrasonic Test";

    private static final String CALIBRATE = "Ultrasonic Calibration";

    private static final float FAR = 5.0f;

    /** From far, a hand near then far passes; a bright light while sensing fails the environment check. */
    @Test
    public void ultrasonicPassesNearThenFarFailsInBrightLight() {
        open(ULTRASONIC);
        mPhone.sense(Sensor.TYPE_PROXIMITY, FAR);
        mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN);
        mPhone.sense(Sensor.TYPE_PROXIMITY, 0.0f);
        mPhone.sense(Sensor.TYPE_PROXIMITY, FAR);
        mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertPassed(ULTRASONIC);

        mPhone.tap(ULTRASONIC);
        mPhone.sense(Sensor.TYPE_PROXIMITY, FAR);
        mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN);
        mPhone.sense(Sensor.TYPE_LIGHT, 500.0f);
        assertFailed(ULTRASONIC, 702115103);
    }

    /** A calibration result in range passes; one out of range fails. */
    @Test
    public void calibrationPassesInRangeFailsOutOfRange() {
        open(CALIBRATE);
        mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN).advance(500L).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertPassed(CALIBRATE);

        System.setProperty("hnmmi.audio.mmi_ultrasonic#misopr_calib_result", "10000");
        mPhone.tap(CALIBRATE).press(KeyEvent.KEYCODE_VOLUME_DOWN).advance(500L).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertFailed(CALIBRATE, 702114103);
    }
}
