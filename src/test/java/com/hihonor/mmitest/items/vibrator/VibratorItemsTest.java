package com.hihonor.mmitest.items.vibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.os.Vibrator;
import android.view.KeyEvent;

import com.hihonor.mmitest.MmiTestBase;
import com.hihonor.mmitest.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The vibrator and motor items, reached from the single item menu. */
public class VibratorItemsTest extends MmiTestBase {
    /** Each test starts on the single item menu. */
    public VibratorItemsTest() {
        super(true);
    }

    /** The vibrator runs while the item is shown and stops after Volume Down; the power key fails the item. */
    @Test
    public void vibratorVibratesUntilVolumeDownAndFailsOnPowerKey() {
        Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
        mPhone.tap("Vibrator Test");
        assertTrue(mPhone.texts().contains("Vibrator Test"));
        assertTrue(shadowOf(vibrator).isVibrating());
        mPhone.advance(2000L).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertPassed("Vibrator Test");
        assertFalse(shadowOf(vibrator).isVibrating());

        mPhone.tap("Vibrator Test").press(KeyEvent.KEYCODE_POWER);
        assertFailed("Vibrator Test", 702014101);
    }

    /** Lying flat, Volume Down starts the calibration; the driver's result "1" passes, another fails. */
    @Test
    public void vibratorCalibrationPassesOnDriverResult() {
        calibrateVibrator();
        assertPassed("Vibrator Calibration");

        System.setProperty("hnmmi.getVibratorCalibrateResultNative", "0");
        calibrateVibrator();
        assertFailed("Vibrator Calibration", 702050102);
    }

    private void calibrateVibrator() {
        mPhone.tap("Vibrator Calibration");
        assertTrue(mPhone.texts().contains("Lay the phone flat, screen up, and press volume down to calibrate"));
        mPhone.sense(Sensor.TYPE_ACCELEROMETER, 0.1f, -0.2f, 9.8f);
        mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN).advance(700L);
        assertEquals("mmi_vibrator_calib_on", System.getProperty("hnmmi.setVibratorParameterNative.last"));
        mPhone.advance(6000L);
    }

    /** With USB in, three presses raise the motor twice and lower it; a failed hall self test fails the item. */
    @Test
    public void elevatorMotorRisesAndDescendsWithHallSelfTest() {
        System.setProperty("hnmmi.getPowerStateNative.adaptor_type", "0");
        runElevatorMotor();
        mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertPassed("Elevator Motor Test");

        System.setProperty("hnmmi.startSensorSelfTestNative.983041", "-1");
        runElevatorMotor();
        assertFailed("Elevator Motor Test", 702107103);
    }

    private void runElevatorMotor() {
        mPhone.tap("Elevator Motor Test");
        assertTrue(mPhone.texts().toString(),
                mPhone.texts().contains("Elevator Motor Test\nConnect the USB cable, then press volume down"));
        for (int press = 0; press < 3; press++) {
            mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN).advance(100L);
        }
        assertEquals("983041,3", System.getProperty("hnmmi.startSensorSelfTestNative.last"));
    }

    /** With USB in and a calm magnetic field, Volume Down calibrates the motor hall; a failed result fails. */
    @Test
    public void elevatorMotorHallCalibrationPassesOnDriverResult() {
        System.setProperty("hnmmi.getPowerStateNative.adaptor_type", "0");
        calibrateMotorHall();
        assertPassed("Elevator Motor Hall Calibration");

        System.setProperty("hnmmi.getSensorCalibrateResultNative.983041", "1");
        calibrateMotorHall();
        assertFailed("Elevator Motor Hall Calibration", 702107104);
    }

    private void calibrateMotorHall() {
        mPhone.tap("Elevator Motor Hall Calibration");
        for (int reading = 0; reading < 3; reading++) {
            mPhone.sense(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, 20f, -30f, 40f, 0f, 0f, 0f);
        }
        mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN).advance(1000L);
        assertEquals("983041,1", System.getProperty("hnmmi.startSensorCalibrateNative.last"));
    }

    /** On a watch, the start button vibrates for 2 s; then the success button passes the item. */
    @Test
    public void vibratorOnWatchPassesOnSuccessButton() {
        mPhone.watch();
        mPhone.tap("Vibrator Test").click(R.id.watch_vibrator_start_test_button);
        mPhone.advance(2000L).click(R.id.watch_vibrator_success_button);
        assertPassed("Vibrator Test");
    }
}
