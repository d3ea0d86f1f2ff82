package com.hihonor.mmitest.items.sensor;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.hihonor.mmitest.MmiPhone;
import com.hihonor.mmitest.MmiTestBase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/** The sensor items' part of the phone: its sensors, and the clock of the app's own threads. */
abstract class SensorTestBase extends MmiTestBase {
    /** The phone's sensor of that type, or null when the phone has none. */
    static Sensor sensor(int type) {
        return sensorManager().getDefaultSensor(type);
    }

    private static SensorManager sensorManager() {
        return RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    }

    /** Plays a phone without the sensor of that type. */
    static void removeSensor(int type) {
        shadowOf(sensorManager()).removeSensor(sensor(type));
    }

    /** Plays a phone with one more sensor, of that type, beside its own. */
    static void addSensor(int type) {
        sensor(type);
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(type));
    }

    /** Opens the single item menu and taps the item of that title. */
    MmiPhone open(String title) {
        return mPhone.dial("121314").tap(title);
    }

    /**
     * Lets the phone's clock run on by that many milliseconds, with the loopers of the app's own
     * threads (calibration threads) running what falls due, until nothing more is due.
     */
    MmiPhone later(long millis) {
        settle();
        mPhone.advance(millis);
        return settle();
    }

    private MmiPhone settle() {
        // A round ends quiet when, after each other looper has finished what it was doing, the main looper had
        // nothing to run: only then can no message still be on its way to it.
        boolean quiet = false;
        while (!quiet) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            quiet = shadowOf(Looper.getMainLooper()).isIdle();
            mPhone.run();
        }
        return mPhone;
    }
}
