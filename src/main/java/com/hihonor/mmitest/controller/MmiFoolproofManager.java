/*
 * Shares one SensorEventListener across registrations and passes each uncalibrated magnetic-field
 * event to per-test-item actors, which count how many readings in a row meet a threshold. register
 * picks an actor by scenario, registers the first sensor of that type, loads the actor's
 * threshold, then files it under the test item id. unregister detaches the listener and drops that
 * item's actors. Callers poll the returned actor, for example with isFoolproofPrepared; a callback
 * that returns true makes the actor skip match counting for that event.
 */
package com.hihonor.mmitest.controller;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * 防呆传感器管理器，通过判断传感器某个轴的值满足所定制的一定条件，来完成防呆。
 */
public class MmiFoolproofManager {
    private static final String TAG = "MmiFoolproofManager";
    /**
     * Created lazily by getInstance and never cleared, so all callers share the same map and
     * listener.
     */
    private static MmiFoolproofManager sMmiFoolproofManager = null;

    private static final int NO_SENSOR_LISTENER_REGISTERED_SUCCESS = 0;
    /**
     * Counts successful registerListener calls since the last unregisterSensor. It only decides
     * whether unregisterSensor has anything to do, and is reset to zero rather than decremented.
     */
    private int mSensorRegSuccessNum = NO_SENSOR_LISTENER_REGISTERED_SUCCESS;
    private static final int DEFAULT_CAPACITY = 5;
    private SensorManager mSensorManager = null;
    private SensorEventListener mEventListener;
    /**
     * Keyed by test item id; each list is created on the first register for that id.
     */
    private Map<Integer, List<SensorFoolproofActor>> mFoolproofActorMap;

    /**
     * 所支持的防呆场景枚举
     */
    public enum FoolproofScenarioEnum {
        /**
         * 普通罗盘防呆
         */
        COMPASS(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED),
        /**
         * 升降电机场景下，使用自定义阈值进行的罗盘防呆
         */
        ELEVATOR_MOTOR_CUSTOM_COMPASS(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);

        /**
         * The id is an Android sensor type constant. Both scenarios use the same type, so one
         * event reaches actors of both kinds.
         */
        private int id;

        FoolproofScenarioEnum(int id) {
            this.id = id;
        }

        private int getId() {
            return this.id;
        }
    }

    private MmiFoolproofManager() {
        mFoolproofActorMap = new HashMap<>(DEFAULT_CAPACITY);
        // This single listener object is the one registerSensor passes each time, so a single
        // unregisterListener call detaches it from every sensor.
        mEventListener = new SensorEventListener() {

            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event == null || event.sensor == null) {
                    MmiLog.error(TAG, "onSensorChanged abort, event is illegal");
                    return;
                }

                final int sensorType = event.sensor.getType();
                // Actors of every test item are visited, not only the latest one's, and each is
                // matched by sensor type.
                for (List<SensorFoolproofActor> actor : mFoolproofActorMap.values()) {
                    for (SensorFoolproofActor foolproofActor : actor) {
                        if (sensorType == foolproofActor.getSensorId()) {
                            foolproofActor.handleEvent(event);
                        }
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                return;
            }
        };
    }

    /**
     * Lazily builds the single instance; synchronized so concurrent first calls create only one.
     */
    public static synchronized MmiFoolproofManager getInstance() {
        MmiLog.debug(TAG, "MmiFoolproofManager, getInstance");
        if (sMmiFoolproofManager == null) {
            sMmiFoolproofManager = new MmiFoolproofManager();
        }

        return sMmiFoolproofManager;
    }

    /**
     * 注册防呆事件监听。
     *
     * @param context    当前所使用的上下文
     * @param testItemId 测试项ID，用于归类本次注册的防呆执行器
     * @param foolProofScenarioEnum  防呆场景枚举
     * @param foolproofCallback 防呆回调事件
     * @return SensorFoolproofActor 防呆执行器。由调用者决定调用该实例所提供的相关方法
     */
    public Optional<SensorFoolproofActor> register(Context context, int testItemId,
            FoolproofScenarioEnum foolProofScenarioEnum, FoolproofCallback foolproofCallback) {
        MmiLog.debug(TAG, "register, testItemId: ", testItemId, ", foolproofType: ", foolProofScenarioEnum);

        // Switching on a null enum throws NullPointerException before the default branch can run.
        int sensorId = 0;
        SensorFoolproofActor foolproofActor = null;
        switch (foolProofScenarioEnum) {
            case COMPASS:
                sensorId = FoolproofScenarioEnum.COMPASS.getId();
                foolproofActor = new CompassSensorFoolproofActor(sensorId, foolproofCallback);
                break;
            case ELEVATOR_MOTOR_CUSTOM_COMPASS:
                sensorId = FoolproofScenarioEnum.ELEVATOR_MOTOR_CUSTOM_COMPASS.getId();
                foolproofActor = new CustomCompassSensorFoolproofActor(sensorId, foolproofCallback);
                break;
            default:
                MmiLog.error(TAG, "register fail, foolproof type not support");
                return Optional.empty();
        }

        // The actor is built before the sensor is registered. On failure it is discarded and the
        // map is left unchanged.
        if (!registerSensor(sensorId, context)) {
            MmiLog.error(TAG, "registerSensor failed, sensorId: ", sensorId);
            return Optional.empty();
        }

        // The threshold is loaded and the actor added to the map only after the listener is
        // registered. Until then, dispatch cannot reach this actor.
        foolproofActor.initConfigPara();
        List<SensorFoolproofActor> actorList = mFoolproofActorMap.get(testItemId);
        if (actorList == null) {
            actorList = new LinkedList<>();
            mFoolproofActorMap.put(testItemId, actorList);
        }

        // Registering the same test item id again appends another actor rather than replacing the
        // earlier one.
        actorList.add(foolproofActor);
        return Optional.of(foolproofActor);
    }

