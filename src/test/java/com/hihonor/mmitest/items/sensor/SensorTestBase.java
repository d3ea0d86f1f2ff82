package com.hihonor.mmitest.items.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;

import com.hihonor.mmitest.MmiPhone;
import com.hihonor.mmitest.MmiSingleItemMenu;
import com.hihonor.mmitest.MmiTestBase;
import com.hihonor.mmitest.model.MmiItem;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/** The sensor items' part of the phone: its sensors' readings, and what the app recorded. */
abstract class SensorTestBase extends MmiTestBase {
    /** The item screen opened last, to read the result it finished with. */
    private Activity mItem;

    /** Keeps the item screen that the menu opens. */
    @Before
    public void watchItems() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ItemWatcher());
    }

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

    /** The sensor of that type gives one reading to the listeners registered for it. */
    MmiPhone send(int type, float... values) {
        Sensor sensor = sensor(type);
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
        return mPhone.run();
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
        boolean busy = true;
        while (busy) {
            mPhone.run();
            busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()
                        && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
        }
        return mPhone;
    }

    /** The item finished back to the menu with a pass recorded. */
    void assertPassed(String title) {
        MmiItem item = MmiPhone.item(title);
        assertTrue(title + " still open: " + mPhone.texts(), mPhone.top() instanceof MmiSingleItemMenu);
        assertEquals(title + " result", Activity.RESULT_OK, shadowOf(mItem).getResultCode());
        assertEquals(title + " error code", 0, item.getItemErrorCode());
        assertEquals(title + " state", 0, item.getItemState());
    }

    /** The item recorded that error code and shows it on the error screen. */
    void assertFailed(String title, int code) {
        assertEquals(title + " error code", code, MmiPhone.item(title).getItemErrorCode());
        assertTrue(mPhone.texts().toString(), mPhone.texts().contains("Error code: " + code));
    }

    /** Watches the app's screens for the item screen. */
    private final class ItemWatcher implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (!(activity instanceof MmiSingleItemMenu)) {
                mItem = activity;
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
