/*
 * Runs factory tests on the group of manufacturer sensors that sit under one parent sensor id,
 * using a list of ManufactureSensor objects whose test state, info text, data and pass count carry
 * the progress between calls. getManufactureSensorList builds the list from a space-separated id
 * string supplied by MmiNativeManager, with every entry starting idle. Native tests run as
 * startMultiSensorTest followed by one or more checkMultiSensorTestResult polls. Live data tests
 * run as registerMultiSensor, then recordMultiSensorData and checkMultiSensorData for each
 * listener event, then isMultiSensorTestSuccess and unregisterAllSensor. getMultiSensorErrorInfo
 * turns failed entries into a bit mask by list position, and the SensorManager is fetched once and
 * then reused.
 */
package com.hihonor.mmitest.controller;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.hihonor.mmitest.model.ManufactureSensor;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Sensor Manager class
 */
public class MmiSensorManager {
    // the sensor test success
    public static final int STATE_SENSOR_SUCCESS = 0;
    // the sensor test default state
    public static final int STATE_SENSOR_IDLE = -1;
    // the sensor test failed state
    public static final int STATE_SENSOR_FAILED = -3;
    // the calibration type: General calibration
    public static final int TYPE_CALIBRATION = 0;
    // the calibration type: Self-test
    public static final int TYPE_SELF_TEST = 1;
    public static final int DEFAULT_ONE_SENSOR = 1;

    // the sensor test testing state
    public static final int STATE_SENSOR_TESTING = -2;
    /**
     * Positions of the axis values in a sensor data array; isAllDataPass reads these three slots.
     */
    public static final int INDEX_X_DATA = 0;
    public static final int INDEX_Y_DATA = 1;
    public static final int INDEX_Z_DATA = 2;
    private static final String TAG = "MmiSensorManager";
    /**
     * getManufactureSensorList rejects parent ids at or below this value before asking the native
     * layer.
     */
    private static final int INVALID_SENSOR_ID = 0;
    /**
     * Shared zero used as an empty bit mask, a reset pass count, the array copy offset and the
     * success code expected from registerSensorById.
     */
    private static final int STAND_ZERO = 0;
    // index of error code mask
    // Error code index increases from 1, such as 0001, 0010, 0100, 1000
    private static final int ERROR_CODE_MASK = 1;
    // the num of the multi sensor
    private static final int MULTI_SENSOR_SIZE = 2;
    /**
     * isAllDataPass needs at least three data values (x, y, z) and six threshold values; any extra
     * entries are ignored.
     */
    private static final int VALID_SENSOR_DATA_SIZE = 3;
    private static final int VALID_SENSOR_THRESHOLD_SIZE = 6;
    private static final int INVALID_THRESHOLD_SIZE = 0;
    /**
     * Threshold layout is min/max pairs per axis: {xMin, xMax, yMin, yMax, zMin, zMax}, for
     * example {-1, 1, -1, 1, 9, 10}.
     */
    private static final int INDEX_X_THRESHOLD_MIN = 0;
    private static final int INDEX_X_THRESHOLD_MAX = 1;
    private static final int INDEX_Y_THRESHOLD_MIN = 2;
    private static final int INDEX_Y_THRESHOLD_MAX = 3;
    private static final int INDEX_Z_THRESHOLD_MIN = 4;
    private static final int INDEX_Z_THRESHOLD_MAX = 5;

    /**
     * Needed to obtain the SensorManager; while it is null, registerSensorById and
     * unregisterAllSensor fail without doing anything.
     */
    private Context mContext = null;
    /**
     * Fetched lazily from the Context by the first register or unregister call, then reused by
     * later calls.
     */
    private SensorManager mSensorManager = null;

    public MmiSensorManager(Context context) {
        mContext = context;
    }