    /**
     * 注销防呆事件监听。
     *
     * @param testItemId 测试项ID
     */
    public void unregister(int testItemId) {
        MmiLog.debug(TAG, "unregister, testItemId: ", testItemId);

        // Detaches the shared listener from all sensors, so actors of other test items stop
        // getting events even though they stay in the map.
        unregisterSensor();

        mFoolproofActorMap.remove(testItemId);
    }

    private boolean registerSensor(int sensorId, Context context) {
        if (context == null) {
            MmiLog.error(TAG, "registerSensor abort, context is null");
            return false;
        }

        // Overwritten on every successful lookup; unregisterSensor sets it back to null.
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager == null) {
            MmiLog.error(TAG, "registerSensor abort, mSensorManager is null");
            return false;
        }

        List<Sensor> sensors = mSensorManager.getSensorList(sensorId);
        if (MmiCommonUtil.isListEmpty(sensors)) {
            MmiLog.error(TAG, "registerSensor abort, sensors is empty");
            return false;
        }

        // Only the first sensor listed for the type is used, sampled at the UI delay rate.
        boolean registerResult = mSensorManager.registerListener(mEventListener, sensors.get(0),
                SensorManager.SENSOR_DELAY_UI);
        MmiLog.debug(TAG, "registerSensor, sensor register result: ", registerResult);
        if (!registerResult) {
            MmiLog.error(TAG, "registerSensor, failed to register listener");
            return false;
        } else {
            mSensorRegSuccessNum++;
            return true;
        }
    }

    private void unregisterSensor() {
        MmiLog.debug(TAG, "unregisterSensor, sensor foolproof actor");

        // With no successful registration since the last reset, the sensor manager is left alone.
        // unregister still removes the map entry in that case.
        if (mSensorRegSuccessNum <= NO_SENSOR_LISTENER_REGISTERED_SUCCESS) {
            MmiLog.warn(TAG, "unregisterSensor abort, compass sensor was not registered before");
            return;
        }

        if (mSensorManager == null || mEventListener == null) {
            MmiLog.warn(TAG, "unregisterSensor error, mSensorManager or mEventListener is null");
            return;
        }

        mSensorManager.unregisterListener(mEventListener);
        mSensorManager = null;
        mSensorRegSuccessNum = NO_SENSOR_LISTENER_REGISTERED_SUCCESS;
    }

    /**
     * 自定义防呆机制
     */
    public interface FoolproofCallback {
        /**
         * 传感器回调。如果返回值为true，则，和传感器采样值无关的相关防呆机制，由外部机制终皓，本模块不在关心。
         *
         * @return 如果返回值为true，则，和传感器采样值无关的相关防呆机制，由外部机制终皓
         */
        boolean onFoolproofSensorDataChanged();
    }

    /**
     * 防呆执行器，由调用者决定调用该实例所提供的相关方法
     */
    public static abstract class SensorFoolproofActor {
        /**
         * Sensor type constant that the shared listener compares with each event's type to route
         * it here.
         */
        private int mSensorId;
        private FoolproofCallback mCallback;
        SensorFoolproofActor(int sensorId, FoolproofCallback callback) {
            mSensorId = sensorId;
            mCallback = callback;
        }

        public int getSensorId() {
            return mSensorId;
        }

        public FoolproofCallback getCallback() {
            return mCallback;
        }

        /**
         * 判断防呆是否就绪。
         *
         * @return true代表就绪，false代表不就绪
         */
        public abstract boolean isFoolproofPrepared();

        /**
         * 重置匹配次数
         */
        public abstract void resetMatchedTimes();

        /**
         * 获取传感器数据
         *
         * @return 返回传感器数据
         */
        public abstract float getCurrentSensorData();

        /**
         * 判断当前传感器数据是否有效，即，在设置的对应阈值范围内
         *
         * @return true 合法，false 不合法
         */
        public abstract boolean isValidCurrentSensorData();

        /**
         * 初始化配置参数
         */
        protected abstract void initConfigPara();

        /**
         * 事件处理函数
         *
         * @param sensorEvent 传感器事件
         */
        protected abstract void handleEvent(SensorEvent sensorEvent);
    }

    /**
     * 罗盘传感器防呆执行器
     */
    private class CompassSensorFoolproofActor extends SensorFoolproofActor {
        private static final String TAG = "CompassSensorFoolproofActor";
        /**
         * Number of qualifying readings in a row needed before isFoolproofPrepared returns true.
         */
        private static final int MIN_TIMES_FOR_COMPASS_VALUE_MATCH = 3;
        /**
         * Magnetic-field events carry x, y, z at indexes 0 to 2, so index 2 is the z axis.
         */
        private static final int INDEX_Z_AXIS_OF_SENSOR_EVENT = 2;

        /**
         * Protected so the subclass can apply its own test to the same stored reading. It holds
         * the absolute z value.
         */
        protected float mCurrentMagneticValue = 0;
        private int mMagneticValueMatchTimes = 0;
        private int mMagneticValueThreshold = 0;

        CompassSensorFoolproofActor(int sensorId, FoolproofCallback callback) {
            super(sensorId, callback);
        }

        @Override
        public boolean isFoolproofPrepared() {
            return mMagneticValueMatchTimes >= MIN_TIMES_FOR_COMPASS_VALUE_MATCH;
        }

        @Override
        public void resetMatchedTimes() {
            mMagneticValueMatchTimes = 0;
        }

        @Override
        public float getCurrentSensorData() {
            return mCurrentMagneticValue;
        }

        @Override
        public boolean isValidCurrentSensorData() {
            return isValidCompassRawValueInner();
        }

        @Override
        protected void initConfigPara() {
            // Read once per actor at registration. The custom subclass still loads it, but its own
            // validity test ignores it.
            mMagneticValueThreshold = MmiNativeManager.getCompassRawValueLimit();
            MmiLog.debug(TAG, "initConfigPara, mMagneticValueThreshold: ", mMagneticValueThreshold);
        }

        @Override
        protected void handleEvent(SensorEvent sensorEvent) {
            // Events with three or fewer values are dropped without changing the stored reading or
            // the count.
            if (sensorEvent == null || sensorEvent.values == null
                    || sensorEvent.values.length <= INDEX_Z_AXIS_OF_SENSOR_EVENT) {
                return;
            }

            // Stored before the callback runs, so getCurrentSensorData reflects this event even
            // when the callback returns true and counting is skipped.
            mCurrentMagneticValue = Math.abs(sensorEvent.values[INDEX_Z_AXIS_OF_SENSOR_EVENT]);
            FoolproofCallback callback = getCallback();
            if (callback != null && callback.onFoolproofSensorDataChanged()) {
                return;
            }

            updateRawValueMatchTimes();
        }

        protected boolean isValidCompassRawValueInner() {
            return mCurrentMagneticValue >= mMagneticValueThreshold;
        }

        /**
         * Counts consecutive valid readings, capped at the minimum. For example, with threshold 50
         * and readings 60, 70, 40, 60, 60, 60, the count goes 1, 2, 0, 1, 2, 3, and the actor is
         * prepared after the sixth reading. Further valid readings keep the count at 3, and any
         * invalid one resets it to 0.
         */
        private void updateRawValueMatchTimes() {
            MmiLog.debug(TAG, "updateRawValueMatchTimes, compass raw value: ",
                    mCurrentMagneticValue, ", match times: ", mMagneticValueMatchTimes);
            if (isValidCompassRawValueInner()) {
                if (mMagneticValueMatchTimes < MIN_TIMES_FOR_COMPASS_VALUE_MATCH) {
                    mMagneticValueMatchTimes++;
                }
            } else {
                mMagneticValueMatchTimes = 0;
            }
        }
    }

    /**
     * Reuses the parent's event handling and counting but inverts the validity test. A reading
     * counts when its absolute z value is below 1000: 999.5 counts, while 1000 resets the count.
     */
    private class CustomCompassSensorFoolproofActor extends CompassSensorFoolproofActor {
        private static final int MAGNETIC_VALUE_THRESHOLD = 1000;

        CustomCompassSensorFoolproofActor(int sensorId, FoolproofCallback callback) {
            super(sensorId, callback);
        }

        @Override
        protected boolean isValidCompassRawValueInner() {
            return mCurrentMagneticValue < MAGNETIC_VALUE_THRESHOLD;
        }
    }
}
