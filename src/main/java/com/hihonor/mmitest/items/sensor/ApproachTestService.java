/*
 * Keeps the default proximity sensor registered for as long as the service lives, with a listener
 * that only logs each reading. onCreate registers through registerApproachSensor, which stores
 * whether registration succeeded in isSensorRegistered. onDestroy unregisters only when that flag
 * is set and the manager is still held. The service cannot be bound, so only start and stop calls
 * drive it; ApproachTest stops it when it releases its resources.
 */
package com.hihonor.mmitest.items.sensor;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

import com.hihonor.mmitest.utils.MmiLog;

/**
 * background service for open approach sensor, regardless of whether the message is processed or not.
 */
public class ApproachTestService extends Service
{
    private static final String TAG = "ApproachTestService";

    /**
     * Kept from registration so onDestroy can unregister through the same manager; set to null
     * after unregistering.
     */
    private SensorManager mSensorManager = null;

    /**
     * True only when registerListener accepted the listener. A missing manager, a missing sensor
     * or a refused registration leaves it false, and onDestroy then skips unregistering.
     */
    private boolean isSensorRegistered = false;

    /**
     * Receives proximity events at the SENSOR_DELAY_UI rate. The first value is logged and events
     * without values are logged as errors; nothing else is done with the data.
     */
    private SensorEventListener mEventListener = new SensorEventListener()
    {
        /**
         * called  when sensor event changed.
         * @param event: sensor event
         */
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            if (event != null && event.values != null && event.values.length > 0)
            {
                MmiLog.info(TAG, "onSensorChanged, value: ", event.values[0]);
            }
            else
            {
                MmiLog.error(TAG, "onSensorChanged fail, invalid event");
            }
        }

        /**
         * called when sensor accuracy changed.
         * @param sensor: sensor
         * @param accuracy :accuracy
         */
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();

        // A failure is only logged; the service keeps running without a listener.
        if (registerApproachSensor())
        {
            MmiLog.info(TAG, "onCreate, register approach sensor ok");
        }
        else
        {
            MmiLog.error(TAG, "onCreate, register approach sensor fail");
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    /**
     * register approach sensor
     * @return operation result
     */
    private boolean registerApproachSensor()
    {
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        if (null == mSensorManager)
        {
            MmiLog.error(TAG, "sensor manager is null");
            return false;
        }

        // Null when the device has no proximity sensor, which ends registration with false.
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (null == sensor)
        {
            MmiLog.error(TAG, "sensor is null");
            return false;
        }

        // register approach sensor
        isSensorRegistered = mSensorManager.registerListener(mEventListener, sensor, SensorManager.SENSOR_DELAY_UI);
        MmiLog.info(TAG, "registerApproachSensor, result: ", isSensorRegistered);

        return  isSensorRegistered;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        MmiLog.info(TAG, "onDestroy");

        // After unregistering, the manager is set to null, so a further onDestroy takes the else
        // branch.
        if (null != mSensorManager && isSensorRegistered)
        {
            mSensorManager.unregisterListener(mEventListener);
            mSensorManager = null;
        }
        else
        {
            MmiLog.error(TAG, "mSensorManager is null or isSensorRegistered is false");
        }
    }
}
