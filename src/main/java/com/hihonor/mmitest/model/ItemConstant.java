/*
 * Catalogs MMI test items as enum constants, each bundling an integer id, a system property key,
 * the fully qualified name of the class that runs the item, a localized title and an auto-test
 * flag. All five values are computed once, while the enum class initializes. Each constant calls
 * MmiConstants.generateId() and MmiCommonUtil.getMmiString() in declaration order, then reaches
 * the five-argument constructor, which stores the results in final fields. The four-argument
 * constructor covers the common case by delegating with the auto-test flag set to false. Callers
 * read the data only through the five getters, and nothing in the enum changes after
 * initialization.
 */
package com.hihonor.mmitest.model;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.items.MmiBackgroundItemResult;
import com.hihonor.mmitest.items.MmiResult;
import com.hihonor.mmitest.items.WelcomeScreen;
import com.hihonor.mmitest.items.audio.FmTest;
import com.hihonor.mmitest.items.audio.HeadsetWireControlTest;
import com.hihonor.mmitest.items.audio.InnerFmTest;
import com.hihonor.mmitest.items.audio.MicLoopTest;
import com.hihonor.mmitest.items.audio.NcHeadsetTest;
import com.hihonor.mmitest.items.audio.ReceiverTest;
import com.hihonor.mmitest.items.audio.SpeakerTest;
import com.hihonor.mmitest.items.audio.UltrasonicCalibrateTest;
import com.hihonor.mmitest.items.audio.UltrasonicTest;
import com.hihonor.mmitest.items.audio.UsbHostTest;
import com.hihonor.mmitest.items.audio.UsbMicLoopTest;
import com.hihonor.mmitest.items.battery.AccessoryEquipmentWirelessChargeTest;
import com.hihonor.mmitest.items.battery.AccessoryWirelessChargeTest;
import com.hihonor.mmitest.items.battery.DirectChargeTest;
import com.hihonor.mmitest.items.battery.HighSwitchcapChargeTest;
import com.hihonor.mmitest.items.battery.HighVoltageChargeTest;
import com.hihonor.mmitest.items.battery.HighVoltageDirectChargeTest;
import com.hihonor.mmitest.items.battery.PowerDeliveryChargeTest;
import com.hihonor.mmitest.items.battery.WirelessChargeTest;
import com.hihonor.mmitest.items.battery.WirelessReverseChargeTest;
import com.hihonor.mmitest.items.camera.BackCameraCommonFeaturesTest;
import com.hihonor.mmitest.items.camera.BackCameraFeaturesTest;
import com.hihonor.mmitest.items.camera.BackCameraPreviewTest;
import com.hihonor.mmitest.items.camera.BackCameraTofCecTest;
import com.hihonor.mmitest.items.camera.CameraBlcTest;
import com.hihonor.mmitest.items.camera.CameraDepthAfTest;
import com.hihonor.mmitest.items.camera.CameraFocusTest;
import com.hihonor.mmitest.items.camera.CameraPivotalFeaturesTest;
import com.hihonor.mmitest.items.camera.CameraQcomFocusTest;
import com.hihonor.mmitest.items.camera.CameraStructureLightTest;
import com.hihonor.mmitest.items.camera.CameraTest;
import com.hihonor.mmitest.items.camera.DualCameraCalibrateTest;
import com.hihonor.mmitest.items.camera.DualCameraTest;
import com.hihonor.mmitest.items.camera.EyeTrackerTest;
import com.hihonor.mmitest.items.camera.FaceDetectorTest;
import com.hihonor.mmitest.items.camera.FlashColorTemperatureTest;
import com.hihonor.mmitest.items.camera.FrontCameraFeaturesTest;
import com.hihonor.mmitest.items.camera.FrontCameraPivotalFeaturesTest;
import com.hihonor.mmitest.items.camera.FrontCameraPreviewTest;
import com.hihonor.mmitest.items.camera.FrontCameraTest;
import com.hihonor.mmitest.items.camera.FrontCameraTofCecSingleTest;
import com.hihonor.mmitest.items.camera.FrontCameraTofCecTest;
import com.hihonor.mmitest.items.camera.FrontDualCameraCalibrateTest;
import com.hihonor.mmitest.items.camera.FrontDualCameraTest;
import com.hihonor.mmitest.items.camera.FrontThirdCameraTest;
import com.hihonor.mmitest.items.camera.FrontTofCameraFeaturesTest;
import com.hihonor.mmitest.items.camera.IrCameraTest;
import com.hihonor.mmitest.items.camera.IrFlashlightTest;
import com.hihonor.mmitest.items.camera.LaserCalibrateTest;
import com.hihonor.mmitest.items.camera.PdafCalibrateTest;
import com.hihonor.mmitest.items.camera.PictureGrayValueTest;
import com.hihonor.mmitest.items.camera.QcomBackCameraPreviewTest;
import com.hihonor.mmitest.items.camera.QcomFrontCameraPreviewTest;
import com.hihonor.mmitest.items.camera.SwingCameraIrLedTest;
import com.hihonor.mmitest.items.camera.TeleCameraTest;
import com.hihonor.mmitest.items.connectivity.BluetoothTest;
import com.hihonor.mmitest.items.connectivity.GpsCheckTest;
import com.hihonor.mmitest.items.connectivity.InfraredTest;
import com.hihonor.mmitest.items.connectivity.NfcTest;
import com.hihonor.mmitest.items.connectivity.SimCardTest;
import com.hihonor.mmitest.items.connectivity.WifiTest;
import com.hihonor.mmitest.items.display.CapacitanceTest;
import com.hihonor.mmitest.items.display.DpTest;
import com.hihonor.mmitest.items.display.ScreenBrightnessTest;
import com.hihonor.mmitest.items.display.ScreenDisplayTest;
import com.hihonor.mmitest.items.display.StylusTest;
import com.hihonor.mmitest.items.display.StylusTouchScreenTest;
import com.hihonor.mmitest.items.display.TouchKeyCapacitanceTest;
import com.hihonor.mmitest.items.display.TouchScreenTest;
import com.hihonor.mmitest.items.display.TpCalibrateTest;
import com.hihonor.mmitest.items.display.TpPressureCalibrateTest;
import com.hihonor.mmitest.items.display.VideoInterpolationTest;
import com.hihonor.mmitest.items.fingerprint.FingerprintAutoTest;
import com.hihonor.mmitest.items.fingerprint.FingerprintManualTest;
import com.hihonor.mmitest.items.fingerprint.FingerprintTest;
import com.hihonor.mmitest.items.fingerprint.SideFingerprintPressureTest;
import com.hihonor.mmitest.items.fingerprint.SlaveFingerprintTest;
import com.hihonor.mmitest.items.key.KeypadTest;
import com.hihonor.mmitest.items.key.PogopinKeyboardTest;
import com.hihonor.mmitest.items.key.RotateCrownTest;
import com.hihonor.mmitest.items.light.FlashLightTest;
import com.hihonor.mmitest.items.light.FrontFlashLightTest;
import com.hihonor.mmitest.items.light.IndicatorLightTest;
import com.hihonor.mmitest.items.light.KeypadLightTest;
import com.hihonor.mmitest.items.light.LightBarTest;
import com.hihonor.mmitest.items.other.ElectrochromicCoverTest;
import com.hihonor.mmitest.items.other.HighTemperatureInterceptTest;
import com.hihonor.mmitest.items.sensor.AmbientLightCalibrateTest;
import com.hihonor.mmitest.items.sensor.ApproachCalibrateTest;
import com.hihonor.mmitest.items.sensor.ApproachOpenTest;
import com.hihonor.mmitest.items.sensor.ApproachTest;
import com.hihonor.mmitest.items.sensor.CapacitanceSensorTest;
import com.hihonor.mmitest.items.sensor.ColorSensorTest;
import com.hihonor.mmitest.items.sensor.CompassTest;
import com.hihonor.mmitest.items.sensor.EcgSensorTest;
import com.hihonor.mmitest.items.sensor.FlickerSensorTest;
import com.hihonor.mmitest.items.sensor.GravitySensorCalibrateTest;
import com.hihonor.mmitest.items.sensor.GravitySensorTest;
import com.hihonor.mmitest.items.sensor.GyroscopeAccuracyTest;
import com.hihonor.mmitest.items.sensor.GyroscopeCalibrateTest;
import com.hihonor.mmitest.items.sensor.GyroscopeTest;
import com.hihonor.mmitest.items.sensor.HallSensorTest;
import com.hihonor.mmitest.items.sensor.HingeAngleTest;
import com.hihonor.mmitest.items.sensor.LightCalibCouplingCompassTest;
import com.hihonor.mmitest.items.sensor.LightSensorCalibrateTest;
import com.hihonor.mmitest.items.sensor.LightSensorTest;
import com.hihonor.mmitest.items.sensor.PpgSensorTest;
import com.hihonor.mmitest.items.sensor.PressureSensorTest;
import com.hihonor.mmitest.items.sensor.ProximitySensorCouplingCompassTest;
import com.hihonor.mmitest.items.sensor.SarSensorTest;
import com.hihonor.mmitest.items.sensor.ThermometerCalibrateTest;
import com.hihonor.mmitest.items.sensor.ThermometerTest;
import com.hihonor.mmitest.items.sensor.TxcApproachTest;
import com.hihonor.mmitest.items.sensor.UnderScreenAmbientLightCalibrateTest;
import com.hihonor.mmitest.items.storage.MemoryCardForegroundTest;
import com.hihonor.mmitest.items.storage.OtgTest;
import com.hihonor.mmitest.items.storage.PogopinChargerOtgTest;
import com.hihonor.mmitest.items.vibrator.ElevatorMotorHallCalibrateTest;
import com.hihonor.mmitest.items.vibrator.ElevatorMotorTest;
import com.hihonor.mmitest.items.vibrator.VibratorCalibrateTest;
import com.hihonor.mmitest.items.vibrator.VibratorTest;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiConstants;