    /**
     * get manufacture sensor list
     * 
     * @param parentSensorId int
     * @return the list of sensor Id
     */
    public LinkedList<ManufactureSensor> getManufactureSensorList(int parentSensorId) {
        if (parentSensorId <= INVALID_SENSOR_ID) {
            MmiLog.error(TAG, "getManufactureSensorList, invalid sensor id: ", parentSensorId);
            return new LinkedList<>();
        }
        // The native layer returns the child sensor ids as one string separated by spaces, or an
        // empty value when the parent has none.
        String sensorIds = MmiNativeManager.getManufactureSensorIds(parentSensorId);
        if (TextUtils.isEmpty(sensorIds)) {
            MmiLog.warn(TAG, "getManufactureSensorList, the manufacture sensor is null");
            return new LinkedList<>();
        }
        MmiLog.debug(TAG, "getManufactureSensorList, parent sensor id: ", parentSensorId, ", manufacture ids: ", sensorIds);
        LinkedList<ManufactureSensor> result = new LinkedList<>();
        // The separator is a Space, surrounding blanks are trimmed first
        String[] strSensorIds = sensorIds.trim().split(" ");
        // Any token that is not an integer discards the whole list, so callers get either every id
        // or an empty list, never a partial one.
        try {
            for (String strSensor : strSensorIds) {
                // change the String type Sensor ID to Integer type Sensor ID
                int intSensorId = Integer.parseInt(strSensor);
                // Each entry keeps the parent id and its own parsed id, and starts in the idle
                // state so later test passes will pick it up.
                ManufactureSensor sensor = new ManufactureSensor(parentSensorId, intSensorId, STATE_SENSOR_IDLE);
                result.add(sensor);
            }
        } catch (NumberFormatException e) {
            MmiLog.error(TAG, "getManufactureSensorList failed: number format error");
            return new LinkedList<>();
        }
        MmiLog.debug(TAG, "getManufactureSensorList, formatted id: ", Arrays.toString(result.toArray()));
        return result;
    }

    /**
     * Whether multi sensor is supported
     * 
     * @param sensorList is a manufacturer sensor list class
     * @return whether a multi sensor is supported
     */
    public boolean isMultiSensorSupported(LinkedList<ManufactureSensor> sensorList) {
        if (sensorList == null) {
            MmiLog.error(TAG, "isMultiSensorSupported return false, manufacture sensor list is null");
            return false;
        }
        // Two or more entries count as multi sensor; a list with one entry returns false.
        if (sensorList.size() >= MULTI_SENSOR_SIZE) {
            MmiLog.debug(TAG, "isMultiSensorSupported return true, multi sensor is supported");
            return true;
        }
        return false;
    }

    /**
     * Get the number of multi-sensors
     * 
     * @param sensorList is a manufacturer sensor list class
     * @return multi-sensor number
     */
    public int getMultiSensorCount(LinkedList<ManufactureSensor> sensorList) {
        // A null or empty list reports zero sensors instead of failing.
        if (MmiCommonUtil.isListEmpty(sensorList)) {
            MmiLog.error(TAG, "getMultiSensorCount failed, the multi sensor list is null, just return 0");
            return STAND_ZERO;
        }
        return sensorList.size();
    }

