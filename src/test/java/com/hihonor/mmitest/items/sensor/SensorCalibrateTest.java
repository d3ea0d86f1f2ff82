package com.hihonor.mmitest.items.sensor;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.hardware.Sensor;
import android.view.KeyEvent;

import com.hihonor.mmitest.MmiPhone;
import com.hihonor.mmitest.R;

import org.junit.Test;

/** Sensor calibration items, from the single item menu, with the native calibration's answers. */
public class SensorCalibrateTest extends SensorTestBase {
    private static final String GRAVITY_CALIBRATE = "Gravity Sensor Calibration";
    private static final String GYROSCOPE_CALIBRATE = "Gyroscope Calibration";
    private static final String APPROACH_CALIBRATE = "Proximity Sensor Calibration";
    private static final String LIGHT_CALIBRATE = "Light Sensor Calibration";
    private static final String LIGHT_COMPASS = "Light Calibration and Compass Coupling Test";
    private static final String APPROACH_COMPASS = "Proximity Sensor and Compass Coupling Test";
    private static final String AMBIENT_CALIBRATE = "Ambient Light Calibration";
    private static final String THERMOMETER_CALIBRATE = "Thermometer Calibration";
    private static final String UNDER_SCREEN = "Under-Screen Ambient Light Calibration";
    private static final String SAR = "SAR Sensor Test";

    /** The button's calibration passes when the native side reports it done; the third failed check fails. */
    @Test
    public void gravityCalibrate() {
        open(GRAVITY_CALIBRATE).click(R.id.btn_start_calibrate);
        mPhone.pass(100L);
        assertPassed(GRAVITY_CALIBRATE);
        assertEquals("1,1", System.getProperty("hnmmi.startSensorCalibrateNative.last"));

        System.setProperty("hnmmi.getSensorCalibrateResultNative.1", "1");
        mPhone.tap(GRAVITY_CALIBRATE);
        for (int i = 0; i < 3; i++) {
            mPhone.click(R.id.btn_start_calibrate);
            mPhone.pass(100L);
        }
        assertFailed(GRAVITY_CALIBRATE, 702033102);
    }

    /** Leaving with Vol-Down after one failed check keeps that failure. */
    @Test
    public void gravityCalibrateLeftAfterFailedCheck() {
        System.setProperty("hnmmi.getSensorCalibrateResultNative.1", "1");
        open(GRAVITY_CALIBRATE).click(R.id.btn_start_calibrate);
        mPhone.pass(100L).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(702033102, MmiPhone.item(GRAVITY_CALIBRATE).getItemErrorCode());
    }

    /** The calibration starts on its own; a failing result fails the item. */
    @Test
    public void gyroscopeCalibrate() {
        open(GYROSCOPE_CALIBRATE);
        mPhone.pass(100L);
        assertPassed(GYROSCOPE_CALIBRATE);

        System.setProperty("hnmmi.getSensorCalibrateResultNative.4", "2");
        mPhone.tap(GYROSCOPE_CALIBRATE);
        mPhone.pass(100L);
        assertFailed(GYROSCOPE_CALIBRATE, 702054102);
    }

    /** The button calibrates the proximity sensor; a failing result fails the item. */
    @Test
    public void approachCalibrate() {
        open(APPROACH_CALIBRATE).click(R.id.approach_calibrate_button);
        mPhone.pass(100L);
        assertPassed(APPROACH_CALIBRATE);
        assertEquals("8,1", System.getProperty("hnmmi.startSensorCalibrateNative.last"));

        System.setProperty("hnmmi.getSensorCalibrateResultNative.8", "1");
        mPhone.tap(APPROACH_CALIBRATE).click(R.id.approach_calibrate_button);
        mPhone.pass(100L);
        assertFailed(APPROACH_CALIBRATE, 702041102);
    }

    /** Lying flat for five checks starts the light calibration; a failing result fails the item. */
    @Test
    public void lightCalibrate() {
        open(LIGHT_CALIBRATE);
        mPhone.sense(Sensor.TYPE_ACCELEROMETER, 0.1f, -0.2f, 9.8f);
        mPhone.pass(600L);
        assertPassed(LIGHT_CALIBRATE);

        System.setProperty("hnmmi.getSensorCalibrateResultNative.5", "1");
        mPhone.tap(LIGHT_CALIBRATE);
        mPhone.pass(600L);
        assertFailed(LIGHT_CALIBRATE, 702052103);
    }

    /** Three strong compass readings enable the light calibration; three failed results fail the item. */
    @Test
    public void lightCalibrateCouplingCompass() {
        open(LIGHT_COMPASS);
        for (int i = 0; i < 3; i++) {
            mPhone.sense(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, 0f, 0f, 2000f);
        }
        mPhone.click(R.id.btn_start_calibrate);
        mPhone.pass(100L);
        assertPassed(LIGHT_COMPASS);

        System.setProperty("hnmmi.getSensorCalibrateResultNative.5", "1");
        mPhone.tap(LIGHT_COMPASS);
        for (int i = 0; i < 3; i++) {
            mPhone.sense(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, 0f, 0f, -2000f);
        }
        mPhone.click(R.id.btn_start_calibrate);
        mPhone.pass(400L);
        assertFailed(LIGHT_COMPASS, 702075102);
    }

