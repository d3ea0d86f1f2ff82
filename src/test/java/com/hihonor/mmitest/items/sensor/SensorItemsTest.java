package com.hihonor.mmitest.items.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.hardware.Sensor;
import android.view.KeyEvent;

import com.hihonor.mmitest.R;

import org.junit.Test;

/** Sensor items that judge the sensors' readings or the native self-test, from the single item menu. */
public class SensorItemsTest extends SensorTestBase {
    private static final String APPROACH_OPEN = "Proximity Sensor Open Test";
    private static final String APPROACH = "Proximity Sensor Test";
    private static final String TXC_APPROACH = "TXC Proximity Sensor Test";
    private static final String COLOR = "Color Sensor Test";
    private static final String GRAVITY = "Gravity Sensor Test";
    private static final String GYROSCOPE_ACCURACY = "Gyroscope Accuracy Test";
    private static final String LIGHT = "Light Sensor Test";
    private static final String PRESSURE = "Pressure Sensor Test";
    private static final String HALL = "Hall Sensor Test";
    private static final String COMPASS = "Compass Test";
    private static final String GYROSCOPE = "Gyroscope Test";
    private static final String FLICKER = "Flicker Sensor Test";
    private static final String THERMOMETER = "Thermometer Test";
    private static final String HINGE = "Hinge Angle Test";

    /** The open item keeps the proximity sensor open until the proximity test, near then far, stops it. */
    @Test
    public void approachOpenAndApproach() {
        open(APPROACH_OPEN).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertPassed(APPROACH_OPEN);
        assertNotNull(mPhone.service(ApproachTestService.class));
        mPhone.tap(APPROACH);
        mPhone.sense(Sensor.TYPE_PROXIMITY, 0f);
        mPhone.sense(Sensor.TYPE_PROXIMITY, 5f);
        assertPassed(APPROACH);
        assertNull(mPhone.service(ApproachTestService.class));

        mPhone.tap(APPROACH_OPEN).press(KeyEvent.KEYCODE_POWER);
        assertFailed(APPROACH_OPEN, 702012101);
    }

    /** A phone without a proximity sensor fails the proximity test. */
    @Test
    public void approachWithoutSensor() {
        mPhone.removeSensor(Sensor.TYPE_PROXIMITY);
        open(APPROACH);
        assertFailed(APPROACH, 702012102);
    }

    /** The TXC test starts on its button: near (0), then away (9); without a sensor the button fails it. */
    @Test
    public void txcApproach() {
        open(TXC_APPROACH).click(R.id.txc_approach_button);
        mPhone.sense(Sensor.TYPE_PROXIMITY, 0f);
        mPhone.sense(Sensor.TYPE_PROXIMITY, 9f);
        assertPassed(TXC_APPROACH);

        mPhone.removeSensor(Sensor.TYPE_PROXIMITY);
        mPhone.tap(TXC_APPROACH).click(R.id.txc_approach_button);
        assertFailed(TXC_APPROACH, 702042102);
    }

    /** Five dark readings of the color sensor pass; a phone without one fails. */
    @Test
    public void colorSensor() {
        open(COLOR);
        for (int i = 0; i < 5; i++) {
            mPhone.sense(65554, 0f, 10f);
        }
        assertPassed(COLOR);

        mPhone.removeSensor(65554);
        mPhone.tap(COLOR);
        assertFailed(COLOR, 702081102);
    }

    /** The phone held at 45 degrees passes five checks 300 ms apart; a phone without accelerometer fails. */
    @Test
    public void gravitySensor() {
        open(GRAVITY);
        mPhone.sense(Sensor.TYPE_ACCELEROMETER, -4.9f, 4.9f, 6.93f).advance(1800L);
        assertPassed(GRAVITY);

        mPhone.removeSensor(Sensor.TYPE_ACCELEROMETER);
        mPhone.tap(GRAVITY);
        assertFailed(GRAVITY, 702023102);
    }

    /** Twenty still readings pass; a phone without gyroscope fails. */
    @Test
    public void gyroscopeAccuracy() {
        open(GYROSCOPE_ACCURACY);
        for (int i = 0; i < 20; i++) {
            mPhone.sense(Sensor.TYPE_GYROSCOPE, 0.01f, 0f, -0.01f);
        }
        assertPassed(GYROSCOPE_ACCURACY);

        mPhone.removeSensor(Sensor.TYPE_GYROSCOPE);
        mPhone.tap(GYROSCOPE_ACCURACY);
        assertFailed(GYROSCOPE_ACCURACY, 702087102);
    }

    /** A bright, a dark and three more readings pass and turn the sensor fusion back on; no sensor fails. */
    @Test
    public void lightSensor() {
        open(LIGHT);
        for (float lux : new float[] {500f, 10f, 100f, 100f, 100f}) {
            mPhone.sense(Sensor.TYPE_LIGHT, lux).advance(300L);
        }
        assertPassed(LIGHT);
        assertEquals("5,0,8,0", System.getProperty("hnmmi.handleAmbientLightParameterNative.last"));

        mPhone.removeSensor(Sensor.TYPE_LIGHT);
        mPhone.tap(LIGHT);
        assertFailed(LIGHT, 702013102);
    }