    /**
     * Start calibrating multiple sensors
     * 
     * @param type                 calibration type
     * @param sensorList           is a manufacturer sensor list class
     * @param sensorCalibrateParam calibration parameter
     * @return calibration result, 0, success -3, failure
     **/
    public int startMultiSensorTest(int type, LinkedList<ManufactureSensor> sensorList, int sensorCalibrateParam) {
        if (MmiCommonUtil.isListEmpty(sensorList)) {
            MmiLog.error(TAG, "startMultiSensorCalibrate failed,the multi sensor list is null");
            return STATE_SENSOR_FAILED;
        }
        MmiLog.debug(TAG, "startMultiSensorCalibrate, testType: ", type, ", startCommand: ", sensorCalibrateParam);
        // Holds only the code of the last sensor started, not an aggregate. With sensors A (native
        // -3) then B (native 0), the method returns 0 although A is marked failed. If every sensor
        // is skipped, the initial failure value is returned.
        int result = STATE_SENSOR_FAILED;
        for (ManufactureSensor sensor : sensorList) {
            if (sensor == null) {
                MmiLog.error(TAG, "startMultiSensorCalibrate failed, the sensor is null");
                return STATE_SENSOR_FAILED;
            }
            // Entries already passed or already running are not restarted, so calling again only
            // retries idle and failed sensors.
            if (sensor.getTestState() == STATE_SENSOR_SUCCESS || sensor.getTestState() == STATE_SENSOR_TESTING) {
                MmiLog.debug(TAG, "startMultiSensorTest, the sensor ", sensor.getId(), " has been test successfully, do not need start");
                continue;
            }
            switch (type) {
                case TYPE_CALIBRATION:
                    result = MmiNativeManager.startSensorCalibrate(sensor.getId(), sensorCalibrateParam);
                    break;
                case TYPE_SELF_TEST:
                    result = MmiNativeManager.startSensorSelfTest(sensor.getId(), sensorCalibrateParam);
                    break;
                default:
                    MmiLog.error(TAG, "startMultiSensorTest, invalid test type: ", type);
                    result = STATE_SENSOR_FAILED;
                    break;
            }
            // The raw native code is kept as text so getMultiSensorErrorInfo can report it next to
            // the sensor id.
            sensor.setInfo(String.valueOf(result));
            // A successful start only marks the sensor as testing; checkMultiSensorTestResult
            // decides whether it passes.
            if (result == STATE_SENSOR_SUCCESS) {
                sensor.setTestState(STATE_SENSOR_TESTING);
            } else {
                sensor.setTestState(STATE_SENSOR_FAILED);
            }
        }
        return result;
    }

    /**
     * Check the test results of multiple sensor
     * 
     * @param type                 Test type
     * @param sensorList           is a manufacturer sensor list class
     * @return 0, success;  Other failures
     */
    public int checkMultiSensorTestResult(int type, LinkedList<ManufactureSensor> sensorList) {
        MmiLog.debug(TAG, "checkMultiSensorTestResult, testType: ", type);
        if (MmiCommonUtil.isListEmpty(sensorList)) {
            MmiLog.error(TAG, "checkMultiSensorTestResult failed,the multi sensor list is null");
            return STATE_SENSOR_FAILED;
        }
        // A flag, rather than an early return, lets every sensor be polled and get its state
        // updated even after one has failed.
        boolean isSensorFailed = false;
        for (ManufactureSensor sensor : sensorList) {
            if (sensor == null) {
                MmiLog.debug(TAG, "checkMultiSensorTestResult, the checked sensor is null");
                return STATE_SENSOR_FAILED;
            }
            // Only passed sensors are skipped, so sensors in the testing or failed state are
            // polled again on every call.
            if (sensor.getTestState() == STATE_SENSOR_SUCCESS) {
                MmiLog.debug(TAG, "checkMultiSensorTestResult, the sensor ", sensor.getId(), " has been test successfully, do not need check");
                continue;
            }
            // Stays at the failure code when the type is not calibration or self-test, so every
            // polled sensor is marked failed.
            int result = STATE_SENSOR_FAILED;
            switch (type) {
                case TYPE_CALIBRATION:
                    result = MmiNativeManager.getSensorCalibrateResult(sensor.getId());
                    break;
                case TYPE_SELF_TEST:
                    result = MmiNativeManager.getSensorSelfTestResult(sensor.getId());
                    break;
                default:
                    MmiLog.error(TAG, "checkMultiSensorTestResult, invalid test type: ", type);
                    break;
            }
            // Overwrites the start code stored by startMultiSensorTest with the latest result
            // code.
            sensor.setInfo(String.valueOf(result));
            if (result == STATE_SENSOR_SUCCESS) {
                MmiLog.debug(TAG, "checkMultiSensorTestResult, Sensor ", sensor.getId(), " calibration successful");
                sensor.setTestState(STATE_SENSOR_SUCCESS);
            } else {
                MmiLog.error(TAG, "checkMultiSensorTestResult, Sensor ", sensor.getId(), " calibration failed, result: ", sensor.getInfo());
                isSensorFailed = true;
                sensor.setTestState(STATE_SENSOR_FAILED);
            }
        }
        // Overall success requires every entry to be passed, either earlier or in this poll.
        if (isSensorFailed) {
            return STATE_SENSOR_FAILED;
        }
        MmiLog.debug(TAG, "checkMultiSensorTestResult, all sensor calibration success");
        return STATE_SENSOR_SUCCESS;
    }

