/*
 * Routes raw sensor events to per-scene processors that decide whether a hardware test condition
 * holds, then tells every listener of that scene whether it matched. A caller gets the singleton
 * and calls registerScene with a scene constant and a listener. That call records the listener,
 * installs a processor (the supplied callback or a built-in hall or compass one) and registers one
 * shared SensorEventListener for the scene's sensor type. Each incoming event is mapped from
 * sensor type back to its scene and fed to that scene's processor, and the processor's verdict is
 * pushed to the scene's listeners. unregisterScene stops a scene's sensor and drops its processor
 * once the scene has no listeners left, and clear resets all scenes at once.
 */
package com.hihonor.mmitest.controller;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.TextUtils;

import com.hihonor.mmitest.model.interfaces.MmiSceneListener;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Center Control For All Scene Test.
 */
public class MmiStartActionManager {
    /**
     * Define Hall Test Scene.
     */
    public static final int HALL_SCENE = 0;
    /**
     * Define Compass Test Scene.
     */
    public static final int COMPASS_SCENE = 1;

    private static final String TAG = "MmiStartActionManager";

    /**
     * Starting value for sceneType in the event handler; every switch branch either overwrites it
     * or returns, so it only ever shows up in the ignore log.
     */
    private static final int UNDEFINED_SCENE = -1;

    /**
     * Initial capacity for the three maps and for each per-scene listener list.
     */
    private static final int MAP_INIT_SIZE = 8;

    /**
     * Created lazily by getInstance and keeps the Context from the first call.
     */
    private static MmiStartActionManager sMmiStartActionManager = null;

    /**
     * Null until registerSensor first runs, which is why clear and updateForUnregister test it
     * before use.
     */
    private SensorManager mSensorManager = null;

    private Context mContext = null;

    /**
     * A scene present here already has mEventListener registered for this sensor, so registerScene
     * skips registering it again.
     */
    private Map<Integer, Sensor> mSceneSensorMap;

    /**
     * Entries are never removed: unregisterScene only removes list elements and clear only empties
     * the lists.
     */
    private Map<Integer, List<MmiSceneListener>> mTestSceneListenerMap;

    /**
     * The first processor stored for a scene stays until the scene is unregistered or cleared;
     * registerScene ignores a different callback while one is present.
     */
    private Map<Integer, SceneProcessorCallback> mSceneProcessorCallbackMap;

