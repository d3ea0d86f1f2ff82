// Stand-in for the phone's sensor list under Robolectric: Robolectric's own shadow starts every test
// with no sensor at all. This one declares the phone's sensors, standard and vendor types, the first
// time the app looks one up after a reset, so the start and every test see the same phone.
package com.hihonor.mmitest.host;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;

/**
 * The phone's sensors. A test plays a phone without one by looking it up and removing it
 * ({@code shadowOf(sensorManager).removeSensor(sensor)}), or with one more by adding it after a first
 * look-up, and sends readings through {@code sendSensorEventToListeners(event, sensor)}.
 */
@Implements(SensorManager.class)
public class ShadowPhoneSensorManager extends ShadowSensorManager {
    /**
     * Sensor types of the phone: accelerometer, magnetic field, gyroscope, light, pressure, proximity,
     * uncalibrated magnetic field (compass raw values), hinge angle, and the vendor types hall (65538),
     * SAR (65541), color (65554), TOF (65555), capacitance (65575), PPG (65576) and ECG (65577).
     */
    public static final int[] PHONE_SENSOR_TYPES = {
        Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LIGHT,
        Sensor.TYPE_PRESSURE, Sensor.TYPE_PROXIMITY, Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED,
        Sensor.TYPE_HINGE_ANGLE, 65538, 65541, 65554, 65555, 65575, 65576, 65577
    };

    @Implementation
    @Override
    protected Sensor getDefaultSensor(int type) {
        declarePhoneSensors();
        return super.getDefaultSensor(type);
    }

    @Implementation
    @Override
    public List<Sensor> getSensorList(int type) {
        declarePhoneSensors();
        return super.getSensorList(type);
    }

    /** Adds the phone's sensors when the list is empty, as after Robolectric's reset between tests. */
    private void declarePhoneSensors() {
        if (super.getSensorList(Sensor.TYPE_ALL).isEmpty()) {
            for (int type : PHONE_SENSOR_TYPES) {
                addSensor(ShadowSensor.newInstance(type));
            }
        }
    }
}