    /**
     * Get a detailed description of an error with multiple sensor calibrations
     *
     * @param sensorList is a manufacturer sensor list class
     * @param errorPre   error code Prefix
     * @return Mapping relationship between error code and error information
     */
    public Pair<Integer, String> getMultiSensorErrorInfo(LinkedList<ManufactureSensor> sensorList, int errorPre) {
        if (MmiCommonUtil.isListEmpty(sensorList)) {
            MmiLog.error(TAG, "getMultiSensorErrorInfo failed, the multi sensor list is null");
            return new Pair<>(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, "");
        }
        // Bit mask of failed positions in the list; it stays zero when no entry is in the failed
        // state.
        int errCode = STAND_ZERO;
        String errMsg = "";

        int size = sensorList.size();
        for (int index = 0; index < size; index++) {
            ManufactureSensor sensor = sensorList.get(index);
            if (sensor == null) {
                MmiLog.error(TAG, "getMultiSensorErrorInfo, the checked sensor is null");
                return new Pair<>(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, "");

            }
            if (sensor.getTestState() == STATE_SENSOR_FAILED) {
                // The bit follows the list position, not the sensor id. With three sensors where
                // positions 0 and 2 failed, errCode is 1 | 4 = 5 and the message is "[idA,
                // infoA][idC, infoC]".
                errCode |= ERROR_CODE_MASK << index;
                errMsg += "[" + sensor.getId() + ", " + sensor.getInfo() + "]";
            }
        }
        // The prefix is added, not ORed: with errorPre 100 the example above returns 105, and with
        // no failures it returns 100 with an empty message.
        return new Pair<>(errCode + errorPre, errMsg);
    }

    /**
     * registered Sensor
     * 
     * @param sensorList                manufacturer sensor list class
     * @param registerSensorEventListener register event listener
     * @return bit mask of the sensors that failed to register, 0 if all succeeded; -3 on invalid input
     */
    public int registerMultiSensor(LinkedList<ManufactureSensor> sensorList, SensorEventListener registerSensorEventListener) {
        if (MmiCommonUtil.isListEmpty(sensorList)) {
            MmiLog.error(TAG, "registerMultiSensor failed, the multi sensor list is null");
            return STATE_SENSOR_FAILED;
        }
        MmiLog.debug(TAG, "registerMultiSensor");
        // Bit mask of positions that failed to register; zero means every sensor registered.
        int result = STAND_ZERO;

        int size = sensorList.size();
        for (int index = 0; index < size; index++) {
            ManufactureSensor sensor = sensorList.get(index);
            if (sensor == null) {
                MmiLog.error(TAG, "registerMultiSensor failed, the manufacture sensor is null");
                return STATE_SENSOR_FAILED;
            }
            // The same listener is registered for every sensor, so it receives events from all of
            // them and must route them through recordMultiSensorData.
            int res = registerSensorById(sensor.getId(), registerSensorEventListener);
            if (res == STAND_ZERO) {
                sensor.setTestState(STATE_SENSOR_TESTING);
            } else {
                sensor.setTestState(STATE_SENSOR_FAILED);
                // For example, if the second of three sensors fails, the result is 1 << 1 = 2, and
                // the other two are marked testing.
                result |= ERROR_CODE_MASK << index;
            }
        }
        return result;
    }