/**
 * MMI test items with their id, system property key, item class name, title and auto test support.
 */
public enum ItemConstant {
    /**
     * Welcome page.
     */
    WELCOME_SCREEN(MmiConstants.generateId(), "ro.mmi.welcome_come",
            WelcomeScreen.class.getName(), MmiCommonUtil.getMmiString(R.string.welcome_screen)),
    /**
     * battery info test page.
     */
    BATTERY_TEST(MmiConstants.generateId(), "ro.mmi.battery_test", "",
            MmiCommonUtil.getMmiString(R.string.battery_test)),
    /**
     * auxiliary board test page.
     */
    AUXILIARY_BOARD_TEST(MmiConstants.generateId(), "ro.mmi.auxiliary_board_test", "",
            MmiCommonUtil.getMmiString(R.string.auxiliary_board_test)),
    /**
     * memory card test page.
     */
    MEMORY_CARD_TEST(MmiConstants.generateId(), "ro.mmi.sdcard_test", "",
            MmiCommonUtil.getMmiString(R.string.memory_card_test)),
    /**
     * Memory card foreground test item.
     */
    MEMORY_CARD_FOREGROUND_TEST(
            MmiConstants.generateId(), "ro.mmi.sdcard_foreground_test",
            MemoryCardForegroundTest.class.getName(), MmiCommonUtil.getMmiString(R.string.memory_card_test)),
    /**
     * Keypad items.
     */
    KEYPAD_TEST(MmiConstants.generateId(), "ro.mmi.keypad_test",
            KeypadTest.class.getName(), MmiCommonUtil.getMmiString(R.string.keypad_test)),
    /**
     * side fingerprint with press item.
     */
    SIDE_FINGERPRINT_PRESSURE_TEST(MmiConstants.generateId(),
            "ro.mmi.side_fingerprint_pressure_test",
            SideFingerprintPressureTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.side_fingerprint_pressure_test)),
    /**
     * infrared test item.
     */
    INFRARED_TEST(MmiConstants.generateId(), "ro.mmi.infrared_test",
            InfraredTest.class.getName(), MmiCommonUtil.getMmiString(R.string.Infrared_Test)),
    /**
     * multi mic test item.
     */
    MULTI_MIC_TEST(MmiConstants.generateId(), "ro.mmi.multi_mic_test",
            MicLoopTest.class.getName(), MmiCommonUtil.getMmiString(R.string.multimic_test), true),
    /**
     * reverse wireless charge test item.
     */
    WIRELESS_REVERSE_CHARGE_TEST(MmiConstants.generateId(),
            "ro.mmi.wireless_reverse_charge_test",
            WirelessReverseChargeTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.wireless_reverse_charge_test)),
    /**
     * tp color test item.
     */
    TP_COLOR_TEST(MmiConstants.generateId(), "ro.mmi.tp_color_test", "",
            MmiCommonUtil.getMmiString(R.string.tp_color_test)),
    /**
     * indicator light test item.
     */
    INDICATOR_LIGHT_TEST(MmiConstants.generateId(), "ro.mmi.indicator_light_test",
            IndicatorLightTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.indicator_light_test)),
    /**
     * bar light test item.
     */
    LIGHT_BAR_TEST(MmiConstants.generateId(), "ro.mmi.light_bar_test",
            LightBarTest.class.getName(), MmiCommonUtil.getMmiString(R.string.light_bar_test)),
    /**
     * key light test item.
     */
    KEYPAD_LIGHT_TEST(MmiConstants.generateId(), "ro.mmi.keypad_light_test",
            KeypadLightTest.class.getName(), MmiCommonUtil.getMmiString(R.string.keypad_light_test)),
    /**
     * Lcd item.
     */
    DISPLAY_TEST(MmiConstants.generateId(), "ro.mmi.lcd_test",
            ScreenDisplayTest.class.getName(), MmiCommonUtil.getMmiString(R.string.lcd_test)),
    /**
     * leak light item.
     */
    LCD_LEAK_LIGHT_TEST(MmiConstants.generateId(), "ro.mmi.lcd_leak_light_test",
            ScreenDisplayTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.lcd_leak_light_test)),
    /**
     * lcd light test item.
     */
    LCD_LIGHT_TEST(MmiConstants.generateId(), "ro.mmi.lcd_light_test",
            ScreenBrightnessTest.class.getName(), MmiCommonUtil.getMmiString(R.string.lcd_light_test)),
    /**
     * touch screen test item.
     */
    TOUCH_SCREEN_TEST(MmiConstants.generateId(), "ro.mmi.touch_screen_test",
            TouchScreenTest.class.getName(), MmiCommonUtil.getMmiString(R.string.touch_screen_test)),
    /*
     * Pressure tp calibrate item.
     * */
    TP_PRESSURE_CALIBRATE_TEST(MmiConstants.generateId(), "ro.mmi.tp_pressure_calib_test",
            TpPressureCalibrateTest.class.getName(), MmiCommonUtil.getMmiString(R.string.tp_pressure_calibrate_test)),
    /**
     * Elevator hall detector calibrate item.
     * */
    ELEVATOR_MOTOR_HALL_CALIB_TEST(MmiConstants.generateId(), "ro.mmi.elevator_motor_hall_calib_test",
            ElevatorMotorHallCalibrateTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.elevator_motor_hall_calibrate_test)),
    /**
     * Elevator motor test item.
     * */
    ELEVATOR_MOTOR_TEST(MmiConstants.generateId(), "ro.mmi.elevator_motor_test",
            ElevatorMotorTest.class.getName(), MmiCommonUtil.getMmiString(R.string.elevator_motor_test)),
    /**
     * Dual camera test item.
     */
    DUAL_CAMERA_TEST(MmiConstants.generateId(), "ro.mmi.dual_camera_test",
            DualCameraTest.class.getName(), MmiCommonUtil.getMmiString(R.string.dual_camera_test)),
    /**
     * Front dual camera test item.
     */
    FRONT_DUAL_CAMERA_TEST(MmiConstants.generateId(), "ro.mmi.front_dual_camera_test",
            FrontDualCameraTest.class.getName(), MmiCommonUtil.getMmiString(R.string.front_dual_camera_test)),
    /**
     * camera test item.
     */
    CAMERA_TEST(MmiConstants.generateId(), "ro.mmi.camera_test",
            CameraTest.class.getName(), MmiCommonUtil.getMmiString(R.string.camera_test)),
    /**
     * tele camera test item.
     */
    TELE_CAMERA_TEST(MmiConstants.generateId(), "ro.mmi.tele_camera_test",
            TeleCameraTest.class.getName(), MmiCommonUtil.getMmiString(R.string.tele_camera_test)),
    /**
     * front third camera test item.
     */
    FRONT_THIRD_CAMERA_TEST(MmiConstants.generateId(), "ro.mmi.front_third_camera_test",
            FrontThirdCameraTest.class.getName(), MmiCommonUtil.getMmiString(R.string.front_third_camera_test)),
    /**
     * back camera preview test item.
     */
    BACK_CAMERA_PREVIEW_TEST(MmiConstants.generateId(), "ro.mmi.back_camera_preview_test",
            BackCameraPreviewTest.class.getName(), MmiCommonUtil.getMmiString(R.string.back_camera_preview_test)),
    /**
     * front camera preview test item.
     */
    FRONT_CAMERA_PREVIEW_TEST(MmiConstants.generateId(), "ro.mmi.front_camera_preview_test",
            FrontCameraPreviewTest.class.getName(), MmiCommonUtil.getMmiString(R.string.front_camera_preview_test)),
    /**
     * qcom back camera preview test item.
     */
    QCOM_BACK_CAMERA_PREVIEW_TEST(MmiConstants.generateId(), "ro.mmi.qcom_back_camera_preview_test",
            QcomBackCameraPreviewTest.class.getName(), MmiCommonUtil.getMmiString(R.string.qcom_back_camera_preview_test)),
    /**
     * qcom front camera preview test item.
     */
    QCOM_FRONT_CAMERA_PREVIEW_TEST(MmiConstants.generateId(), "ro.mmi.qcom_front_camera_preview_test",
            QcomFrontCameraPreviewTest.class.getName(), MmiCommonUtil.
                    getMmiString(R.string.qcom_front_camera_preview_test)),
    /**
     * slave camera test item.
     */
    SLAVE_CAMERA_TEST(MmiConstants.generateId(), "ro.mmi.slave_camera_test",
            FrontCameraTest.class.getName(), MmiCommonUtil.getMmiString(R.string.secondary_camera_test)),
    /**
     * Auto test to get flash light color temperature.
     */
    FLASH_COLOR_TEMPERATURE_TEST(MmiConstants.generateId(), "ro.mmi.flash_CT_test",
            FlashColorTemperatureTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.flash_color_temperature_test)),
    /**
     * flash light test item.
     */
    FLASH_LIGHT_TEST(MmiConstants.generateId(), "ro.mmi.flash_light_test",
            FlashLightTest.class.getName(), MmiCommonUtil.getMmiString(R.string.flash_light_test)),

    /**
     * Electrochromic cover test page.
     */
    ELECTROCHROMIC_COVER_TEST(MmiConstants.generateId(), "ro.mmi.electrochromic_cover_test",
            ElectrochromicCoverTest.class.getName(), MmiCommonUtil.getMmiString(R.string.electrochromic_cover_test)),

    /**
     *front flash light test item.
     */
    FRONT_FLASH_LIGHT_TEST(MmiConstants.generateId(), "ro.mmi.front_flash_light_test",
            FrontFlashLightTest.class.getName(), MmiCommonUtil.getMmiString(R.string.front_flash_light_test)),
    /**
     * Compass item. Like most constants here it passes four arguments, so its auto-test flag comes
     * from the delegating constructor and is false. Its runner name comes from
     * CompassTest.class.getName() rather than a string literal, so renaming or moving that class
     * breaks compilation instead of leaving a stale name. A class literal does not initialize
     * CompassTest, so building this enum never runs any test code.
     */
    COMPASS_TEST(MmiConstants.generateId(), "ro.mmi.compass_test",
            CompassTest.class.getName(), MmiCommonUtil.getMmiString(R.string.compass_test)),
    /**
     * Proximity sensor calibrate test.
     */
    APPROACH_CALIBRATE_TEST(MmiConstants.generateId(), "ro.mmi.approach_calibrate_test",
            ApproachCalibrateTest.class.getName(), MmiCommonUtil.getMmiString(R.string.approach_calibrate_test)),
    /**
     * txc approach test items.
     */
    TXC_APPROACH_TEST(MmiConstants.generateId(), "ro.mmi.txc_approach_test",
            TxcApproachTest.class.getName(), MmiCommonUtil.getMmiString(R.string.txc_approach_test)),
    /**
     * proximity sensor test item.
     */
    APPROACH_TEST(MmiConstants.generateId(), "ro.mmi.approach_test",
            ApproachTest.class.getName(), MmiCommonUtil.getMmiString(R.string.approach_test)),
    /**
     * ultrasonic_calibrate test item.
     */
    ULTRASONIC_CALIBRATE_TEST(MmiConstants.generateId(), "ro.mmi.ultrasonic_calibrate_test",
            UltrasonicCalibrateTest.class.getName(), MmiCommonUtil.getMmiString(R.string.ultrasonic_calibrate_test)),
    /**
     * ultrasonic_sensor test item.
     */
    ULTRASONIC_TEST(MmiConstants.generateId(), "ro.mmi.ultrasonic_test",
            UltrasonicTest.class.getName(), MmiCommonUtil.getMmiString(R.string.ultrasonic_test)),
    /**
     * flicker sensor test item.
     */
    FLICKER_SENSOR_TEST(MmiConstants.generateId(), "ro.mmi.flicker_sensor_test",
            FlickerSensorTest.class.getName(), MmiCommonUtil.getMmiString(R.string.flicker_sensor_test)),
    /**
     * sensors coupling item.
     */
    PSENSOR_COUPLING_COMPASS_TEST(MmiConstants.generateId(), "ro.mmi.psensor_coupling_compass_test",
            ProximitySensorCouplingCompassTest.class.getName(), MmiCommonUtil.getMmiString(R.string.psensor_coupling_compass_test)),

    /**
     * Approach-open item run by ApproachOpenTest. It has its own prop key and runner class,
     * distinct from both APPROACH_TEST and APPROACH_CALIBRATE_TEST above, so the three proximity
     * entries never share a value apart from the auto-test flag, which is false for all of them.
     */
    APPROACH_OPEN_TEST(MmiConstants.generateId(), "ro.mmi.approach_open_test",
            ApproachOpenTest.class.getName(), MmiCommonUtil.getMmiString(R.string.approach_open_test)),

    /**
     * Thermometer calibration item. Its title comes from the resource therm_calibrate_test_title,
     * whose name does not follow the prop key. When renaming string resources, search for the
     * resource id itself rather than for a name derived from the constant.
     */
    THERMOMETER_CALIBRATE_TEST(MmiConstants.generateId(), "ro.mmi.thermometer_calibrate_test",
            ThermometerCalibrateTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.therm_calibrate_test_title)),
    /**
     * Thermometer item paired with the calibration entry above. The two have separate prop keys,
     * runner classes and title resources, so they stay fully independent items.
     */
    THERMOMETER_TEST(MmiConstants.generateId(), "ro.mmi.thermometer_test",
            ThermometerTest.class.getName(), MmiCommonUtil.getMmiString(R.string.thermometer_test_title)),

    /**
     * SAR sensor item run by SarSensorTest, built with the four-argument form, so
     * isAutoTestSupported returns false.
     */
    SAR_SENSOR_TEST(MmiConstants.generateId(), "ro.mmi.sar_sensor_test",
            SarSensorTest.class.getName(), MmiCommonUtil.getMmiString(R.string.sar_sensor_test)),

    /**
     * Ambient light calibration item. Its prop key ro.mmi.ambient_light_calib_test shortens
     * calibrate to calib, so the key cannot be rebuilt from the constant name and has to be copied
     * exactly when referenced elsewhere.
     */
    AMBIENT_LIGHT_CALIBRATE_TEST(MmiConstants.generateId(),
            "ro.mmi.ambient_light_calib_test",
            AmbientLightCalibrateTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.ambient_light_calibrate_test)),

    /**
     * Under-screen ambient light calibration. The constant name uses the short form UD, while the
     * prop key, runner class and title spell the words out. Search by the key or the class name,
     * not by the constant name.
     */
    UD_AMBIENT_LIGHT_CALIBRATE_TEST(MmiConstants.generateId(),
            "ro.mmi.under_screen_ambient_light_calibrate_test",
            UnderScreenAmbientLightCalibrateTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.under_screen_ambient_light_calibrate_test)),

    /**
     * Light sensor calibration run by LightSensorCalibrateTest. It is separate from
     * AMBIENT_LIGHT_CALIBRATE_TEST and UD_AMBIENT_LIGHT_CALIBRATE_TEST, with its own key and
     * runner.
     */
    LIGHT_CALIBRATE_TEST(MmiConstants.generateId(), "ro.mmi.light_calibrate_test",
            LightSensorCalibrateTest.class.getName(), MmiCommonUtil.getMmiString(R.string.light_calibrate_test)),

    /**
     * Light calibration coupled with the compass. Its prop key ends in _compass rather than the
     * _test suffix that nearly every other key here uses, so a pattern match on the suffix would
     * miss it.
     */
    LIGHT_CALIB_COUPLING_COMPASS_TEST(
            MmiConstants.generateId(), "ro.mmi.light_calib_test_compass",
            LightCalibCouplingCompassTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.light_calib_coupling_compass_test)),

    /**
     * Light sensor item run by LightSensorTest, four-argument form, auto-test false.
     */
    LIGHT_SENSOR_TEST(MmiConstants.generateId(), "ro.mmi.light_sensor_test",
            LightSensorTest.class.getName(), MmiCommonUtil.getMmiString(R.string.light_sensor_test)),

    /**
     * Vibrator calibration item. Like the other calibrate entries, it is its own constant with its
     * own key rather than a mode of the plain vibrator item below.
     */
    VIBRATOR_CALIBRATE_TEST(MmiConstants.generateId(), "ro.mmi.vibrator_calibrate_test",
            VibratorCalibrateTest.class.getName(), MmiCommonUtil.getMmiString(R.string.vibrator_calibrate_test)),
    /**
     * Vibrator item run by VibratorTest.
     */
    VIBRATOR_TEST(MmiConstants.generateId(), "ro.mmi.vibrator_test",
            VibratorTest.class.getName(), MmiCommonUtil.getMmiString(R.string.vibrator_test)),
    /**
     * Smart PA calibration entry with an empty class name, so getItemClassName returns an empty
     * string for it. Its prop key has to be matched character for character as written.
     */
    SMARTPA_CALIBRATE_TEST(MmiConstants.generateId(), "ro.mmi.smartpa_calibratet_test", "",
            MmiCommonUtil.getMmiString(R.string.smartpa_calibrate_test)),
    /**
     * Background test result entry. Its runner MmiBackgroundItemResult sits in the items package
     * root rather than a category subpackage, in the same place as WelcomeScreen and MmiResult.
     */
    BACKGROUND_TEST_RESULT(MmiConstants.generateId(), "ro.mmi.background_test_result",
            MmiBackgroundItemResult.class.getName(),
            MmiCommonUtil.getMmiString(R.string.background_test_result_title)),
    /**
     * Speaker item run by SpeakerTest.
     */
    SPEAKER_TEST(MmiConstants.generateId(), "ro.mmi.speaker_test",
            SpeakerTest.class.getName(), MmiCommonUtil.getMmiString(R.string.speaker_test)),
    /**
     * Smart PA entry, also with an empty class name. Its prop key uses mixed case, smartPA, unlike
     * the lower-case smartpa in the calibration entry above. Both keys must be copied exactly.
     */
    SMARTPA_TEST(MmiConstants.generateId(), "ro.mmi.smartPA_test", "",
            MmiCommonUtil.getMmiString(R.string.smartPA_test)),
    /**
     * Receiver item run by ReceiverTest.
     */
    RECEIVER_TEST(MmiConstants.generateId(), "ro.mmi.receiver_test",
            ReceiverTest.class.getName(), MmiCommonUtil.getMmiString(R.string.receiver_test)),
    /**
     * Main mic item. It passes true, so isAutoTestSupported returns true. Seven constants share
     * MicLoopTest as their runner, so a class name alone never identifies one of them. The prop
     * key, id or title does.
     */
    MAIN_MIC_TEST(MmiConstants.generateId(), "ro.mmi.main_mic_test",
            MicLoopTest.class.getName(), MmiCommonUtil.getMmiString(R.string.main_mic_test), true),
    /**
     * Secondary main mic. It has the same runner and auto-test flag as MAIN_MIC_TEST and is told
     * apart by its prop key and the secondary_main_mic_test title.
     */
    SLAVE_MAIN_MIC_TEST(MmiConstants.generateId(), "ro.mmi.slave_main_mic_test",
            MicLoopTest.class.getName(), MmiCommonUtil.getMmiString(R.string.secondary_main_mic_test), true),
    /**
     * Secondary auxiliary mic. It follows the same pattern: MicLoopTest runner, auto-test true,
     * own key and title.
     */
    SLAVE_AUXILIARY_MIC_TEST(MmiConstants.generateId(), "ro.mmi.slave_auxiliary_mic_test",
            MicLoopTest.class.getName(), MmiCommonUtil.getMmiString(R.string.secondary_auxiliary_mic_test), true),
    /**
     * Auxiliary mic, MicLoopTest with auto-test true.
     */
    AUXILIARY_MIC_TEST(MmiConstants.generateId(), "ro.mmi.auxiliary_mic_test",
            MicLoopTest.class.getName(), MmiCommonUtil.getMmiString(R.string.auxiliary_mic_test), true),
    /**
     * Fifth mic, MicLoopTest with auto-test true.
     */
    FIFTH_MIC_TEST(MmiConstants.generateId(), "ro.mmi.fifth_mic_test",
            MicLoopTest.class.getName(), MmiCommonUtil.getMmiString(R.string.fifth_mic_test), true),
    /**
     * Headset mic also runs MicLoopTest but uses the four-argument constructor. Of the seven
     * MicLoopTest entries, it is the only one whose auto-test flag is false.
     */
    HEADSET_MIC_TEST(MmiConstants.generateId(), "ro.mmi.headset_mic_test",
            MicLoopTest.class.getName(), MmiCommonUtil.getMmiString(R.string.headset_mic_test)),
    /**
     * USB headset mic runs a different class, UsbMicLoopTest. It uses the four-argument form, so
     * auto-test is false.
     */
    USB_HEADSET_MIC_TEST(MmiConstants.generateId(), "ro.mmi.usb_headset_mic_test",
            UsbMicLoopTest.class.getName(), MmiCommonUtil.getMmiString(R.string.usb_headset_mic_test)),
    /**
     * FM item passes true. Eight constants set the flag: six MicLoopTest entries, this one and
     * GRAVITY_SENSOR_TEST.
     */
    FM_TEST(MmiConstants.generateId(), "ro.mmi.fm_test",
            FmTest.class.getName(), MmiCommonUtil.getMmiString(R.string.fm_test), true),
    /**
     * Inner FM item with its own class, InnerFmTest. It uses the four-argument form, so its
     * auto-test flag is false, unlike FM_TEST.
     */
    INNER_FM_TEST(MmiConstants.generateId(), "ro.mmi.inner_fm_test",
            InnerFmTest.class.getName(), MmiCommonUtil.getMmiString(R.string.inner_fm_test)),
    /**
     * Headset wire control item. The constant name, class name and title resource all use
     * different wording, so none can be derived from another.
     */
    WIRE_CONTROL_TEST(MmiConstants.generateId(), "ro.mmi.wire_control_test",
            HeadsetWireControlTest.class.getName(), MmiCommonUtil.getMmiString(R.string.headset_wire_control_test)),
    /**
     * NC headset item. Its prop key keeps the upper-case NC, so lookups must use that exact case.
     */
    NC_HEADSET_TEST(MmiConstants.generateId(), "ro.mmi.NC_headset_test",
            NcHeadsetTest.class.getName(), MmiCommonUtil.getMmiString(R.string.ncheadset_test)),
    /**
     * Runs HighVoltageChargeTest with the high_voltage_charge_test title. The constant name is
     * much shorter than both, so search by class when tracing usages.
     */
    HVC_TEST(MmiConstants.generateId(), "ro.mmi.hvc_test",
            HighVoltageChargeTest.class.getName(), MmiCommonUtil.getMmiString(R.string.high_voltage_charge_test)),
    /**
     * OTG item run by OtgTest from the storage package.
     */
    OTG_TEST(MmiConstants.generateId(), "ro.mmi.otg_test",
            OtgTest.class.getName(), MmiCommonUtil.getMmiString(R.string.otg_test)),
    /**
     * USB host item. The title resource is named udb_host_test, which differs from the prop key,
     * so the resource must be referenced by that exact name.
     */
    USB_HOST_TEST(MmiConstants.generateId(), "ro.mmi.usb_host_test",
            UsbHostTest.class.getName(), MmiCommonUtil.getMmiString(R.string.udb_host_test)),
    /**
     * Bluetooth item. The constant is BT_TEST, while the prop key spells out bluetooth.
     */
    BT_TEST(MmiConstants.generateId(), "ro.mmi.bluetooth_test",
            BluetoothTest.class.getName(), MmiCommonUtil.getMmiString(R.string.bluetooth_test)),
    /**
     * Camera focus item run by CameraFocusTest.
     */
    CAMERA_FOCUS_TEST(MmiConstants.generateId(), "ro.mmi.camera_focus_test",
            CameraFocusTest.class.getName(), MmiCommonUtil.getMmiString(R.string.camera_focus_test)),
    /**
     * Qcom focus variant, with a separate runner and key from CAMERA_FOCUS_TEST.
     */
    CAMERA_QCOM_FOCUS_TEST(MmiConstants.generateId(),
            "ro.mmi.camera_qcom_focus_test",CameraQcomFocusTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.camera_qcom_focus_test)),
    /**
     * Gravity sensor calibration. The constant and key both use gsensor, while the runner and
     * title use gravity wording.
     */
    GSENSOR_CALIBRATE_TEST(MmiConstants.generateId(), "ro.mmi.gsensor_calibrate_test",
            GravitySensorCalibrateTest.class.getName(), MmiCommonUtil.getMmiString(R.string.gsensor_calibrate_test)),
    /**
     * Gravity sensor item passes true. It is the only sensor-package runner here whose constant
     * sets the auto-test flag.
     */
    GRAVITY_SENSOR_TEST(MmiConstants.generateId(), "ro.mmi.gravity_sensor_test",
            GravitySensorTest.class.getName(), MmiCommonUtil.getMmiString(R.string.gravity_sensor_test), true),
    /**
     * Fingerprint auto item. It uses the four-argument constructor, so isAutoTestSupported returns
     * false. The flag reflects only the constructor argument, never the constant or class name.
     */
    FINGERPRINT_AUTO_TEST(MmiConstants.generateId(), "ro.mmi.fingerprint_auto_test",
            FingerprintAutoTest.class.getName(), MmiCommonUtil.getMmiString(R.string.fingerprint_auto_test)),
    /**
     * Gyroscope accuracy item, separate from GYROSCOPE_TEST and GYROSCOPE_CALIBRATE_TEST further
     * down.
     */
    GYROSCOPE_ACCURACY_TEST(MmiConstants.generateId(), "ro.mmi.gyroscope_accuracy_test",
            GyroscopeAccuracyTest.class.getName(), MmiCommonUtil.getMmiString(R.string.gyroscope_accuracy_test)),
    /**
     * Touch panel calibration item run by TpCalibrateTest. It is distinct from
     * TP_PRESSURE_CALIBRATE_TEST above.
     */
    TP_CALIBRATE_TEST(MmiConstants.generateId(), "ro.mmi.tp_calibrate_test",
            TpCalibrateTest.class.getName(), MmiCommonUtil.getMmiString(R.string.tp_calibrate_test)),
    /**
     * Capacitance item run by CapacitanceTest from the display package. It is not CAP_SENSOR_TEST,
     * which runs CapacitanceSensorTest.
     */
    CAPACITANCE_TEST(MmiConstants.generateId(), "ro.mmi.capacitance_test",
            CapacitanceTest.class.getName(), MmiCommonUtil.getMmiString(R.string.capacitance_test)),
    /**
     * Touch key capacitance item.
     */
    TOUCHKEY_CAPACITANCE_TEST(MmiConstants.generateId(), "ro.mmi.touchkey_capacitance_test",
            TouchKeyCapacitanceTest.class.getName(), MmiCommonUtil.getMmiString(R.string.touchkey_capacitance_test)),
    /**
     * Pressure sensor item.
     */
    PRESSURE_SENSOR_TEST(MmiConstants.generateId(), "ro.mmi.pressure_sensor_test",
            PressureSensorTest.class.getName(), MmiCommonUtil.getMmiString(R.string.pressure_sensor_test)),
    /**
     * Hall sensor item.
     */
    HALL_SENSOR_TEST(MmiConstants.generateId(), "ro.mmi.hall_sensor_test",
            HallSensorTest.class.getName(), MmiCommonUtil.getMmiString(R.string.hall_sensor_test)),
    /**
     * Fingerprint item run by FingerprintTest.
     */
    FINGERPRINT_TEST(MmiConstants.generateId(), "ro.mmi.fingerprint_test",
            FingerprintTest.class.getName(), MmiCommonUtil.getMmiString(R.string.fingerprint_test)),
    /**
     * Secondary fingerprint item. The runner is SlaveFingerprintTest, while the title resource
     * uses the word secondary.
     */
    SLAVE_FINGERPRINT_TEST(MmiConstants.generateId(), "ro.mmi.slave_fingerprint_test",
            SlaveFingerprintTest.class.getName(), MmiCommonUtil.getMmiString(R.string.secondary_fingerprint_test)),
    /**
     * Camera structure light item.
     */
    CAMERA_STRUCTURE_LIGHT_TEST(MmiConstants.generateId(), "ro.mmi.camera_structure_light_test",
            CameraStructureLightTest.class.getName(), MmiCommonUtil.getMmiString(R.string.camera_structure_light_test)),
    /**
     * IR camera item.
     */
    IR_CAMERA_TEST(MmiConstants.generateId(), "ro.mmi.ir_camera_test",
            IrCameraTest.class.getName(), MmiCommonUtil.getMmiString(R.string.ir_camera_test)),
    /**
     * Fingerprint manual item, four-argument form, auto-test false.
     */
    FINGERPRINT_MANUAL_TEST(MmiConstants.generateId(), "ro.mmi.fingerprint_manual_test",
            FingerprintManualTest.class.getName(), MmiCommonUtil.getMmiString(R.string.fingerprint_manual_test)),
    /**
     * Gyroscope item.
     */
    GYROSCOPE_TEST(MmiConstants.generateId(), "ro.mmi.gyroscope_test",
            GyroscopeTest.class.getName(), MmiCommonUtil.getMmiString(R.string.gyroscope_test)),
    /**
     * Gyroscope calibration item.
     */
    GYROSCOPE_CALIBRATE_TEST(MmiConstants.generateId(), "ro.mmi.gyroscope_calibrate_test",
            GyroscopeCalibrateTest.class.getName(), MmiCommonUtil.getMmiString(R.string.gyroscope_calibrate_test)),
    /**
     * Wi-Fi item.
     */
    WIFI_TEST(MmiConstants.generateId(), "ro.mmi.wifi_test",
            WifiTest.class.getName(), MmiCommonUtil.getMmiString(R.string.wifi_test)),
    /**
     * SIM card item.
     */
    SIM_CARD_TEST(MmiConstants.generateId(), "ro.mmi.sim_card_test",
            SimCardTest.class.getName(), MmiCommonUtil.getMmiString(R.string.sim_card_test)),
    /**
     * NFC item.
     */
    NFC_TEST(MmiConstants.generateId(), "ro.mmi.nfc_test",
            NfcTest.class.getName(), MmiCommonUtil.getMmiString(R.string.nfc_test)),
    /**
     * Eye tracker item from the camera package.
     */
    EYE_TRACKER_TEST(MmiConstants.generateId(), "ro.mmi.eye_tracker_test",
            EyeTrackerTest.class.getName(), MmiCommonUtil.getMmiString(R.string.eye_tracker_test)),
    /**
     * Camera BLC item. Its title resource carries a _title suffix that most other entries lack.
     */
    CAMERA_BLC_TEST(MmiConstants.generateId(), "ro.mmi.camera_blc_test",
            CameraBlcTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.camera_blc_test_title)),
    /**
     * Back camera TOF CEC item. The constant name ends in CALIB_TEST, but the prop key does not
     * contain calib.
     */
    BACK_CAMERA_TOF_CEC_CALIB_TEST(MmiConstants.generateId(), "ro.mmi.back_camera_tof_cec_test",
                    BackCameraTofCecTest.class.getName(),
                    MmiCommonUtil.getMmiString(R.string.back_camera_tof_cec_test_title)),
    /**
     * Front camera TOF CEC item. It follows the same naming split between constant and key as the
     * back camera entry.
     */
    FRONT_CAMERA_TOF_CEC_CALIB_TEST(MmiConstants.generateId(),
                    "ro.mmi.front_camera_tof_cec_test",FrontCameraTofCecTest.class.getName(),
                    MmiCommonUtil.getMmiString(R.string.front_camera_tof_cec_test_title)),
    /**
     * Single front camera TOF CEC item. It has its own runner and key, distinct from
     * FRONT_CAMERA_TOF_CEC_CALIB_TEST.
     */
    FRONT_CAMERA_TOF_CEC_CALIB_SINGLE_TEST(MmiConstants.generateId(), "ro.mmi.front_camera_tof_cec_single_test",
                    FrontCameraTofCecSingleTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.front_camera_tof_cec_single_test_title)),
    /**
     * Front TOF camera feature item. The key and constant use singular feature, while the runner
     * class uses Features.
     */
    FRONT_TOF_CAMERA_FEATURE_TEST(MmiConstants.generateId(),
                    "ro.mmi.front_tof_camera_feature_test",FrontTofCameraFeaturesTest.class.getName(),
                    MmiCommonUtil.getMmiString(R.string.front_tof_camera_feature_test_title)),
    /**
     * Swing camera IR LED item.
     */
    SWING_CAMERA_IR_LED_TEST(MmiConstants.generateId(),
            "ro.mmi.swing_camera_ir_led_test",
            SwingCameraIrLedTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.swing_camera_ir_led_test_title)),
    /**
     * Dual camera calibration. Its prop key writes dualcamera as one word, unlike the
     * dual_camera_test key of DUAL_CAMERA_TEST.
     */
    DUALCAMERA_CALIB_TEST(MmiConstants.generateId(), "ro.mmi.dualcamera_calib_test",
                    DualCameraCalibrateTest.class.getName(),
                    MmiCommonUtil.getMmiString(R.string.dual_camera_calibrate_test_title)),
    /**
     * Face detector item.
     */
    FACE_DETECTOR_TEST(MmiConstants.generateId(), "ro.mmi.face_detector_test",
            FaceDetectorTest.class.getName(), MmiCommonUtil.getMmiString(R.string.face_detector_test)),
    /**
     * Front dual camera calibration. Its key also joins frontdualcamera into one word.
     */
    FRONT_DUALCAMERA_CALIB_TEST(MmiConstants.generateId(), "ro.mmi.frontdualcamera_calib_test",
            FrontDualCameraCalibrateTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.front_dual_camera_calibrate_test_title)),
    /**
     * Camera depth AF item.
     */
    CAMERA_DEPTH_AF_TEST(MmiConstants.generateId(), "ro.mmi.camera_depth_af_test",
            CameraDepthAfTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.camera_depth_af_test_title)),
    /**
     * Direct charge item.
     */
    DIRECT_CHARGE_TEST(MmiConstants.generateId(), "ro.mmi.direct_charge_test",
            DirectChargeTest.class.getName(), MmiCommonUtil.getMmiString(R.string.direct_charge_test)),
    /**
     * High voltage direct charge item, separate from DIRECT_CHARGE_TEST and HVC_TEST.
     */
    HIGH_VOLTAGE_DIRECT_CHARGE_TEST(MmiConstants.generateId(), "ro.mmi.high_voltage_direct_charge_test",
            HighVoltageDirectChargeTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.high_voltage_direct_charge_test)),
    /**
     * High switchcap charge item.
     */
    HIGH_SWITCHCAP_CHARGE_TEST(MmiConstants.generateId(), "ro.mmi.high_switchcap_charge_test",
            HighSwitchcapChargeTest.class.getName(), MmiCommonUtil.getMmiString(R.string.high_switchcap_charge_test)),
    /**
     * Wireless charge item, distinct from the reverse and accessory wireless charge entries.
     */
    WIRELESS_CHARGE_TEST(MmiConstants.generateId(), "ro.mmi.wireless_charge_test",
            WirelessChargeTest.class.getName(), MmiCommonUtil.getMmiString(R.string.wireless_charge_test)),
    /**
     * Laser sensor item. It runs LaserCalibrateTest and takes its title from laser_calibrate_hint,
     * so the constant, runner and title resource all use different names.
     */
    LASER_SENSOR_TEST(MmiConstants.generateId(), "ro.mmi.laser_sensor_test",
            LaserCalibrateTest.class.getName(), MmiCommonUtil.getMmiString(R.string.laser_calibrate_hint)),
    /**
     * PDAF calibration item. The key uses calib and the title resource uses calibration.
     */
    PDAF_CALIBRATE_TEST(MmiConstants.generateId(), "ro.mmi.pdaf_calib_test",
            PdafCalibrateTest.class.getName(), MmiCommonUtil.getMmiString(R.string.pdaf_calibration_test)),
    /**
     * Camera pivotal features item. Its prop key is ro.mmi.camera_features_test, which does not
     * contain pivotal.
     */
    CAMERA_PIVOTAL_FEATURES_TEST(MmiConstants.generateId(), "ro.mmi.camera_features_test",
            CameraPivotalFeaturesTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.camera_pivotal_features_test_title)),
    /**
     * Back camera common features item.
     */
    BACK_CAMERA_COMMON_FEATURES_TEST(MmiConstants.generateId(), "ro.mmi.back_camera_common_features_test",
            BackCameraCommonFeaturesTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.back_camera_common_features_test_title)),
    /**
     * Back camera features item, separate from the common features entry above.
     */
    BACK_CAMERA_FEATURES_TEST(MmiConstants.generateId(), "ro.mmi.back_camera_features_test",
            BackCameraFeaturesTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.back_camera_features_test_title)),
    /**
     * Front camera features item.
     */
    FRONT_CAMERA_FEATURES_TEST(MmiConstants.generateId(), "ro.mmi.front_camera_features_test",
            FrontCameraFeaturesTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.front_camera_features_test_title)),
    /**
     * Slave camera pivotal features item. It runs FrontCameraPivotalFeaturesTest with a
     * front-camera title, and its prop key uses sla.
     */
    SLAVE_CAMERA_PIVOTAL_FEATURES_TEST(MmiConstants.generateId(), "ro.mmi.sla_camera_features_test",
            FrontCameraPivotalFeaturesTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.front_camera_pivotal_features_test_title)),
    /**
     * PDC item run by PowerDeliveryChargeTest.
     */
    PDC_TEST(MmiConstants.generateId(), "ro.mmi.pdc_test",
            PowerDeliveryChargeTest.class.getName(), MmiCommonUtil.getMmiString(R.string.power_delivery_charge_test)),
    /**
     * DP item run by DpTest.
     */
    DP_TEST(MmiConstants.generateId(), "ro.mmi.dp_test",
            DpTest.class.getName(), MmiCommonUtil.getMmiString(R.string.dp_test)),
    /**
     * Video interpolation item.
     */
    VIDEO_INTERPOLATION_TEST(MmiConstants.generateId(), "ro.mmi.video_interpolation_test",
            VideoInterpolationTest.class.getName(), MmiCommonUtil.getMmiString(R.string.video_interpolation_test)),
    /**
     * Pogopin keyboard item.
     */
    POGOPIN_KEYBOARD_TEST(MmiConstants.generateId(), "ro.mmi.pogopin_keyboard_test",
            PogopinKeyboardTest.class.getName(), MmiCommonUtil.getMmiString(R.string.pogopin_keyboard_test)),
    /**
     * Stylus item.
     */
    STYLUS_TEST(MmiConstants.generateId(), "ro.mmi.stylus_test",
            StylusTest.class.getName(), MmiCommonUtil.getMmiString(R.string.stylus_test)),
    /**
     * Stylus touch screen item, distinct from STYLUS_TEST and TOUCH_SCREEN_TEST.
     */
    STYLUS_TOUCH_SCREEN_TEST(MmiConstants.generateId(), "ro.mmi.stylus_touch_screen_test",
            StylusTouchScreenTest.class.getName(), MmiCommonUtil.getMmiString(R.string.stylus_touch_screen_test)),
    /**
     * Color sensor item.
     */
    COLOR_SENSOR_TEST(MmiConstants.generateId(), "ro.mmi.color_sensor_test",
            ColorSensorTest.class.getName(), MmiCommonUtil.getMmiString(R.string.color_sensor_test)),
    /**
     * Pogopin charger OTG item.
     */
    POGOPIN_CHARGER_OTG_TEST(MmiConstants.generateId(), "ro.mmi.pogopin_charger_otg_test",
            PogopinChargerOtgTest.class.getName(), MmiCommonUtil.getMmiString(R.string.pogopin_charger_otg_test)),
    /**
     * High temperature intercept item.
     */
    HIGH_TEMPERATURE_INTERCEPT_TEST(MmiConstants.generateId(), "ro.mmi.high_temperature_intercept_test",
            HighTemperatureInterceptTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.high_temperature_intercept_test)),
    /**
     * Picture gray value item.
     */
    PICTURE_GRAY_VALUE_TEST(MmiConstants.generateId(), "ro.mmi.picture_gray_value_test",
            PictureGrayValueTest.class.getName(), MmiCommonUtil.getMmiString(R.string.picture_gray_value_test)),
    /**
     * IR flashlight item, separate from FLASH_LIGHT_TEST and FRONT_FLASH_LIGHT_TEST.
     */
    IR_FLASHLIGHT_TEST(MmiConstants.generateId(), "ro.mmi.ir_flashlight_test",
            IrFlashlightTest.class.getName(), MmiCommonUtil.getMmiString(R.string.ir_flashlight_test)),
    /**
     * Stylus wireless charge item. It shares AccessoryWirelessChargeTest with
     * KEYPAD_WIRELESS_CHARGE_TEST, and the two differ only in key, id and title.
     */
    STYLUS_WIRELESS_CHARGE_TEST(MmiConstants.generateId(), "ro.mmi.stylus_wireless_charge_test",
            AccessoryWirelessChargeTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.stylus_wireless_charge_test)),
    /**
     * Keypad wireless charge item, using the same runner as the stylus entry above.
     */
    KEYPAD_WIRELESS_CHARGE_TEST(MmiConstants.generateId(), "ro.mmi.keypad_wireless_charge_test",
            AccessoryWirelessChargeTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.keypad_wireless_charge_test)),
    /**
     * Stylus equipment wireless charge item. It shares AccessoryEquipmentWirelessChargeTest with
     * the keypad equipment entry.
     */
    STYLUS_EQUIPMENT_WIRELESS_CHARGE_TEST(MmiConstants.generateId(), "ro.mmi.stylus_equipment_wireless_charge_test",
            AccessoryEquipmentWirelessChargeTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.stylus_equipment_wireless_charge_test)),
    /**
     * Keypad equipment wireless charge item.
     */
    KEYPAD_EQUIPMENT_WIRELESS_CHARGE_TEST(MmiConstants.generateId(), "ro.mmi.keypad_equipment_wireless_charge_test",
            AccessoryEquipmentWirelessChargeTest.class.getName(),
            MmiCommonUtil.getMmiString(R.string.keypad_equipment_wireless_charge_test)),
    /**
     * Auto mic item. It is the only constant whose prop key and class name are both empty, so only
     * its id and title carry data, and getItemPropKey returns an empty string for it.
     */
    MIC_AUTO_TEST(MmiConstants.generateId(), "", "", MmiCommonUtil.getMmiString(R.string.auto_mic_test)),
    /**
     * Rotate crown item from the key package.
     */
    ROTATE_CROWN_TEST(MmiConstants.generateId(), "ro.mmi.rotate_crown_test",
            RotateCrownTest.class.getName(), MmiCommonUtil.getMmiString(R.string.rotate_crown_test)),
    /**
     * Cap sensor item run by CapacitanceSensorTest.
     */
    CAP_SENSOR_TEST(MmiConstants.generateId(), "ro.mmi.cap_sensor_test",
             CapacitanceSensorTest.class.getName(), MmiCommonUtil.getMmiString(R.string.cap_sensor_test)),
    /**
     * ECG sensor item.
     */
    ECG_SENSOR_TEST(MmiConstants.generateId(), "ro.mmi.ecg_sensor_test",
            EcgSensorTest.class.getName(), MmiCommonUtil.getMmiString(R.string.ecg_sensor_test)),
    /**
     * PPG sensor item.
     */
    PPG_SENSOR_TEST(MmiConstants.generateId(), "ro.mmi.ppg_sensor_test",
            PpgSensorTest.class.getName(), MmiCommonUtil.getMmiString(R.string.ppg_sensor_test)),
    /**
     * GPS check item. Its title resource carries a _title suffix.
     */
    GPS_CHECK_TEST(MmiConstants.generateId(), "ro.mmi.gps_check_test",
            GpsCheckTest.class.getName(), MmiCommonUtil.getMmiString(R.string.gps_check_test_title)),
    /**
     * Hinge angle item. Its prop key is ro.mmi.folding_angle_test, so the key does not match the
     * constant or class name.
     */
    HINGE_ANGLE_TEST(MmiConstants.generateId(), "ro.mmi.folding_angle_test",
            HingeAngleTest.class.getName(), MmiCommonUtil.getMmiString(R.string.hinge_angle_test)),
    /**
     * Result item and the last constant. The semicolon closes the constant list, and this constant
     * has the highest ordinal and comes last in values().
     */
    TEST_RESULT(MmiConstants.generateId(), "ro.mmi.test_result",
            MmiResult.class.getName(), MmiCommonUtil.getMmiString(R.string.display_test_result));

    /**
     * Id produced by MmiConstants.generateId() during class initialization. All constants call it
     * in declaration order, so inserting or moving a constant changes which call each one
     * receives.
     */
    private final int mItemId;
    /**
     * System property key. It is empty only for MIC_AUTO_TEST.
     */
    private final String mItemPropKey;
    /**
     * Fully qualified runner class name from Class.getName(). It is an empty string for seven
     * constants, and several constants share the same name.
     */
    private final String mItemClassName;
    /**
     * Title resolved once through getMmiString at class initialization. The stored string never
     * changes afterwards. If that call throws, enum initialization fails and ItemConstant cannot
     * be used.
     */
    private final String mItemTitle;
    /**
     * Auto-test flag. It is true only for the eight constants that pass a fifth argument of true.
     */
    private final boolean mIsSupportAutoTest;

    /**
     * Four-argument form used by most constants. It supplies no flag of its own and forwards to
     * the full constructor.
     */
    ItemConstant(
            int itemId,
            String itemPropKey,
            String itemClassName,
            String itemTitle) {
        // Delegation must be the first statement, and it fixes the auto-test flag to false for
        // every constant built this way.
        this(
                itemId,
                itemPropKey,
                itemClassName,
                itemTitle,
                false);

    }

    /**
     * Full constructor. It is implicitly private, as enum constructors always are, so only the
     * constants above can invoke it.
     */
    ItemConstant(
            int itemId,
            String itemPropKey,
            String itemClassName,
            String itemTitle,
            boolean isSupportAutoTest) {
        // Each final field is assigned exactly once here. Both constructor paths end in this body,
        // so every constant has all five fields set.
        this.mItemId = itemId;
        this.mItemPropKey = itemPropKey;
        this.mItemClassName = itemClassName;
        this.mItemTitle = itemTitle;
        this.mIsSupportAutoTest = isSupportAutoTest;
    }

    /**
     * Returns the generated id stored at initialization.
     */
    public int getItemId() {
        return this.mItemId;
    }

    /**
     * Returns the prop key, which can be empty.
     */
    public String getItemPropKey() {
        return this.mItemPropKey;
    }

    /**
     * Returns the runner class name, which can be empty.
     */
    public String getItemClassName() {
        return this.mItemClassName;
    }

    /**
     * Returns the title string captured at initialization.
     */
    public String getItemTitle() {
        return this.mItemTitle;
    }

    /**
     * Returns the auto-test flag, false unless the constant passed true.
     */
    public boolean isAutoTestSupported() {
        return this.mIsSupportAutoTest;
    }
}