    /** After the compass matches, Vol-Down calibrates near, then waits for far (5); no far reading fails. */
    @Test
    public void approachCouplingCompass() {
        open(APPROACH_COMPASS);
        for (int i = 0; i < 3; i++) {
            mPhone.sense(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, 0f, 0f, 2000f);
        }
        mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        mPhone.sense(Sensor.TYPE_PROXIMITY, 5f).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertPassed(APPROACH_COMPASS);
        assertEquals("0", System.getProperty("hnmmi.setProximitySensorExternalIrModeNative.last"));

        mPhone.tap(APPROACH_COMPASS);
        for (int i = 0; i < 3; i++) {
            mPhone.sense(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, 0f, 0f, 2000f);
        }
        mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN).press(KeyEvent.KEYCODE_VOLUME_DOWN)
                .press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertFailed(APPROACH_COMPASS, 702084104);
    }

    /** The closed box (hall pole 1) starts the calibration; the pass waits for Vol-Down; three failures fail. */
    @Test
    public void ambientLightCalibrate() {
        open(AMBIENT_CALIBRATE);
        mPhone.sense(65538, 1f);
        mPhone.pass(100L).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertPassed(AMBIENT_CALIBRATE);

        System.setProperty("hnmmi.getSensorCalibrateResultNative.5", "1");
        mPhone.tap(AMBIENT_CALIBRATE);
        mPhone.sense(65538, 1f);
        mPhone.pass(300L);
        assertFailed(AMBIENT_CALIBRATE, 702059102);
    }

    /** Each Vol-Down calibrates the next thermometer point; a failing result fails the item. */
    @Test
    public void thermometerCalibrate() {
        open(THERMOMETER_CALIBRATE).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        mPhone.pass(100L).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        mPhone.pass(100L);
        assertPassed(THERMOMETER_CALIBRATE);

        System.setProperty("hnmmi.getSensorCalibrateResultNative.65574", "1");
        mPhone.tap(THERMOMETER_CALIBRATE).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        mPhone.pass(100L);
        assertFailed(THERMOMETER_CALIBRATE, 702117103);
    }

    /**
     * The button runs the native command table (a picture row, then the final row) and the pass waits for
     * Vol-Down; a failing status of the final row fails the item.
     */
    @Test
    public void underScreenAmbientLightCalibrate() {
        open(UNDER_SCREEN).click(R.id.under_screen_ambient_calibrate_hint);
        mPhone.pass(100L).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertPassed(UNDER_SCREEN);

        System.setProperty("hnmmi.handleAmbientLightParameterNative.6.0", "6,0,1,1");
        mPhone.tap(UNDER_SCREEN).click(R.id.under_screen_ambient_calibrate_hint);
        mPhone.pass(100L);
        assertFailed(UNDER_SCREEN, 702102105);
    }

    /**
     * In the jig (held at -45 degrees), each Vol-Down runs the next SAR calibration command; then far and
     * near readings pass on Vol-Down, and without them the item fails.
     */
    @Test
    public void sarSensor() {
        open(SAR);
        calibrateSar();
        mPhone.sense(65541, 0f);
        mPhone.sense(65541, 1f).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertPassed(SAR);
        assertEquals("65541,3", System.getProperty("hnmmi.startSensorCalibrateNative.last"));

        mPhone.tap(SAR);
        calibrateSar();
        mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertFailed(SAR, 702040103);
    }

    private void calibrateSar() {
        mPhone.sense(Sensor.TYPE_ACCELEROMETER, 0f, -6.93f, 6.93f).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        mPhone.pass(2000L);
        mPhone.pass(100L).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        mPhone.pass(100L).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        mPhone.pass(100L);
    }

    /** Automatic start: when USB is not ready, confirming the dialog checks the posture again and calibrates. */
    @Test
    public void lightCalibrateRetriesAfterUsbNotReady() {
        System.setProperty("hnmmi.startSensorCalibrateNative.5", "-1");
        open(LIGHT_CALIBRATE);
        mPhone.sense(Sensor.TYPE_ACCELEROMETER, 0.1f, -0.2f, 9.8f);
        mPhone.pass(600L);
        System.clearProperty("hnmmi.startSensorCalibrateNative.5");
        mPhone.answer(DialogInterface.BUTTON_POSITIVE).pass(700L);
        assertPassed(LIGHT_CALIBRATE);
    }

    /** The power key during the under-screen calibration sends no further command to the sensor. */
    @Test
    public void underScreenAmbientLightStopsOnPowerKey() {
        open(UNDER_SCREEN).click(R.id.under_screen_ambient_calibrate_hint);
        mPhone.press(KeyEvent.KEYCODE_POWER).pass(300L);
        assertFailed(UNDER_SCREEN, 702102101);
        assertEquals("5,0,0,0", System.getProperty("hnmmi.handleAmbientLightParameterNative.last"));
    }
}