    /**
     * One listener object serves every scene, so unregisterListener(mEventListener) in clear stops
     * all sensors at once.
     */
    private SensorEventListener mEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event == null) {
                MmiLog.error(TAG, "onSensorChanged, event is null");
                return;
            }

            int sceneType = UNDEFINED_SCENE;
            // The sensor type is mapped back to a scene using the same type values that
            // registerScene registered for each scene.
            int sensorType = event.sensor.getType();
            MmiLog.debug(TAG, "onSensorChanged, sensorType: ", sensorType);
            switch (sensorType) {
                // vendor-specific hall sensor type
                case 65538:
                {
                    sceneType = HALL_SCENE;
                    break;
                }
                case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
                {
                    sceneType = COMPASS_SCENE;
                    break;
                }
                // Events from any other sensor type return here, so no processor or listener sees
                // them.
                default:
                    MmiLog.debug(TAG, "onSensorChanged, ignore, sensorType: ",
                            sensorType, ", testScene: ", sceneType);
                    return;
            }

            // The processor must absorb the event before notifyListen asks isSensorStateSatisfied;
            // otherwise listeners would be told the state from the previous event.
            dispatchSensorEvent(sceneType, event);

            notifyListen(sceneType);
        }

        // Accuracy changes are ignored; only event values drive the scenes.
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    private MmiStartActionManager(Context context) {
        MmiLog.debug(TAG, "MmiStartActionManager");
        mContext = context;
        mSceneSensorMap = new HashMap<>(MAP_INIT_SIZE);
        mTestSceneListenerMap = new HashMap<>(MAP_INIT_SIZE);
        mSceneProcessorCallbackMap = new HashMap<>(MAP_INIT_SIZE);
    }

    /**
     * Obtain an instance.
     *
     * @param context for obtaining system services.
     * @return one instance
     */
    public static synchronized MmiStartActionManager getInstance(Context context) {
        MmiLog.debug(TAG, "MmiStartActionManager, getInstance");
        // Only the first call's context is kept; later contexts are ignored.
        if (sMmiStartActionManager == null) {
            sMmiStartActionManager = new MmiStartActionManager(context);
        }
        return sMmiStartActionManager;
    }

    /**
     * Get Sensor Raw State Value
     *
     * @param testScene scene index
     * @return current state value
     */
    public String getStateValue(int testScene) {
        // Returns an empty string when the scene was never registered, or was unregistered or
        // cleared, since no processor is stored then.
        SceneProcessorCallback sensorProcessorCallback = mSceneProcessorCallbackMap.get(testScene);
        if (sensorProcessorCallback == null) {
            MmiLog.error(TAG, "getStateValue, just return an empty object. no scene processor for testScene ", testScene);
            return "";
        }
        return sensorProcessorCallback.getStateValue();
    }

    /**
     * Return Check State
     *
     * @param testScene scene index
     * @return scene check finished
     */
    public boolean isSensorStateSatisfied(int testScene) {
        // Reports false rather than failing when the scene has no processor.
        SceneProcessorCallback sensorProcessorCallback = mSceneProcessorCallbackMap.get(testScene);
        if (sensorProcessorCallback == null) {
            MmiLog.error(TAG, "isSensorStateSatisfied, just return. no scene processor for testScene");
            return false;
        }
        return sensorProcessorCallback.isSensorStateSatisfied();
    }

    /**
     * Reset Check State Value
     *
     * @param testScene scene index
     */
    public void resetStateValue(int testScene) {
        // Without a processor there is no state to reset, so this does nothing.
        SceneProcessorCallback sensorProcessorCallback = mSceneProcessorCallbackMap.get(testScene);
        if (sensorProcessorCallback == null) {
            MmiLog.error(TAG, "resetStateValue, just return. no scene processor for testScene");
            return;
        }
        sensorProcessorCallback.resetStateValue();
    }

    /**
     * register scene
     *
     * @param sceneType         scene type
     * @param testSceneListener scene listener for this scene
     * @param callback          scene check event callback
     * @return whether the scene sensor is registered
     */
    public boolean registerScene(int sceneType, MmiSceneListener testSceneListener, SceneProcessorCallback callback) {
        MmiLog.debug(TAG, "registerScene, sceneType: ", sceneType, ", scene listener: ", testSceneListener);

        // The listener is stored before the scene type is validated, so an unsupported type still
        // keeps its listener even though the method returns false. Duplicates are not checked, so
        // a listener added twice is notified twice per event.
        List<MmiSceneListener> testSceneListenerList = mTestSceneListenerMap.get(sceneType);
        if (testSceneListenerList == null) {
            testSceneListenerList = new ArrayList<>(MAP_INIT_SIZE);
        }
        testSceneListenerList.add(testSceneListener);
        mTestSceneListenerMap.put(sceneType, testSceneListenerList);

        int sensorId;
        SceneProcessorCallback sensorProcessorCallback = mSceneProcessorCallbackMap.get(sceneType);
        switch (sceneType) {
            case HALL_SCENE:
                // vendor-specific hall sensor type
                sensorId = 65538;
                if (sensorProcessorCallback == null) {
                    // A null callback selects the built-in singleton, so its state carries over
                    // from any earlier registration of this scene.
                    SceneProcessorCallback tempCallback = callback == null ? HallSceneProcessor.getInstance() : callback;
                    mSceneProcessorCallbackMap.put(sceneType, tempCallback);
                }
                break;
            case COMPASS_SCENE:
                sensorId = Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED;
                if (sensorProcessorCallback == null) {
                    SceneProcessorCallback tempCallback = callback == null ? CompassSceneProcessor.getInstance() : callback;
                    mSceneProcessorCallbackMap.put(sceneType, tempCallback);
                }
                break;
            default:
                MmiLog.error(TAG, "registerScene, unsupported sceneType: ", sceneType);
                return false;
        }

        // A second listener on a registered scene finds the sensor here and returns true without
        // touching the SensorManager. For example, adding another COMPASS_SCENE listener grows the
        // list to two and keeps the existing processor.
        Sensor sensor = mSceneSensorMap.get(sceneType);
        if (sensor != null || registerSensor(sceneType, sensorId)) {
            MmiLog.debug(TAG, "registerScene, registerSensorListener success");
            return true;
        }

        // The listener and processor recorded above stay in place even though no sensor is
        // delivering events.
        MmiLog.error(TAG, "registerScene, registerSensorListener fail");
        return false;
    }

    /**
     * register scene
     *
     * @param sceneType         scene type
     * @param testSceneListener scene listener for this scene
     * @return whether the scene sensor is registered
     */
    public boolean registerScene(int sceneType, MmiSceneListener testSceneListener) {
        // Uses the built-in processor for the scene unless one is already stored.
        return registerScene(sceneType, testSceneListener, null);
    }

    /**
     * unregister scene
     *
     * @param scene             scene type
     * @param testSceneListener scene listener
     */
    public void unregisterScene(int scene, MmiSceneListener testSceneListener) {
        MmiLog.debug(TAG, "unregisterScene, scene: ", scene, ", scene listener: ", testSceneListener);
        List<MmiSceneListener> currentSceneListeners = mTestSceneListenerMap.get(scene);
        if (currentSceneListeners != null) {
            // List.remove removes only the first occurrence, so a listener registered twice still
            // has one entry afterwards.
            if (currentSceneListeners.contains(testSceneListener)) {
                MmiLog.debug(TAG, "unregisterScene, scene listener = ["
                        + testSceneListener + "] is removed");
                currentSceneListeners.remove(testSceneListener);
            }
        }

        // Runs even when the listener was not found, so the teardown decision depends only on the
        // remaining list.
        updateForUnregister(scene);
    }

    /**
     * clear the sensor registration, processors and listeners of all scenes
     */
    public void clear() {
        if (mSensorManager != null) {
            // Only called once registerSensor has fetched the SensorManager.
            mSensorManager.unregisterListener(mEventListener);
        }

        mSceneSensorMap.clear();

        mSceneProcessorCallbackMap.clear();

        // The lists are emptied in place, so later registrations reuse the same list objects.
        for (List<MmiSceneListener> value : mTestSceneListenerMap.values()) {
            if (value != null) {
                value.clear();
            }
        }
    }

    private void dispatchSensorEvent(int sceneType, SensorEvent event) {
        SceneProcessorCallback sensorProcessorCallback = mSceneProcessorCallbackMap.get(sceneType);
        // When no processor exists, the event is dropped, and notifyListen also returns early for
        // the same reason.
        if (sensorProcessorCallback == null) {
            MmiLog.error(TAG, "dispatchSensorEvent, failed for the HALL_SCENE processor is not available");
            return;
        }
        sensorProcessorCallback.onSensorChanged(event);
    }

    private boolean registerSensor(int sceneType, int sensorId) {
        MmiLog.debug(TAG, "registerSensor, sceneType: ", sceneType, ", sensorId: ", sensorId);
        if (mContext == null) {
            return false;
        }
        // The SensorManager is fetched again on every registration and overwrites the field.
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager == null) {
            MmiLog.error(TAG, "registerSensor, mSensorManager is null");
            return false;
        }
        // Looks up every sensor of the requested type; only the first one is used below.
        List<Sensor> sensors = mSensorManager.getSensorList(sensorId);
        if (MmiCommonUtil.isListEmpty(sensors)) {
            MmiLog.error(TAG, "registerSensor, failed for sensors is null or is empty");
            return false;
        }

        // The event rate is the SensorManager's UI delay, which is enough for these tests.
        mSensorManager.registerListener(mEventListener, sensors.get(0), SensorManager.SENSOR_DELAY_UI);
        // The sensor is recorded only after registration, so a failed attempt leaves nothing here
        // and the next registerScene retries.
        mSceneSensorMap.put(sceneType, sensors.get(0));
        return true;
    }

    private void updateForUnregister(int scene) {
        MmiLog.debug(TAG, "updateForUnregister, scene: ", scene);
        List<MmiSceneListener> currentSceneListeners = mTestSceneListenerMap.get(scene);
        // Other listeners still depend on this scene, so its sensor and processor are kept.
        if (!MmiCommonUtil.isListEmpty(currentSceneListeners)) {
            MmiLog.warn(TAG, "updateForUnregister, currentSceneListeners is not empty, just return: ", scene);
            return;
        }

        Sensor sensor = mSceneSensorMap.get(scene);
        if (mSensorManager != null) {
            // Only this scene's sensor is unregistered; other scenes sharing mEventListener keep
            // receiving events.
            mSensorManager.unregisterListener(mEventListener, sensor);
        }
        // Removing the processor only drops the map reference. The built-in singletons survive, so
        // a later registerScene picks up their earlier state.
        mSceneProcessorCallbackMap.remove(scene);
        mSceneSensorMap.remove(scene);
    }

    private void notifyListen(int testScene) {
        MmiLog.debug(TAG, "notifyListen, testScene: ", testScene);
        List<MmiSceneListener> listenerList = mTestSceneListenerMap.get(testScene);
        if (listenerList == null) {
            MmiLog.warn(TAG, "notifyListen, just return. no listener for testScene: ", testScene);
            return;
        }

        SceneProcessorCallback sensorProcessorCallback = mSceneProcessorCallbackMap.get(testScene);
        if (sensorProcessorCallback == null) {
            MmiLog.error(TAG, "notifyListen, just return. no scene processor for testScene: ", testScene);
            return;
        }

        // Every listener gets exactly one callback per event, even when the verdict has not
        // changed since the last event.
        if (sensorProcessorCallback.isSensorStateSatisfied()) {
            for (MmiSceneListener testSceneListener : listenerList) {
                testSceneListener.onSceneMatched();
            }
        } else {
            for (MmiSceneListener testSceneListener : listenerList) {
                testSceneListener.onSceneUnMatched();
            }
        }
    }

    /**
     * Start Action Function Callback. Used to check special scene function result.
     */
    interface SceneProcessorCallback {

        /**
         * On Sensor State Changed Callback.
         *
         * @param event on sensor changed event.
         */
        void onSensorChanged(SensorEvent event);

        /**
         * Check some scene is done?
         *
         * @return scene check finished
         */
        boolean isSensorStateSatisfied();

        /**
         * Obtain unformatted state value
         *
         * @return current sensor value
         */
        String getStateValue();

        /**
         * Reset unformatted state value
         */
        void resetStateValue();

    }

    /**
     * Compass Test Scene Processor.
     */
    private static class CompassSceneProcessor implements SceneProcessorCallback {
        /**
         * Fallback threshold used when the native config returns zero or a negative value.
         */
        private static final int COMPASS_RAW_DEFAULT_VALUE = 1500;

        /**
         * The minimum number of milliseconds from the first above-threshold reading to a
         * below-threshold reading for the scene to pass.
         */
        private static final long COMPASS_ACTION_DELAY_TIME = 100;

        /**
         * Index of the reading used; events need at least three values, so the length must exceed
         * this index.
         */
        private static final int MAGNETIC_FIELD_EVENT_VALUE = 2;

        private static CompassSceneProcessor sCompassSceneProcessor = null;

        private int mCompassRawValueThreshold = 0;

        private float mCompassRawValue = 0;

        private boolean isCompassRawValueLimit;

        private long mCurrentTime = 0;

        private long mPreStartTime = 0;

        private boolean isSatisfied;

        private CompassSceneProcessor() {
            initConfigPara();
        }

        /**
         * obtain an instance of Compass Scene Processor
         *
         * @return an instance.
         */
        private static synchronized CompassSceneProcessor getInstance() {
            // One shared instance, so its state persists across unregister and re-register.
            if (sCompassSceneProcessor == null) {
                MmiLog.debug(TAG, "CompassSceneProcessor, getInstance");
                sCompassSceneProcessor = new CompassSceneProcessor();
            }
            return sCompassSceneProcessor;
        }

        /**
         * Sensor Change Callback.
         *
         * @param event sensor event
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (!(event == null || event.values == null || event.values.length <= MAGNETIC_FIELD_EVENT_VALUE)) {
                // values[2] is the z-axis field strength; its magnitude is used so either field
                // direction counts, for example -1600 becomes 1600.
                mCompassRawValue = Math.abs(event.values[2]);
                checkCompassRawValue();
            } else {
                MmiLog.error(TAG, "onSensorChanged, event data is illegal");
            }
        }

        /**
         * @return true or false
         */
        @Override
        public boolean isSensorStateSatisfied() {
            // Stays true once set until resetStateValue, because later readings only set
            // isSatisfied and never clear it.
            if (isSatisfied) {
                return true;
            } else {
                MmiLog.error(TAG, "isSensorStateSatisfied, unsatisfied, current value is ", mCompassRawValue);
                return false;
            }
        }

        /**
         * Describe the current compass algorithm state.
         *
         * @return compass algorithm state text.
         */
        @Override
        public String getStateValue() {
            // Returns the algorithm's internal fields as text rather than a single reading.
            return "isCompassRawValueLimit: " + isCompassRawValueLimit +
                    ", mPreStartTime: " + mPreStartTime +
                    ", mCurrentTime: " + mCurrentTime +
                    ", mCompassRawValue: " + mCompassRawValue;
        }

        @Override
        public void resetStateValue() {
            resetCompassStateValue();
        }

        /**
         * Load the threshold from native config, falling back to the default.
         */
        private void initConfigPara() {
            // The threshold is read once, when the singleton is built.
            mCompassRawValueThreshold = MmiNativeManager.getCompassRawValueLimit();
            if (mCompassRawValueThreshold <= 0) {
                mCompassRawValueThreshold = COMPASS_RAW_DEFAULT_VALUE;
            }
            MmiLog.debug(TAG, "initConfigPara, mCompassRawValueThreshold: ", mCompassRawValueThreshold);
        }

        /**
         * Passes when the value rises to the threshold and then falls below it at least 100 ms
         * after the first reading at or above it. With threshold 1500: 1600 at t=1000 sets the
         * start, 1700 at t=1050 keeps it, and 200 at t=1120 gives 120 >= 100, so the scene passes.
         * Had 200 arrived at t=1060, the 60 ms gap would reset everything.
         */
        private void checkCompassRawValue() {
            MmiLog.debug(TAG, "checkCompassRawValue, mCompassRawValue: ", mCompassRawValue,
                    ", isCompassRawValueLimit: ", isCompassRawValueLimit);
            // If the current Magnetic Field Value More than mCompassRawValueThreshold
            if (mCompassRawValue >= mCompassRawValueThreshold) {
                // first to judge to get start time
                if (!isCompassRawValueLimit) {
                    // The start time is taken only on the first crossing, so it measures from when
                    // the value first reached the threshold, not how long it stayed there.
                    mCurrentTime = System.currentTimeMillis();
                    mPreStartTime = mCurrentTime;
                }
                isCompassRawValueLimit = true;
            } else {

                // Uses wall-clock time, so a system clock change between readings alters the
                // measured gap.
                mCurrentTime = System.currentTimeMillis();
                MmiLog.debug(TAG, "checkCompassRawValue, mCurrentTime: ", mCurrentTime,
                        ", mPreStartTime: ", mPreStartTime, ", isCompassRawValueLimit: ", isCompassRawValueLimit);
                // the current Magnetic Field Value less than mCompassRawValueThreshold
                // and the time delay more than COMPASS_ACTION_DELAY_TIME then Algorithm meets the rules
                if (isCompassRawValueLimit && (mCurrentTime - mPreStartTime) >= COMPASS_ACTION_DELAY_TIME) {
                    isSatisfied = true;
                } else {
                    // A below-threshold reading without a prior crossing also ends here, which
                    // keeps all fields at zero between attempts.
                    resetCompassStateValue();
                }
            }
        }

        /**
         * Reset compass algorithm value
         */
        private void resetCompassStateValue() {
            isCompassRawValueLimit = false;
            isSatisfied = false;
            mCompassRawValue = 0;
            mCurrentTime = 0;
            mPreStartTime = 0;
        }
    }

    private static class HallSceneProcessor implements SceneProcessorCallback {
        private static HallSceneProcessor sHallSceneProcessor = null;

        /**
         * Hall values accepted as a match, parsed from a comma-separated property.
         */
        private List<Integer> mHallPoles = new ArrayList<>();

        private int mHallValue = 0;

        private HallSceneProcessor() {
            String hallPole = MmiPropertyManager.getHallSensorPoles();
            // With no property value the list stays empty, so isSensorStateSatisfied can never
            // return true.
            if (TextUtils.isEmpty(hallPole)) {
                MmiLog.error(TAG, "Create HallSceneProcessor failed, Hall pole is null");
                return;
            }
            // Entries are not trimmed, so a value such as " 1" fails to parse.
            String[] hallPoles = hallPole.split(",");
            MmiLog.debug(TAG, "HallSceneProcessor, hallPoles: ", hallPole);
            // One try wraps the whole loop, so parsing stops at the first bad entry and keeps the
            // ones before it; "1,x,2" yields only [1].
            try {
                for (String pole : hallPoles) {
                    int intPole = Integer.parseInt(pole);
                    mHallPoles.add(intPole);
                }
            } catch (NumberFormatException e) {
                MmiLog.error(TAG, "Create HallSceneProcessor error, failed to parse pole");
            }
        }

        private static synchronized HallSceneProcessor getInstance() {
            // One shared instance, so the last hall value persists across unregister and
            // re-register.
            MmiLog.debug(TAG, "HallSceneProcessor, getInstance");
            if (sHallSceneProcessor == null) {
                sHallSceneProcessor = new HallSceneProcessor();
            }
            return sHallSceneProcessor;
        }

        /**
         * Sensor Change Callback.
         *
         * @param event sensor event
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event == null || event.values == null || event.values.length < 1) {
                MmiLog.error(TAG, "onSensorChanged, event or data is invalid");
            } else {
                // The float reading is truncated to an int before comparison, so 1.9 becomes 1.
                mHallValue = (int) event.values[0];
                MmiLog.debug(TAG, "onSensorChanged, mHallValue: ", mHallValue);
            }
        }

        /**
         * @return true or false
         */
        @Override
        public boolean isSensorStateSatisfied() {
            // Only the latest reading is checked; there is no memory of earlier matches.
            if (mHallPoles.contains(mHallValue)) {
                return true;
            } else {
                MmiLog.error(TAG, "isSensorStateSatisfied, hall value mismatched value, " +
                        "current hall value is ", mHallValue);
                return false;
            }
        }

        /**
         * Obtain the current hall value.
         *
         * @return current hall value as text.
         */
        @Override
        public String getStateValue() {
            return String.valueOf(mHallValue);
        }

        @Override
        public void resetStateValue() {
            // Zero counts as a match if zero is one of the configured poles.
            mHallValue = 0;
        }
    }
}