    /** One reading passes; none within 3 s fails. */
    @Test
    public void pressureSensor() {
        open(PRESSURE);
        mPhone.sense(Sensor.TYPE_PRESSURE, 1013f).advance(300L);
        assertPassed(PRESSURE);

        mPhone.tap(PRESSURE).advance(3000L);
        assertFailed(PRESSURE, 702051102);
    }

    /** The magnet near (pole bit 1), then away, passes; a phone without hall sensor fails. */
    @Test
    public void hallSensor() {
        open(HALL);
        mPhone.sense(65538, 1f);
        mPhone.sense(65538, 0f);
        assertPassed(HALL);

        mPhone.removeSensor(65538);
        mPhone.tap(HALL);
        assertFailed(HALL, 702001001);
    }

    /** The compass and gyroscope items read the native self-test result at once. */
    @Test
    public void compassAndGyroscopeSelfTest() {
        open(COMPASS);
        assertPassed(COMPASS);
        mPhone.tap(GYROSCOPE);
        assertPassed(GYROSCOPE);

        System.setProperty("hnmmi.getSensorSelfTestResultNative.2", "-1");
        System.setProperty("hnmmi.getSensorSelfTestResultNative.4", "1");
        mPhone.tap(COMPASS);
        assertFailed(COMPASS, 702011101);
        mPhone.press(KeyEvent.KEYCODE_VOLUME_UP).tap(GYROSCOPE);
        assertFailed(GYROSCOPE, 702025102);
    }

    /** Five frequencies in the window pass and close the flicker sensor; a sensor that does not open fails. */
    @Test
    public void flickerSensor() {
        open(FLICKER).advance(600L);
        assertPassed(FLICKER);
        assertEquals("700,false,500000", System.getProperty("hnmmi.sensorActivateNative.last"));

        System.setProperty("hnmmi.sensorActivateNative.700", "false");
        mPhone.tap(FLICKER);
        assertFailed(FLICKER, 702100102);
    }

    /** The start button runs the thermometer self-test; a failing result fails the item. */
    @Test
    public void thermometer() {
        open(THERMOMETER).click(R.id.thermometer_start_button).advance(100L);
        assertPassed(THERMOMETER);

        System.setProperty("hnmmi.getSensorSelfTestResultNative.65574", "3");
        mPhone.tap(THERMOMETER).click(R.id.thermometer_start_button).advance(100L);
        assertFailed(THERMOMETER, 702118102);
    }

    /**
     * The capacitance, ECG and PPG items pass on the native self-test of a watch (their phone path only
     * waits); a failing self-test fails with each item's own code.
     */
    @Test
    public void watchSelfTestItems() {
        mPhone.watch();
        String[] titles = {"Capacitive Sensor Test", "ECG Sensor Test", "PPG Sensor Test"};
        open(titles[0]).advance(100L);
        assertPassed(titles[0]);
        mPhone.tap(titles[1]).advance(100L);
        assertPassed(titles[1]);
        mPhone.tap(titles[2]).advance(100L);
        assertPassed(titles[2]);

        System.setProperty("hnmmi.getSensorSelfTestResultNative.65577", "1");
        mPhone.tap(titles[1]).advance(100L);
        assertFailed(titles[1], 702121102);
    }

    /** Each Vol-Down checks the hinge at the next native angle (0, 90) 500 ms later; a wrong angle fails. */
    @Test
    public void hingeAngle() {
        open(HINGE);
        mPhone.sense(Sensor.TYPE_HINGE_ANGLE, 1f).press(KeyEvent.KEYCODE_VOLUME_DOWN).advance(500L);
        mPhone.sense(Sensor.TYPE_HINGE_ANGLE, 89f).press(KeyEvent.KEYCODE_VOLUME_DOWN).advance(500L);
        mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertPassed(HINGE);

        mPhone.tap(HINGE);
        mPhone.sense(Sensor.TYPE_HINGE_ANGLE, 45f).press(KeyEvent.KEYCODE_VOLUME_DOWN).advance(500L);
        assertFailed(HINGE, 702126102);
    }

    /** On a phone with two hinge sensors (vendor ids), either one's angle counts. */
    @Test
    public void hingeAngleWithTwoHingeSensors() {
        mPhone.addSensor(65572);
        mPhone.addSensor(65573);
        System.setProperty("hnmmi.handleSensorParameterNative.36.1", "65572 65573");
        open(HINGE);
        mPhone.sense(65572, 0f).press(KeyEvent.KEYCODE_VOLUME_DOWN).advance(500L);
        mPhone.sense(65573, 90f).press(KeyEvent.KEYCODE_VOLUME_DOWN).advance(500L);
        mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertPassed(HINGE);
    }
}