    /**
     * register sensor by id
     * 
     * @param sensorId sensor id
     * @param registerSensorEventListener register event listener
     * @return 0 success; -3 failure
     */
    public int registerSensorById(int sensorId,SensorEventListener registerSensorEventListener){
        MmiLog.debug(TAG,"registerSensorById, sensor id: ", sensorId);
        if(mContext==null){
            MmiLog.error(TAG,"registerSensorById failed, the Context is null");
            return STATE_SENSOR_FAILED;
        }
        // Same lower bound as INVALID_SENSOR_ID; zero or negative ids are rejected.
        if(sensorId<=0){
            MmiLog.error(TAG,"registerSensorById failed, the sensor ID is illegal");
            return STATE_SENSOR_FAILED;
        }
        mSensorManager=mSensorManager!=null?mSensorManager:(SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
        if(mSensorManager==null){
            MmiLog.error(TAG,"registerSensorById failed, the SensorManager is null");
            return STATE_SENSOR_FAILED;
        }
        // The manufacturer id is used as an Android sensor type. When that type has no default
        // sensor, the first sensor listed for it is used instead.
        Sensor sensor=mSensorManager.getDefaultSensor(sensorId);
        if(sensor==null){
            List<Sensor> sensorList=mSensorManager.getSensorList(sensorId);
            if(MmiCommonUtil.isListEmpty(sensorList)){
                MmiLog.error(TAG,"registerSensorById failed, the sensor is null");
                return STATE_SENSOR_FAILED;
            }
            sensor = sensorList.get(0);
            if (sensor == null) {
                MmiLog.error(TAG, "registerSensorById failed, the sensor is null");
                return STATE_SENSOR_FAILED;
            }
        }
        // Events arrive at the UI rate, and each one feeds one data sample to the multi sensor
        // checks.
        boolean isRegisterSuccess = mSensorManager.registerListener(registerSensorEventListener,sensor,SensorManager.SENSOR_DELAY_UI);
        if (!isRegisterSuccess) {
            MmiLog.error(TAG,"registerSensorById failed, registerListener return false");
            return STATE_SENSOR_FAILED;
        }
        return STATE_SENSOR_SUCCESS;
    }

    /**
     * record multi sensor data
     * 
     * @param sensorList manufacturer sensor list class
     * @param event is a sensor Event
     * @param sensorDataNum  Sensor data length
     */
    public void recordMultiSensorData(LinkedList<ManufactureSensor> sensorList, SensorEvent event, int sensorDataNum) {
        if (MmiCommonUtil.isListEmpty(sensorList)) {
            MmiLog.error(TAG, "recordMultiSensorData failed,the multi sensor list is null");
            return;
        }
        if (event == null || event.values == null) {
            MmiLog.error(TAG, "recordMultiSensorData failed, the SensorEvent data is invalid");
            return;
        }
        // The values are copied so the stored samples stay separate from the event's own array.
        float[] srcData = event.values.clone();
        // The event must carry at least sensorDataNum values; a three-value event with
        // sensorDataNum 4 is dropped.
        if (srcData == null || srcData.length < sensorDataNum) {
            MmiLog.error(TAG, "recordMultiSensorData failed, the source data length ", srcData.length, " is invalid, should more than ", sensorDataNum);
            return;
        }
        // Events are matched to entries by comparing the event's sensor type with each entry id,
        // which matches registerSensorById using the id as a type.
        int sensorType = event.sensor.getType();
        for (ManufactureSensor sensor : sensorList) {
            if (sensor == null) {
                MmiLog.error(TAG, "recordMultiSensorData failed, sensor is null");
                return;
            }
            if (sensorType == sensor.getId()) {
                // Only the first sensorDataNum values are kept; for a five-value event with
                // sensorDataNum 3, the entry stores values[0..2].
                float[] destData = new float[sensorDataNum];
                System.arraycopy(srcData, STAND_ZERO, destData, STAND_ZERO, sensorDataNum);
                sensor.setData(destData);
            }
        }
    }

    /**
     * get multi sensor display value
     * 
     * @param sensorList manufacturer sensor list class
     * @return Sensor data
     */
    public String getMultiSensorDisplayValue(LinkedList<ManufactureSensor> sensorList){
        if(MmiCommonUtil.isListEmpty(sensorList)){
            MmiLog.error(TAG, "getMultiSensorDisplayValue failed,the multi sensor list is null");
            return "";
        }
        String value="";
        for (ManufactureSensor sensor : sensorList) {
            if (sensor == null) {
                MmiLog.error(TAG,"getMultiSensorDisplayValue displaySensorValue failed, the sensor is null");
                // Stops at a null entry and returns the lines built so far.
                return value;
            }
            // Builds an HTML fragment per sensor: passed sensors show a green "test success" line,
            // and all others show their current data array.
            StringBuilder builder = new StringBuilder("Sensor ").append(sensor.getId());
            if(sensor.getTestState()==STATE_SENSOR_SUCCESS){
                builder.insert(0,"<font color='#00FF00'>").append(" test success</font><br/>");
            }else{
                builder.append(" : ").append(Arrays.toString(sensor.getData())).append("<br/>");
            }
            value += builder.toString();
        }
        MmiLog.debug(TAG,"getMultiSensorDisplayValue, value: ", value);
        return value;
    }

    /**
     * check multi sensor data
     *
     * @param sensorList            manufacturer sensor list class
     * @param sensorThresholdArray  Sensor data test criteria
     * @param testPassCount         Test pass (user-defined)
     */
    public void checkMultiSensorData(LinkedList<ManufactureSensor> sensorList, SparseArray<double[]> sensorThresholdArray, int testPassCount) {
        if(MmiCommonUtil.isListEmpty(sensorList)){
            MmiLog.error(TAG, "checkMultiSensorData failed,the multi sensor list is null");
            return;
        }
        if (sensorThresholdArray == null) {
            MmiLog.error(TAG, "checkMultiSensorData failed, the multi sensor threshold is null");
            return;
        }
        // An empty threshold set is rejected, so no counts or states change.
        final int size = sensorThresholdArray.size();
        if (size <= STAND_ZERO) {
            MmiLog.error(TAG, "checkMultiSensorData failed, the multi sensor threshold data is illegal");
            return;
        }
        for (ManufactureSensor sensor : sensorList) {
            if (sensor == null) {
                MmiLog.error(TAG, "checkMultiSensorData failed, the sensor is null");
                return;
            }
            if (sensor.getTestState() == STATE_SENSOR_SUCCESS) {
                MmiLog.debug(TAG, "checkMultiSensorData ignore, the sensor ", sensor.getId(), " has been test successfully");
                continue;
            }
            // Thresholds are looked up by sensor id; a missing id gives null, which isAllDataPass
            // treats as a failed sample.
            double[] sensorThreshold = sensorThresholdArray.get(sensor.getId());
            float[] sensorData = sensor.getData();
            // Counts consecutive passing samples. Any failing sample resets the count to zero, so
            // with testPassCount 3 the sequence pass, pass, fail, pass, pass, pass passes on the
            // sixth sample.
            if (isAllDataPass(sensorData, sensorThreshold)) {
                sensor.setDataCount(sensor.getDataCount() + 1);
            } else {
                sensor.setDataCount(STAND_ZERO);
            }
            // With a testPassCount of zero or less, a sensor passes on its first check even if its
            // sample failed, because the reset count of zero already meets it.
            if (sensor.getDataCount() >= testPassCount) {
                MmiLog.debug(TAG, "checkMultiSensorData, Sensor ", sensor.getId(), " is test successful");
                // Passed is permanent for this list: later calls skip the sensor, so its data is
                // no longer checked.
                sensor.setTestState(STATE_SENSOR_SUCCESS);
            }
        }
    }

    /**
     * is multi sensor test success
     * 
     * @param sensorList is a manufacturer sensor list class
     * @return Is all test successful
     */
    public boolean isMultiSensorTestSuccess(LinkedList<ManufactureSensor> sensorList){
        if(MmiCommonUtil.isListEmpty(sensorList)){
            MmiLog.error(TAG, "isMultiSensorTestSuccess return false,the multi sensor list is null");
            return false;
        }
        for (ManufactureSensor sensor : sensorList) {
            if (sensor == null) {
                MmiLog.error(TAG, "isMultiSensorTestSuccess return false, the sensor is null");
                return false;
            }
            // The first entry that has not passed makes the answer false; an idle, testing or
            // failed state all count as not passed.
            if (sensor.getTestState() != STATE_SENSOR_SUCCESS) {
                MmiLog.warn(TAG, "Sensor ", sensor.getId(), " has not test pass");
                return false;
            }
        }
        return true;
    }

    /**
     *  unregister all sensor
     *
     * @param unregisterSensorEventListener  unregister event listener
     */
    public void unregisterAllSensor(SensorEventListener unregisterSensorEventListener) {
        // The listener is removed from every sensor it was registered on, which covers all sensors
        // added by registerMultiSensor.
        if (unregisterSensorEventListener == null) {
            MmiLog.error(TAG, "unregisterAllSensor failed, the EventListener is null");
            return;
        }
        if (mContext == null) {
            MmiLog.error(TAG, "unregisterAllSensor failed, the Context is null");
            return;
        }
        // Uses the same lazy fetch as registerSensorById, so this works even if nothing was
        // registered by this instance.
        mSensorManager = mSensorManager != null ? mSensorManager : (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager == null) {
            MmiLog.error(TAG,"registerSensorById failed, the SensorManager is null");
            return;
        }
        mSensorManager.unregisterListener(unregisterSensorEventListener);
    }

    /**
     * set Sensor Check State
     * 
     * @param sensorList manufacturer sensor list class
     * @param checkState sensor Check State
     */
    public void setSensorCheckState(LinkedList<ManufactureSensor> sensorList, int checkState){
        if(MmiCommonUtil.isListEmpty(sensorList)){
            MmiLog.error(TAG, "setSensorCheckState failed, the multi sensor list is null");
            return;
        }
        // Unlike the other list methods, a null entry is skipped instead of aborting, so all other
        // entries still get the new state.
        for (ManufactureSensor sensor : sensorList) {
            if (sensor == null) {
                MmiLog.error(TAG,"setSensorCheckState ignore, the sensor is null");
            } else {
                sensor.setTestState(checkState);
            }
        }
    }

    // Is all Data Pass
    private boolean isAllDataPass(float[] sensorData, double[] threshold) {
        if (sensorData == null || threshold == null) {
            MmiLog.error(TAG, "isAllDataPass return false, the sensorData or threshold is null");
            return false;
        }
        if (sensorData.length < VALID_SENSOR_DATA_SIZE) {
            MmiLog.error(TAG, "isAllDataPass return false, the sensorData length is illegal");
            return false;
        }
        if (threshold.length < VALID_SENSOR_THRESHOLD_SIZE) {
            MmiLog.error(TAG, "isAllDataPass return false, the threshold length is illegal");
            return false;
        }
        // Bounds are strict on both sides: with x thresholds (-1, 1), 0.5 passes, but exactly 1.0
        // or -1.0 fails.
        boolean isDataPassX = sensorData[INDEX_X_DATA] > threshold[INDEX_X_THRESHOLD_MIN] && sensorData[INDEX_X_DATA] < threshold[INDEX_X_THRESHOLD_MAX];
        boolean isDataPassY = sensorData[INDEX_Y_DATA] > threshold[INDEX_Y_THRESHOLD_MIN] && sensorData[INDEX_Y_DATA] < threshold[INDEX_Y_THRESHOLD_MAX];
        boolean isDataPassZ = sensorData[INDEX_Z_DATA] > threshold[INDEX_Z_THRESHOLD_MIN] && sensorData[INDEX_Z_DATA] < threshold[INDEX_Z_THRESHOLD_MAX];

        MmiLog.debug(TAG, "isAllDataPass checked, sensor data: ",
                Arrays.toString(sensorData), ", threshold data: ", Arrays.toString(threshold),
                ", isDataPassX: ", isDataPassX, ", isDatePassY: ", isDataPassY, ", isDataPassZ: ", isDataPassZ);
        return isDataPassX && isDataPassY && isDataPassZ;
    }
}
