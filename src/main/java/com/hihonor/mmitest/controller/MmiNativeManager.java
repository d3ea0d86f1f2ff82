/*
 * Static bridge between the factory test screens and the HnMmi_jni native library, with a few
 * calls that go to a binder service or to PowerManager by reflection. Most public methods first
 * ask MmiCommonUtil.isCallGuaranteed; when it says no, they log and return a fixed fallback (-999,
 * false, an empty string, "NA", 0 or an empty array) without touching native code, and otherwise
 * they forward their arguments to a private native method. Test types are turned into NV indexes,
 * which map on to QR indexes and station names, and setMmiResult and setTestCycle chain these
 * conversions. Shared static state is a lazily cached manufacture mode and a map of per-item
 * failure text that getTestErrorInfo reads back. Refresh rate queries and settings go through the
 * AGP_SERVICE binder, with request and reply Parcels recycled in finally blocks.
 */
package com.hihonor.mmitest.controller;

import android.content.Context;
import android.hardware.Sensor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.model.BigDataOperation;
import com.hihonor.mmitest.model.BigDataValue;
import com.hihonor.mmitest.model.ManufactureSensor;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * mmi native call java manager
 *
 */
public class MmiNativeManager {
    private static final String TAG = "MmiNativeManager";

    /**
     * NV indexes, one per test type, passed to setMmiResultNative as its first argument.
     * covertTypeToIndex produces them, and covertIndexToQrIndex and covertIndexToStationName map
     * them back. Manual-normal and audio-simple tests get a different index on a factory build
     * than on a normal build, so those two types each own two constants.
     */
    private static final int INDEX_AUTO_SIMPLE = 1;

    private static final int INDEX_MANUAL_SIMPLE = 6;

    private static final int INDEX_MANUAL_NORMAL_FACTORY = 0;

    private static final int INDEX_MANUAL_NORMAL_NORMAL = 3;

    private static final int INDEX_AUDIO_SIMPLE_FACTORY = 4;

    private static final int INDEX_AUDIO_SIMPLE_NORMAL = 8;

    private static final int INDEX_FACTORY_EXTEND_INDEX = 10;

    private static final int INDEX_FACTORY_BACKUP_BOARD = 11;

    /**
     * Returned by covertTypeToIndex for a test type it does not know. setMmiResult rejects it
     * through its index < 0 check, and the two index-to-name conversions turn it into "NA".
     */
    private static final int INDEX_INVALID = -1;

    /**
     * Station names returned by covertIndexToStationName, one for each NV index above; an index
     * with no entry gives "NA" instead.
     */
    private static final String STATION_NAME_AUTO_SIMPLE = "MMIS";

    private static final String STATION_NAME_MANUAL_SIMPLE = "MMI2S";

    private static final String STATION_NAME_MANUAL_NORMAL_FACTORY = "MMI1";

    private static final String STATION_NAME_MANUAL_NORMAL_NORMAL = "MMI2";

    private static final String STATION_NAME_AUDIO_SIMPLE_FACTORY = "MMIAS";

    private static final String STATION_NAME_AUDIO_SIMPLE_NORMAL = "MMI2AS";

    private static final String STATION_NAME_FACTORY_EXTEND_INDEX = "MMIE";

    private static final String STATION_NAME_FACTORY_BACKUP_BOARD = "MMIBB";

    /**
     * QR indexes kept as two-digit decimal strings. covertIndexToQrIndex returns them as they are,
     * and setTestCycle parses them to int before the native call, so "02" reaches native as 2 and
     * "10" as 10.
     */
    private static final String QR_INDEX_FACTORY_EXTEND_INDEX = "10";

    private static final String FACTORY_VERSION_COMMON_QR_INDEX = "02";

    private static final String NORMAL_VERSION_COMMON_QR_INDEX = "06";

    /**
     * Binder transaction codes sent to the AGP_SERVICE service: this one for the plain refresh
     * rate config query, REFRESH_FPS_RATE for setting a rate together with a mode,
     * LCD_TEST_GET_FPS_SEQ_CODE for the per-scene config query and LCD_TEST_SET_FPS_CODE for
     * setting a single rate.
     */
    private static final int TRANSACTION_FPS_CONFIG = 101;

    /**
     * Used twice by each binder method: as the name looked up in ServiceManager and as the
     * interface token written first into each request Parcel.
     */
    private static final String AGP_SERVICE = "AGPService";

    private static final int REFRESH_FPS_RATE = 102;

    /**
     * Result length given to every handleSensorParameterNative call in this class.
     */
    private static final int RESULT_LENGTH_DEFAULT = 63;

    /**
     * Main and sub commands for handleSensorParameterNative. The threshold, sensor id list and
     * hinge angle queries use this main command, while getThermometerCalibrateConfig uses
     * SENSOR_TEST_DEFAULT_CMD with the get-config sub command.
     */
    private static final int SENSOR_MAIN_CMD_SET_PARA = 0XFFFF;

    private static final int SENSOR_SUB_CMD_GET_ID_LIST = 0X01;

    private static final int SENSOR_SUB_CMD_GET_CONFIG = 0X07;

    private static final int SENSOR_TEST_DEFAULT_CMD = 0X01;

    /**
     * Return values of the capacitance test wrappers. A native result of 0 is a pass and is
     * returned as SUCCESS; any other native value is collapsed to FAILURE.
     */
    private static final int SUCCESS = 0;

    private static final int FAILURE = 1;

    private static final int INVALID_STATION_ID = -1;

    /**
     * isTouchkeyCapacitanceSupport treats a native flag of exactly 0 as supported and any other
     * value as unsupported.
     */
    private static final int TOUCH_KEY_CAPACITANCE_SUPPORT = 0;

    /**
     * Sentinel meaning the manufacture mode has not been read yet; getManufactureMode also
     * compares the raw native result against it.
     */
    private static final int MANUFACTURE_MODE_INVALID = -1;

    /**
     * Auto start flag strings: isAutoStartSupported compares the native flag against "1", and
     * disableAutoStart writes "0".
     */
    private static final String MMI_AUTO_START_ENABLE = "1";

    private static final String MMI_AUTO_START_DISABLE = "0";

    /**
     * Test scene key that getPogopinPortType hands to getPowerState to read the pogopin interface
     * type.
     */
    private static final String POGOPIN_INFO_INTERFACE_TYPE = "interface_type";

    private static final int CAPACITANCE_TEST_SUCCESS = 0;

    /**
     * Returned by the guarded int wrappers when isCallGuaranteed fails, so a caller can tell a
     * refused call apart from a native result as long as native never returns -999 itself.
     */
    private static final int INVALID_CALL_RESULT = -999;

    /**
     * shouldNfcEnable reads a string through getOeminfoNative with the type, sub type and size
     * below and enables NFC only when that string equals this flag.
     */
    private static final String NFC_SWITCH_ON_FLAG = "1";

    private static final int NFC_SWITCH_MODE_TYPE = 0xCC;

    private static final int NFC_SWITCH_MODE_SUB_TYPE = 0x03;

    private static final int NFC_SWITCH_MODE_SIZE = 0x40;

    /**
     * Sub commands for handleSensorParameterNative used by the threshold config query and the
     * hinge angle query.
     */
    private static final int SENSOR_SUB_CMD_GET_TEST_THRESHOLD_CONFIG = 0x08;

    private static final int SENSOR_SUB_CMD_GET_HINGE_TEST_ANGLES = 0X02;

    private static final int MMI_RESULT_SUCCESS = 1;

    private static final int MMI_RESULT_FAIL = 0;

    /**
     * Command passed by setMmiState to each sensor self test it starts.
     */
    private static final int SENSOR_CMD_SET_PARA = 0X01;

    /**
     * isApPressureSupported sends action 2 and treats a return of exactly 1 as supported; -999
     * from a refused call and any other value read as unsupported.
     */
    private static final int AP_PRESSURE_SUPPORTED = 1;

    private static final int AP_PRESSURE_ACTION_IS_SUPPORT = 2;

    private static final int LCD_TEST_GET_FPS_SEQ_CODE = 103;

    /**
     * getScreenFpsConfig(int) adds the scene index to this base before writing it, so scene 3 is
     * sent as 1003.
     */
    private static final int LCD_TEST_SCENE_BASE_INDEX = 1000;

    private static final int LCD_TEST_SET_FPS_CODE = 186;

    /**
     * Cached manufacture mode, filled on the first getManufactureMode call that passes the guard.
     * It holds -1 until then, and after that first fill it never holds -1 again.
     */
    private static int sManufactureMode = MANUFACTURE_MODE_INVALID;

    /**
     * Failure text keyed by test item name. The capacitance result methods write into it and
     * getTestErrorInfo reads it; a later failure for the same item replaces the earlier text
     * because HashMap.put overwrites the key.
     */
    private static HashMap<String, String> sErrorInfoMap = new HashMap<String, String>();

    /**
     * Failure text for the touch screen capacitance test. It starts null, and
     * getCapacitanceTestResult stores its current value, null included, under "Capacitance test"
     * when the test fails.
     */
    private static String sTpCapacitanceFailInfo = null;

    /**
     * Failure text for the touch key capacitance test, starting null and stored under "Touchkey
     * capacitance test" by getTouchkeyCapacitanceTestResult on failure.
     */
    private static String sTouchKeyCapacitanceFailInfo = null;

    static {
        // Loads the JNI library once, when the class is initialized. A load failure is only
        // logged, so the class still initializes, but each later call that reaches a native method
        // then throws UnsatisfiedLinkError at that call.
        try {
            System.loadLibrary("HnMmi_jni");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Load HnMmi_jni UnsatisfiedLinkError");
        }
    }

    /**
     * Private constructor: the class is used only through its static members.
     */
    private MmiNativeManager() {
    }

    /**
     * setMmiResult
     *
     * @param isSuccess boolean
     * @return boolean
     */
    public static boolean setMmiResult(boolean isSuccess) {
        // Converts the current test type to its NV index and writes 1 for a pass or 0 for a fail
        // at that index. Once the native call is made the method returns true; the native result
        // goes only to the log. Example: MMI_TYPE_AUTO_SIMPLE maps to index 1, so a pass calls
        // setMmiResultNative(1, 1).
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "setMmiResult fail, invalid call");
            return false;
        }

        int mmiType = MmiCommonUtil.getMmiTestType();
        int index = covertTypeToIndex(mmiType);
        // Catches both -1 for an unknown test type and -999 from a refused call inside
        // covertTypeToIndex, so neither value reaches native.
        if (index < 0) {
            MmiLog.error(TAG, "setMmiResult fail, index error");
            return false;
        }

        // 0x01 means success
        int targetValue = (isSuccess ? 0x01 : 0);
        int result = setMmiResultNative(index, targetValue);
        MmiLog.debug(TAG, "setMmiResult, result success: ", isSuccess, ", NV index: ", index, "the target value: ", targetValue,
            ", action result: ", result);
        return true;
    }

    /**
     * set external ap pressure calibrate
     *
     * @param action int
     * @param index int
     * @param pointX int
     * @param pointY int
     * @return int
     */
    public static int setExternApPressureCalibration(int action, int index, int pointX, int pointY) {
        // Forwards an external AP pressure calibration step to native and returns the native value
        // unchanged, or -999 when the call is refused.
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "setExternApPressureCalibration fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        // calibration type passed to native
        int type = 6;
        // The array order is fixed: index first, then the x and y coordinates of the point.
        int[] paras = new int[]{index, pointX, pointY};
        int ret = setApPressureCalibExternNative(type, action, paras);
        MmiLog.debug(TAG, "setCalibrateExtenAPPressure, action: ", action,
            ", index: ", index, ", pointX: ", pointX, ", pointY: ", pointY, ", action result: ", ret);
        return ret;
    }

    /**
     * is ap pressure support
     *
     * @return boolean
     */
    public static boolean isApPressureSupported() {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "isApPressureSupported false, invalid call");
            return false;
        }

        // Reuses the calibration entry point as a capability query: action 2 with index and point
        // all 0. Because it goes through the guarded wrapper, a refused call there yields -999,
        // which is not 1 and so reads as unsupported.
        int apPressureExitFlag = setExternApPressureCalibration(
            AP_PRESSURE_ACTION_IS_SUPPORT, 0, 0, 0);
        MmiLog.debug(TAG, "isTPPressureSupported, apPressureExitFlag: ", apPressureExitFlag);
        return (apPressureExitFlag == AP_PRESSURE_SUPPORTED);
    }

    /**
     * is tp pressure supported
     *
     * @return boolean
     */
    public static boolean isTpPressureSupported() {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "isTpPressureSupported false, invalid call");
            return false;
        }

        // TP pressure support comes straight from native, with no caching, so each call asks
        // again.
        boolean isSupported = isTpPressureSupportNative();
        MmiLog.debug(TAG, "isTpPressureSupported: ", isSupported);
        return isSupported;
    }

    /**
     * get current status
     *
     * @return int
     */
    public static int getTpPressureStatus() {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getTpPressureStatus fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        // The native status value is logged and returned without interpretation; only a refused
        // call produces -999 here.
        int status = getTpPressureStatusNative();
        MmiLog.debug(TAG, "getTpPressureStatus: ", status);
        return status;
    }

    /**
     * Enter or exit the TP pressure calibration mode
     *
     * @param controlAction int
     * @return boolean
     */
    public static boolean controlTpPressureCalibMode(int controlAction) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "controlTpPressureCalibMode fail, invalid call");
            return false;
        }

        // The control action enters or leaves calibration mode as the native side defines it; this
        // method only forwards it and logs the outcome.
        boolean isActionSuccess = controlTpPressureCalibModeNative(controlAction);
        MmiLog.debug(TAG, "controlTpPressureCalibMode, controlAction: ", controlAction,
            ", isActionSuccess: ", isActionSuccess);
        return isActionSuccess;
    }

    /**
     * Operation TP pressure calibration
     *
     * @param action      int
     * @param pointIndex int
     * @return boolean
     */
    public static boolean setTpPressureCalibration(int action, int pointIndex) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "setTpPressureCalibration fail, invalid call");
            return false;
        }

        // Calibration and verification are separate native calls taking the same action and point
        // index pair; getTpPressureVerifyResult then reads the outcome for one point index.
        boolean isCalibSuccess = setTpPressureCalibrationNative(action, pointIndex);
        MmiLog.debug(TAG, "setTpPressureCalibration, action: ", action, ", isCalibSuccess = " + isCalibSuccess);
        return isCalibSuccess;
    }

    /**
     * Start TP default pressure data verification
     *
     * @param action      int
     * @param pointIndex int
     * @return boolean
     */
    public static boolean setTpPressureVerification(int action, int pointIndex) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "setTpPressureVerification fail, invalid call");
            return false;
        }

        // The verification start result is logged and returned; the verification outcome itself is
        // read later through getTpPressureVerifyResult.
        boolean isVerifySuccess = setTpPressureVerificationNative(action, pointIndex);
        MmiLog.debug(TAG, "setTpPressureVerification, action: ", action,
            ", isVerifySuccess: ", isVerifySuccess);
        return isVerifySuccess;
    }

    /**
     * TP pressure get validation results
     *
     * @param pointIndex int
     * @return Integer
     */
    public static int getTpPressureVerifyResult(int pointIndex) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getTpPressureVerifyResult fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        // Returns the native verification result for the given point index, or -999 when the call
        // is refused.
        int verifyResult = getTpPressureVerifyResultNative(pointIndex);
        MmiLog.debug(TAG, "getTpPressureVerifyResult, index: ", pointIndex, ", verifyResult: ", verifyResult);
        return verifyResult;
    }

    /**
     * Check whether the TP pressure calibration position is appropriate
     *
     * @param index int
     * @param positionX int
     * @param positionY int
     * @return Integer
     */
    public static int checkTpPressureCalibPosition(int index, int positionX, int positionY) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "checkTpPressureCalibPosition fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        // Unlike most wrappers in this class, the native result is returned but left out of the
        // log line.
        int result = checkTpPressureCalibPositionNative(index, positionX, positionY);
        MmiLog.debug(TAG, "checkTpPressureCalibPosition, index: ", index, ", positionX: ", positionX,
                ", positionY: ", positionY);
        return result;
    }

    /**
     * Get TP pressure waiting time
     *
     * @return Long
     */
    public static long getTpPressureWaitingTime() {
        // A refused call returns 0L, not -999, so a caller reading this as a wait time gets zero.
        long time;
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getTpPressureWaitingTime fail, invalid call");
            return 0L;
        }

        time = getTpPressureWaitingTimeNative();
        MmiLog.debug(TAG, "getStandingOfCal, time: ", time);
        return time;
    }

    /**
     * execute high temperature intercept cmd
     *
     * @param testScene  String
     * @param parameters String
     * @return int
     */
    public static int execHighTemperatureInterceptCmd(String testScene, String parameters) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "execHighTemperatureInterceptCmd fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        // Scene and parameter strings pass to native unchanged; the integer result is logged and
        // returned.
        int exeResult = executeHighTemperInterceptCmdNative(testScene, parameters);
        MmiLog.debug(TAG, "execHighTemperatureInterceptCmd, testScene: ", testScene,
            ", parameters: ", parameters, ", exeResult: ", exeResult);
        return exeResult;
    }

    /**
     * is factory version, factory version is true, else is false
     *
     * @return boolean
     */
    public static boolean isFactoryVersion() {
        // Logs through Log.e directly rather than MmiLog. covertTypeToIndex calls this for
        // manual-normal and audio-simple types, so this value decides which NV index those tests
        // use.
        if (!MmiCommonUtil.isCallGuaranteed()) {
            Log.e(TAG, "isFactoryVersion false, invalid call");
            return false;
        }

        return isFactoryVersionNative();
    }

    /**
     * get Manufacture File Name
     *
     * @return File Name
     */
    public static String getManufactureFileName() {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getManufactureFileName false, invalid call");
            return "";
        }

        // Returns the native file name as given, which a caller should be ready to see as null or
        // empty.
        String fileName = getManufactureFileNameNative();
        MmiLog.debug(TAG, "getManufactureFileName, manufacture file name: ", fileName);
        return fileName;
    }

    /**
     * set display background brightness
     *
     * @param powerManager PowerManager
     * @param process      int
     * @param scene        int
     * @param level        int
     * @param animation    int
     */
    public static void setDisplayBackgroundBrightness(PowerManager powerManager, int process, int scene,
        int level, int animation) {
        // Sends four brightness settings to PowerManager through a vendor method. A refused call
        // or a null PowerManager returns before the Bundle is built.
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "setDisplayBackgroundBrightness fail, invalid call");
            return;
        }

        if (powerManager == null) {
            MmiLog.error(TAG, "setDisplayBackgroundBrightness fail, powerManager is null");
            return;
        }

        // The four values go into the Bundle under fixed keys; the receiving side reads them by
        // these key names.
        Bundle test = new Bundle();
        test.putInt("ManufactureProcess", process);
        test.putInt("Scene", scene);
        test.putInt("Level", level);
        test.putInt("AnimationTime", animation);
        // The result is only logged. The method returns void, so callers cannot observe a failure.
        // hwBrightnessSetData is a vendor member of PowerManager, so it is looked up at run time.
        int result = -1;
        try {
            // getMethod throws NoSuchMethodException when PowerManager has no such member, and
            // invoke can throw IllegalAccessException or InvocationTargetException. All three are
            // ReflectiveOperationException, so each is logged and result stays -1.
            result = (int) PowerManager.class.getMethod("hwBrightnessSetData", String.class, Bundle.class)
                .invoke(powerManager, "ManufactureBrightness", test);
        } catch (ReflectiveOperationException e) {
            MmiLog.error(TAG, "setDisplayBackgroundBrightness, hwBrightnessSetData failed: ", e);
        }
        MmiLog.info(TAG, "setDisplayBackgroundBrightness. process: ", process, ", scene: ", scene, ", level: ", level,
            ", animation: ", animation, ", result: ", result, ", animation: ", animation);
    }

    /**
     * release hidl resource
     *
     * @return int
     */
    public static int releaseFactoryHidlResource() {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "releaseFactoryHidlResource fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        // Releases the native side's HIDL resource and returns the native result, or -999 when
        // refused.
        return releaseFactoryHidlResourceNative();
    }

    /**
     * get sensor calibrate delay time
     *
     * @param sensorId int
     * @return int
     */
    public static int getSensorCalibrateDelayTime(int sensorId) {
        // A refused call returns a delay of 0 rather than -999.
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getSensorCalibrateDelayTime fail, invalid call");
            return 0;
        }

        return getSensorCalibrateDelayTimeNative(sensorId);
    }

    /**
     * get sensor self test delay time
     *
     * @param sensorId int
     * @return int
     */
    public static int getSensorSelfTestDelayTime(int sensorId) {
        // Same pattern as the calibrate delay: 0 on a refused call, otherwise the native delay for
        // this sensor id.
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getSensorSelfTestDelayTime fail, invalid call");
            return 0;
        }

        return getSensorSelfTestDelayTimeNative(sensorId);
    }

    /**
     * start sensor calibrate
     *
     * @param sensorId int
     * @param cmd      int
     * @return int
     */
    public static int startSensorCalibrate(int sensorId, int cmd) {
        // Starts calibration directly on the given sensor id; unlike startSensorTest it does no
        // multi-sensor lookup first.
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "startSensorCalibrate fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        return startSensorCalibrateNative(sensorId, cmd);
    }

    /**
     * start sensor self test
     *
     * @param sensorId int
     * @param cmd      int
     * @return int
     */
    public static int startSensorSelfTest(int sensorId, int cmd) {
        // Starts a self test directly on the given sensor id; setMmiState instead goes through
        // startSensorTest, which may use the multi-sensor path.
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "startSensorSelfTest fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        return startSensorSelfTestNative(sensorId, cmd);
    }

    /**
     * get sensor calibrate result
     *
     * @param sensorId int
     * @return int
     */
    public static int getSensorCalibrateResult(int sensorId) {
        // Reads the calibration result for a sensor id, usually after startSensorCalibrate; -999
        // means the call was refused.
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getSensorCalibrateResult fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        return getSensorCalibrateResultNative(sensorId);
    }

    /**
     * get sensor self test result
     *
     * @param sensorId int
     * @return int
     */
    public static int getSensorSelfTestResult(int sensorId) {
        // Reads the self test result for a sensor id, or -999 when the call is refused.
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getSensorSelfTestResult fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        return getSensorSelfTestResultNative(sensorId);
    }

    /**
     * get sensor calibrate type
     *
     * @param sensorId int
     * @return String
     */
    public static String getSensorCalibrateType(int sensorId) {
        // A refused call gives an empty string, not "NA".
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getSensorCalibrateType fail, invalid call");
            return "";
        }

        return getSensorCalibrateTypeNative(sensorId);
    }

    /**
     * set light brightness
     *
     * @param id         int
     * @param brightness int
     * @return int
     */
    public static int setLightBrightness(int id, int brightness) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "setLightBrightness fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        // Light id and brightness pass to native unchanged, and the native result is logged and
        // returned.
        int result = setLightBrightnessNative(id, brightness);
        MmiLog.debug(TAG, "setLightBrightness, id: ", id, ", brightness: ", brightness,
            ", result: ", result);
        return result;
    }

    /**
     * get capacitance test result
     *
     * @return int
     */
    public static int getCapacitanceTestResult() {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getCapacitanceTestResult fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        // Only a native 0 counts as a pass. Any other value, for example -1 or 2, logs and records
        // the current failure text under "Capacitance test" and returns FAILURE (1).
        int ret = getCapacitanceTestResultNative();
        MmiLog.debug(TAG, "getCapacitanceTestResult, result: ", ret);
        if (ret == SUCCESS) {
            return SUCCESS;
        }

        MmiLog.error(TAG, "CapacitanceTestResult failed, fail info: ", sTpCapacitanceFailInfo);
        // sErrorInfoMap is only assigned at its declaration, so this check passes whenever the
        // class has been initialized.
        if (sErrorInfoMap != null) {
            sErrorInfoMap.put("Capacitance test", sTpCapacitanceFailInfo);
        }
        return FAILURE;
    }

    /**
     * get TouchKey Capacitance TestResult
     *
     * @return Test Info
     */
    public static int getTouchkeyCapacitanceTestResult() {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getTouchkeyCapacitanceTestResult fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        // Only a native 0 is a pass; any other value records the touch key failure text and
        // returns FAILURE (1).
        if (getTouchKeyCapacitanceTestResultNative() == SUCCESS) {
            MmiLog.debug(TAG, "getTouchkeyCapacitanceTestResult, test success");
            return SUCCESS;
        }

        MmiLog.error(TAG, "getTouchkeyCapacitanceTestResult, test fail, failed info: ", sTouchKeyCapacitanceFailInfo);
        if (sErrorInfoMap != null) {
            sErrorInfoMap.put("Touchkey capacitance test", sTouchKeyCapacitanceFailInfo);
        }
        return FAILURE;
    }

    /**
     * is touch key capacitance support
     *
     * @return boolean
     */
    public static boolean isTouchkeyCapacitanceSupport() {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "isTouchkeyCapacitanceSupport false, invalid call");
            return false;
        }

        // A flag of 0 means supported; a refused call returns false before native is asked.
        int supportFlag = getTouchKeySupportFlagNative();
        MmiLog.debug(TAG, "isTouchkeyCapacitanceSupport, supported flag: ", supportFlag);
        return (supportFlag == TOUCH_KEY_CAPACITANCE_SUPPORT);
    }

    /**
     * get Capacitance Calibrate Result
     *
     * @return Test Info
     */
    public static int getCapacitanceCalibrateResult() {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getCapacitanceCalibrateResult fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        // Passes 0 as the touch key support flag and maps only the exact string "success" to 0.
        // Any other string, null included, gives -1 rather than FAILURE, because the literal-first
        // equals never throws on null.
        int touchKeySupportFlag = SUCCESS;
        int result = -1;
        String resultString = getCapacitanceCalibrateResultNative(touchKeySupportFlag);
        MmiLog.debug(TAG, "getCapacitanceCalibrateResult, result: ", resultString);
        if ("success".equals(resultString)) {
            result = SUCCESS;
        }
        return result;
    }

    /**
     * set mmi state
     *
     * @param context Context
     * @param isStart boolean
     */
    public static void setMmiState(Context context, boolean isStart) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "setMmiState fail, invalid call");
            return;
        }

        // The context is needed both to read the test item names from resources and to build the
        // sensor manager.
        if (context == null) {
            MmiLog.error(TAG, "setMmiState fail, context is null");
            return;
        }

        // Only the start case does anything; with isStart false the method returns after its
        // checks. Each self test starts only when the matching test item exists, compass first and
        // then gyroscope, and the results of startSensorTest are discarded.
        if (isStart) {
            // test type 1: self test
            if (MmiItemManager
                .isExistTestItem(context.getString(R.string.compass_test))) {
                startSensorTest(Sensor.TYPE_MAGNETIC_FIELD, 1, SENSOR_CMD_SET_PARA,
                    context);
            }
            if (MmiItemManager
                .isExistTestItem(context.getString(R.string.gyroscope_test))) {
                startSensorTest(Sensor.TYPE_GYROSCOPE, 1, SENSOR_CMD_SET_PARA,
                    context);
            }
        }
    }

    /**
     * Looks up the manufacture sensors under the parent sensor id. When MmiSensorManager reports
     * multi-sensor support, the whole list is tested through it and its result returned. Otherwise
     * test type 0 calibrates and type 1 self tests the parent id directly through native, and any
     * other type returns -3 without a native call. This private helper does not check
     * isCallGuaranteed itself.
     */
    private static int startSensorTest(int parentSensorId, int testType, int cmd,
        Context context) {
        MmiLog.debug(TAG, "startSensorTest, parentSensorId: ", parentSensorId,
            ", testType: ", testType);
        // A new MmiSensorManager is created on each call from the given context.
        MmiSensorManager mmiSensorManager = new MmiSensorManager(context);
        LinkedList<ManufactureSensor> magneticSensorList = mmiSensorManager.getManufactureSensorList(
            parentSensorId);
        if (mmiSensorManager.isMultiSensorSupported(magneticSensorList)) {
            int result = mmiSensorManager.startMultiSensorTest(testType, magneticSensorList, cmd);
            MmiLog.debug(TAG, "startSensorTest, multi result: ", result);
            return result;
        }

        int result;
        switch (testType) {
            // calibrate
            case 0:
                result = startSensorCalibrateNative(parentSensorId, cmd);
                break;
            // self test
            case 1:
                result = startSensorSelfTestNative(parentSensorId, cmd);
                break;
            default:
                MmiLog.error(TAG, "startSensorTest, invalid test type: ", testType);
                result = -3;
                break;
        }
        MmiLog.debug(TAG, "startSensorTest, result: ", result);
        return result;
    }

    /**
     * get test item error info
     *
     * @param testItem String
     * @return String
     */
    public static String getTestErrorInfo(String testItem) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getTestErrorInfo fail, invalid call");
            return "NA";
        }

        // HashMap.get returns null for an item with no recorded failure, so callers can receive
        // null as well as "NA" from a refused call.
        String errorInfo = sErrorInfoMap.get(testItem);
        MmiLog.debug(TAG, "Test item: ", testItem, ", error info: ", errorInfo);
        return errorInfo;
    }

    /**
     * getBsn
     *
     * @return Bsn
     */
    public static String getBsn() {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getBsn fail, invalid call");
            return "";
        }

        // A refused call returns an empty string; otherwise the native value comes back as given.
        return getBsnNative();
    }

    /**
     * getPogopinPortType
     *
     * @return pogopin type
     */
    public static String getPogopinPortType() {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getPogopinPortType fail, invalid call");
            return "";
        }

        // Goes through the guarded getPowerState, so a refused call inside it also ends as an
        // empty result. The trim drops leading and trailing whitespace from the native string.
        String type = getPowerState(POGOPIN_INFO_INTERFACE_TYPE);
        if (type == null) {
            MmiLog.error(TAG, "getPogopinPortType fail, type is null");
            return "";
        }

        MmiLog.debug(TAG, "getPogopinPortType, type: ", type);
        return type.trim();
    }

    /**
     * covert test type to value index
     *
     * @param testType int
     * @return int
     */
    public static int covertTypeToIndex(int testType) {
        // Maps an MmiConstants test type to an NV index, asking isFactoryVersion for the two types
        // whose index depends on the build. Example: MMI_TYPE_MANUAL_NORMAL gives 0 on a factory
        // build and 3 otherwise; an unknown type gives -1, and a refused call gives -999.
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "covertTypeToIndex fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        int index = INDEX_INVALID;
        switch (testType) {
            case MmiConstants.MMI_TYPE_MANUAL_NORMAL:
                // isFactoryVersion is guarded too; when it refuses it returns false, so the
                // normal-build index is chosen.
                if (isFactoryVersion()) {
                    index = INDEX_MANUAL_NORMAL_FACTORY;
                } else {
                    index = INDEX_MANUAL_NORMAL_NORMAL;
                }
                break;
            case MmiConstants.MMI_TYPE_MANUAL_SIMPLE:
                index = INDEX_MANUAL_SIMPLE;
                break;
            case MmiConstants.MMI_TYPE_AUTO_SIMPLE:
                index = INDEX_AUTO_SIMPLE;
                break;
            case MmiConstants.MMI_TYPE_AUDIO_SIMPLE:
                if (isFactoryVersion()) {
                    index = INDEX_AUDIO_SIMPLE_FACTORY;
                } else {
                    index = INDEX_AUDIO_SIMPLE_NORMAL;
                }
                break;
            case MmiConstants.MMI_TYPE_FACTORY_EXTEND:
                index = INDEX_FACTORY_EXTEND_INDEX;
                break;
            case MmiConstants.MMI_TYPE_FACTORY_BACKUP_BOARD:
                index = INDEX_FACTORY_BACKUP_BOARD;
                break;
            default:
                MmiLog.error(TAG, "covertTypeToIndex, invalid type");
                break;
        }

        MmiLog.debug(TAG, "covertTypeToIndex, test type: ", testType, ", index: ", index);
        return index;
    }

    /**
     * convert index to qr index
     *
     * @param valueIndex int
     * @return String
     */
    public static String covertIndexToQrIndex(int valueIndex) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "covertIndexToQrIndex fail, invalid call");
            return "NA";
        }

        String qrIndex;
        // Indexes 0, 4, 1 and 11 share QR index "02", indexes 6, 3 and 8 share "06", and index 10
        // alone maps to "10". Any other value, including -1 and -999, gives "NA".
        switch (valueIndex) {
            case INDEX_MANUAL_NORMAL_FACTORY:
            case INDEX_AUDIO_SIMPLE_FACTORY:
            case INDEX_AUTO_SIMPLE:
            case INDEX_FACTORY_BACKUP_BOARD:
                qrIndex = FACTORY_VERSION_COMMON_QR_INDEX;
                break;
            case INDEX_MANUAL_SIMPLE:
            case INDEX_MANUAL_NORMAL_NORMAL:
            case INDEX_AUDIO_SIMPLE_NORMAL:
                qrIndex = NORMAL_VERSION_COMMON_QR_INDEX;
                break;
            case INDEX_FACTORY_EXTEND_INDEX:
                qrIndex = QR_INDEX_FACTORY_EXTEND_INDEX;
                break;
            default:
                MmiLog.error(TAG, "covertTypeIndexToQRIndex error, invalid NV index");
                qrIndex = "NA";
                break;
        }

        MmiLog.debug(TAG, "covertTypeIndexToQRIndex, NV index: ", valueIndex, ", QR index: ", qrIndex);
        return qrIndex;
    }

    /**
     * convert index to station name
     *
     * @param valueIndex int
     * @return String
     */
    public static String covertIndexToStationName(int valueIndex) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "covertIndexToStationName fail, invalid call");
            return "NA";
        }

        String stationName;
        // One-to-one map from NV index to station name. Example: index 8, an audio-simple test on
        // a normal build, gives "MMI2AS", and -1 gives "NA".
        switch (valueIndex) {
            case INDEX_MANUAL_NORMAL_FACTORY:
                stationName = STATION_NAME_MANUAL_NORMAL_FACTORY;
                break;
            case INDEX_MANUAL_NORMAL_NORMAL:
                stationName = STATION_NAME_MANUAL_NORMAL_NORMAL;
                break;
            case INDEX_AUDIO_SIMPLE_FACTORY:
                stationName = STATION_NAME_AUDIO_SIMPLE_FACTORY;
                break;
            case INDEX_AUDIO_SIMPLE_NORMAL:
                stationName = STATION_NAME_AUDIO_SIMPLE_NORMAL;
                break;
            case INDEX_MANUAL_SIMPLE:
                stationName = STATION_NAME_MANUAL_SIMPLE;
                break;
            case INDEX_AUTO_SIMPLE:
                stationName = STATION_NAME_AUTO_SIMPLE;
                break;
            case INDEX_FACTORY_EXTEND_INDEX:
                stationName = STATION_NAME_FACTORY_EXTEND_INDEX;
                break;
            case INDEX_FACTORY_BACKUP_BOARD:
                stationName = STATION_NAME_FACTORY_BACKUP_BOARD;
                break;
            default:
                MmiLog.error(TAG, "covertIndexToStationName, invalid index");
                stationName = "NA";
                break;
        }

        MmiLog.debug(TAG, "covertIndexToStationName, value index: ", valueIndex, ", station name: ", stationName);
        return stationName;
    }

    /**
     * convert type to station name
     *
     * @param mmiType test type
     * @return station name
     */
    public static String convertTypeToStationName(int mmiType) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "convertTypeToStationName fail, invalid call");
            return "NA";
        }

        // convert mmiType to NV index
        int typeIndex = covertTypeToIndex(mmiType);
        // An unknown type reaches this as -1 and a refused inner call as -999; both come back as
        // "NA".
        return covertIndexToStationName(typeIndex);
    }

    /**
     * set vibrator parameter
     *
     * @param cmd String
     */
    public static void setVibratorParameter(String cmd) {
        // Unlike most wrappers in this class, this method and getVibratorCalibrateResult skip the
        // isCallGuaranteed check and call native directly.
        setVibratorParameterNative(cmd);
    }

    /**
     * getVibratorCalibrateResult
     *
     * @param cmd String
     * @return String
     */
    public static String getVibratorCalibrateResult(String cmd) {
        // The command string goes to native unchanged and its result string is returned as given.
        return getVibratorCalibrateResultNative(cmd);
    }

    /**
     * set power state
     *
     * @param testScene String
     * @param parameter String
     * @return int
     */
    public static int setPowerState(String testScene, String parameter) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "setPowerState fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        // Scene and parameter strings pass to native unchanged; getPowerState reads values back
        // with the same scene keys.
        int actionResult = setPowerStateNative(testScene, parameter);
        MmiLog.debug(TAG, "setPowerState, testScene: ", testScene,
            ", parameter: ", parameter, ", actionResult: ", actionResult);
        return actionResult;
    }

    /**
     * get power state
     *
     * @param testScene String
     * @return String
     */
    public static String getPowerState(String testScene) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getPowerState fail, invalid call");
            return "";
        }

        // Returns the native string as given, which may be null; getPogopinPortType checks for
        // that case.
        return getPowerStateNative(testScene);
    }

    /**
     * is Auto Start Supported
     *
     * @return Flag
     */
    public static boolean isAutoStartSupported() {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "isAutoStartSupported false, invalid call");
            return false;
        }

        // 1:enable, 0:disable
        String autoFlag = getMmiAutoStartFlagNative();
        MmiLog.debug(TAG, "isAutoStartSupported, flag: ", autoFlag);
        // Comparing from the constant side keeps a null native flag from throwing; null or any
        // text other than "1" reads as unsupported.
        return MMI_AUTO_START_ENABLE.equals(autoFlag);
    }

    /**
     * disable Auto Start
     */
    public static void disableAutoStart() {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "disableAutoStart fail, invalid call");
            return;
        }

        MmiLog.debug(TAG, "disableAutoStart");
        // The integer returned by the native disable call is discarded.
        disableMmiAutoStartNative(MMI_AUTO_START_DISABLE);
    }

    /**
     * send big data operation
     *
     * @param bigDataOperation BigDataOperation
     * @return int
     */
    public static int sendBigDataOperation(BigDataOperation bigDataOperation) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "sendBigDataOperation fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        // The BigDataOperation object is handed to native, which reads its contents; this method
        // does not check it for null.
        return sendBigDataOperationNative(bigDataOperation);
    }

    /**
     * send big data value
     *
     * @param bigDataValue BigDataValue
     * @return int
     */
    public static int sendBigDataValue(BigDataValue bigDataValue) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "sendBigDataValue fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        // Same as sendBigDataOperation but for a BigDataValue; the native result is returned, or
        // -999 when refused.
        return sendBigDataValueNative(bigDataValue);
    }

    /**
     * check usb speed
     *
     * @param testScene String
     * @return int
     */
    public static int checkUsbSpeed(String testScene) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "checkUsbSpeed fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        MmiLog.debug(TAG, "usbSpeedCheck, testScene:" + testScene);
        // The test scene string decides which USB speed check native runs; the method returns the
        // native result.
        return checkUsbSpeedNative(testScene);
    }

    /**
     * compass raw value limit
     *
     * @return int
     */
    public static int getCompassRawValueLimit() {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getCompassRawValueLimit fail, invalid call");
            // A refused call returns Integer.MAX_VALUE instead of -999, the largest value an int
            // can hold.
            return Integer.MAX_VALUE;
        }

        int limit = getCompassRawValueLimitNative();
        MmiLog.debug(TAG, "getCompassRawValueLimit, limit: ", limit);
        return limit;
    }

    /**
     * get manufacture station flag
     *
     * @param id int
     * @return String
     */
    public static String getManufactureStationFlag(int id) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getManufactureStationFlag fail, invalid call");
            return "";
        }

        // Returns the station flag string for the given id, or an empty string when the call is
        // refused.
        return getManufactureStationFlagNative(id);
    }

    /**
     * set proximity sensor external ir mode
     *
     * @param mode int
     * @return int
     */
    public static int setProximitySensorExternalIrMode(int mode) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "setProximitySensorExternalIrMode fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        // The IR mode value passes to native unchanged, and the result is logged and returned.
        int actionResult = setProximitySensorExternalIrModeNative(mode);
        MmiLog.debug(TAG, "setPsExternalIrMode, mode: ", mode, ", actionResult: ", actionResult);
        return actionResult;
    }

    /**
     * should nfc enable
     *
     * @return Switch Info true or false
     */
    public static boolean shouldNfcEnable() {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "shouldNfcEnable false, invalid call");
            return false;
        }

        // The three integers select the OEM info record to read; only the exact string "1" turns
        // NFC on, and null or any other string keeps it off.
        String result = getOeminfoNative(NFC_SWITCH_MODE_TYPE, NFC_SWITCH_MODE_SUB_TYPE, NFC_SWITCH_MODE_SIZE);
        MmiLog.debug(TAG, "shouldNfcEnable, result: ", result);
        return (NFC_SWITCH_ON_FLAG).equals(result);
    }

    /**
     * set test cycle
     *
     * @param cycle int
     * @return int
     */
    public static int setTestCycle(int cycle) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "setTestCycle fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        // Convert the test type to the NV index, and then to the QR code index
        String qrIndex = covertIndexToQrIndex(covertTypeToIndex(MmiCommonUtil.getMmiTestType()));
        // The QR index string is parsed with -1 as parseInt's default value. Example: an
        // audio-simple test on a factory build gives NV index 4, then QR index "02", so
        // setTestCycleNative receives 2 and the cycle.
        return setTestCycleNative(MmiCommonUtil.parseInt(qrIndex, -1), cycle);
    }

    /**
     * get manufacture mode
     *
     * @return int
     */
    public static int getManufactureMode() {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getManufactureMode fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        int defaultModel = 0;
        // Native is queried only while the cache holds -1. A native -1 is replaced by 0, so after
        // one call that passes the guard the cache never returns to -1. Example: on the first call
        // native gives 2, which is cached, and later calls return 2 without a native call.
        if (sManufactureMode == MANUFACTURE_MODE_INVALID) {
            sManufactureMode = getManufactureModeNative();
            if (sManufactureMode == MANUFACTURE_MODE_INVALID) {
                MmiLog.error(TAG, "getManufactureMode, MANUFACTURE_MODE_INVALID!");
                sManufactureMode = defaultModel;
            }
        }

        MmiLog.debug(TAG, "getManufactureMode, mode: ", sManufactureMode);
        return sManufactureMode;
    }

    /**
     * get mmi device features check result
     *
     * @param deviceId int
     * @return int
     */
    public static int getMmiDeviceFeaturesCheckResult(int deviceId) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getMmiDeviceFeaturesCheckResult fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        return getMmiDeviceFeaturesCheckResultNative(deviceId);
    }

    /**
     * register Sensor Listen, sensor data callback
     *
     * @param sensorId       sensorId
     * @param isEnable       isEnable
     * @param samplingPeriod samplingPeriod
     * @return boolean Sensor native call result
     */
    public static boolean sensorActivate(int sensorId, boolean isEnable, int samplingPeriod) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "sensorActivate fail, invalid call");
            return false;
        }

        // Turns the sensor's data stream on or off at the given sampling period and returns the
        // native success flag, or false when refused.
        return sensorActivateNative(sensorId, isEnable, samplingPeriod);
    }

    /**
     * get flicker frequency
     *
     * @param sensorId int
     * @return int
     */
    public static int getFlickerFrequency(int sensorId) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getFlickerFrequency fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        // Returns the native flicker frequency for the sensor id, or -999 when refused.
        return getFlickerFrequencyNative(sensorId);
    }

    /**
     * handle ambient Light Sensor Parameter
     *
     * @param sensorId int
     * @param cmd      int
     * @param subcmd   int
     * @param length   int
     * @return int[]
     */
    public static int[] handleAmbientLightPara(int sensorId, int cmd, int subcmd, int length) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "handleAmbientLightPara fail, invalid call");
            // Returns an empty array, not null, when refused, so callers can read its length
            // without a null check.
            return new int[0];
        }

        return handleAmbientLightParameterNative(sensorId, cmd, subcmd, length);
    }

    /**
     * get Thermometer calibrate config
     *
     * @param sensorId int
     * @return calibrate config
     */
    public static String getThermometerCalibrateConfig(int sensorId) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getThermometerCalibrateConfig fail, invalid call");
            return "";
        }

        // Uses main command 1 with the get-config sub command 7 and result length 63; the other
        // sensor parameter queries use main command 0xFFFF.
        return handleSensorParameterNative(sensorId,
            SENSOR_TEST_DEFAULT_CMD, SENSOR_SUB_CMD_GET_CONFIG, RESULT_LENGTH_DEFAULT);
    }

    /**
     * get sensor checking threshold config
     *
     * @param sensorId int
     * @return threshold config
     */
    public static String getSensorCheckingThresholdConfig(int sensorId) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getSensorTestThresholdConfig fail, invalid call");
            return "";
        }

        // Main command 0xFFFF with sub command 8 reads the checking threshold config as a string.
        return handleSensorParameterNative(sensorId,
            SENSOR_MAIN_CMD_SET_PARA, SENSOR_SUB_CMD_GET_TEST_THRESHOLD_CONFIG, RESULT_LENGTH_DEFAULT);
    }

    /**
     * get manufacture sensor id list
     *
     * @param parentSensorId int
     * @return manufacture sensor id list
     */
    protected static String getManufactureSensorIds(int parentSensorId) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getManufactureSensorIds fail, invalid call");
            return "";
        }

        // Main command 0xFFFF with sub command 1 reads the manufacture sensor ids under the parent
        // sensor id as one string.
        return handleSensorParameterNative(parentSensorId,
            SENSOR_MAIN_CMD_SET_PARA, SENSOR_SUB_CMD_GET_ID_LIST, RESULT_LENGTH_DEFAULT);
    }

    /**
     * set touch screen feature config
     *
     * @param feature int
     * @param config  String
     * @return int
     */
    public static int setTouchScreenFeatureConfig(int feature, String config) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "setTouchScreenFeatureConfig fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        // Feature id and config string pass to native unchanged; the result is logged and
        // returned.
        int ret = setTouchScreenFeatureConfigNative(feature, config);
        MmiLog.debug(TAG, "setTouchscreenFeatureConfig, feature: ", feature, ", config: ", config, ", ret: ", ret);
        return ret;
    }

    /**
     * get screen fresh rate supported config
     *
     * @return fresh rate supported config
     */
    public static String getScreenFpsConfig() {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getScreenFpsConfig fail, invalid call");
            return "";
        }

        // INVALID fresh rate config
        String freshRateConfig = "INVALID";
        // A refused call returns an empty string, while a missing service or a RemoteException
        // returns "INVALID", so callers can see two different failure strings.
        IBinder agpService = ServiceManager.getService(AGP_SERVICE);
        if (agpService == null) {
            MmiLog.error(TAG, "getScreenFpsConfig, AGPService is null");
            return freshRateConfig;
        }

        // Both Parcels come from the pool and are recycled in the finally block whether or not
        // transact throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The interface token is the only thing written for this code, and the first string in
            // the reply is taken as the config.
            data.writeInterfaceToken(AGP_SERVICE);
            agpService.transact(TRANSACTION_FPS_CONFIG, data, reply, 0);
            freshRateConfig = reply.readString();
            MmiLog.debug(TAG, "getScreenFpsConfig, refresh rate config: ", freshRateConfig);
        } catch (RemoteException e) {
            MmiLog.error(TAG, "getScreenFpsConfig: Exception Error");
        } finally {
            reply.recycle();
            data.recycle();
        }
        return freshRateConfig;
    }

    /**
     * get screen fresh rate supported config for scene
     *
     * @param sence scene index
     * @return String
     */
    public static String getScreenFpsConfig(int sence) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getScreenFpsConfig fail, invalid call");
            return "";
        }

        // INVALID fresh rate config
        String freshRateConfig = "INVALID";
        IBinder agpService = ServiceManager.getService(AGP_SERVICE);
        if (agpService == null) {
            MmiLog.error(TAG, "getScreenFpsConfig, AGPService is null");
            return freshRateConfig;
        }

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(AGP_SERVICE);
            // The request carries the token and then the offset scene index; the reply's first
            // string is the config for that scene.
            data.writeInt(LCD_TEST_SCENE_BASE_INDEX + sence);
            agpService.transact(LCD_TEST_GET_FPS_SEQ_CODE, data, reply, 0);
            freshRateConfig = reply.readString();
            MmiLog.debug(TAG, "getScreenFpsConfig, refresh rate config: ", freshRateConfig);
        } catch (RemoteException e) {
            MmiLog.error(TAG, "getScreenFpsConfig: Exception Error");
        } finally {
            reply.recycle();
            data.recycle();
        }
        return freshRateConfig;
    }

    /**
     * set screen fps and its state through the AGPService
     *
     * @hide
     */
    public static boolean setScreenFps(int freshRate, int freshRateMode) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "setScreenFps fail, invalid call");
            return false;
        }

        // Returns true once transact returns without throwing RemoteException; the reply parcel is
        // not read.
        boolean ret = false;
        IBinder agpService = ServiceManager.getService(AGP_SERVICE);
        if (agpService == null) {
            MmiLog.error(TAG, "setScreenFps, AGPService is null");
            return ret;
        }

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(AGP_SERVICE);
            // The rate is written before the mode, and the receiving side reads the two ints in
            // that order.
            data.writeInt(freshRate);
            data.writeInt(freshRateMode);
            agpService.transact(REFRESH_FPS_RATE, data, reply, 0);
            MmiLog.debug(TAG, "setScreenFps, refresh rate: ", freshRate, ", refresh rate state: ", freshRateMode);
            ret = true;
        } catch (RemoteException e) {
            MmiLog.error(TAG, "setScreenFps: Exception Error");
        } finally {
            reply.recycle();
            data.recycle();
        }

        return ret;
    }

    /**
     * set screen fps
     *
     * @hide
     */
    public static boolean setScreenFps(int freshRate) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "setScreenFps fail, invalid call");
            return false;
        }

        boolean ret = false;
        IBinder agpService = ServiceManager.getService(AGP_SERVICE);
        if (agpService == null) {
            MmiLog.error(TAG, "setScreenFps, AGPService is null");
            return ret;
        }

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(AGP_SERVICE);
            data.writeInt(freshRate);
            // This variant sends only the rate, under its own transaction code, and reports
            // success the same way as the two-argument version.
            agpService.transact(LCD_TEST_SET_FPS_CODE, data, reply, 0);
            MmiLog.debug(TAG, "setScreenFps, refresh rate: ", freshRate);
            ret = true;
        } catch (RemoteException e) {
            MmiLog.error(TAG, "setScreenFps: Exception Error");
        } finally {
            reply.recycle();
            data.recycle();
        }

        return ret;
    }

    /**
     * get verify signature result
     *
     * @param verifySignatureData byte[]
     * @return int
     */
    public static int getVerifySignatureResult(byte[] verifySignatureData) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getVerifySignatureResult fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        MmiLog.debug(TAG, "getVerifySignatureResult");
        // The signature data array goes to native unchanged; the result is returned, or -999 when
        // refused.
        return getVerifySignatureResultNative(verifySignatureData);
    }

    /**
     * send fingerprint cmd
     *
     * @param cmd  int
     * @param para byte[]
     * @return int
     */
    public static int sendCmdToFingerprintHal(int cmd, byte[] para) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "sendCmdToFingerprintHal fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        MmiLog.debug(TAG, "sendCmdToFingerprintHal cmd = ", cmd);
        // The command and parameter bytes go to the fingerprint HAL through native unchanged; only
        // the command is logged.
        return sendCmdToFingerprintHalNative(cmd, para);
    }

    /**
     * set lights effect
     *
     * @param feature effect feature
     * @param mode effect mode
     * @param data effect data
     * @return the setting lights result
     */
    public static int setHardwareEffect(int feature, int mode, int data) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "setHardwareEffectNative fail, invalid call");
            return INVALID_CALL_RESULT;
        }

        MmiLog.debug(TAG, "setHardwareEffectNative feature = ", feature, ", mode = ", mode, ", data = ", data);
        // Feature, mode and data are logged and passed to native in that order.
        return setHardwareEffectNative(feature, mode, data);
    }

    /**
     * set mock card mode
     *
     * @param mode the mode of mock card
     * @return boolean
     */
    public static boolean setMockCardTestMode(String mode) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "setMockCardTestMode fail, invalid call");
            return false;
        }

        // The native return is only logged; the method returns true whenever the guard passes.
        int ret = setMockCardTestModeNative(mode);
        MmiLog.debug(TAG, "setMockCardTestMode, ret: ", ret);
        return true;
    }

    /**
     * get mock card test result
     *
     * @return String
     */
    public static String getMockCardTestResult() {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getMockCardTestResult fail, invalid call");
            return "";
        }

        MmiLog.debug(TAG, "getMockCardTestResult");
        // Returns the native mock card result string, or an empty string when refused.
        return getMockCardTestResultNative();
    }

    /**
     * Get RotateCrown Self Info
     *
     * @return String
     */
    public static String getRotateCrownSelfInfo() {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getRotateCrownSelfInfo fail, invalid call");
            return "";
        }

        // Returns the native crown self test string, which is also logged.
        String result = getRotaryCrownSelfTestNative();
        MmiLog.debug(TAG, "getRotateCrownSelfInfo, rotate the crown self test results: ", result);
        return result;
    }

    /**
     * get Hinge Angles Info
     *
     * @return Hinge Angles Info
     */
    public static String getHingeAnglesInfo() {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getHingeAngleList fail, invalid call");
            return "";
        }
        // parent sensor id of the hinge
        int parentSensorId = 0x24;
        // Hinge angles are read like the other sensor parameters: main command 0xFFFF with sub
        // command 2 and result length 63.
        String result = handleSensorParameterNative(parentSensorId,
            SENSOR_MAIN_CMD_SET_PARA, SENSOR_SUB_CMD_GET_HINGE_TEST_ANGLES, RESULT_LENGTH_DEFAULT);
        MmiLog.debug(TAG, "getHingeAngleList, hinge angle has results: ", result);
        return result;
    }

    /**
     * get video interpolation default model
     *
     * @return int
     */
    public static int getVideoInterpolationDefaultModel() {
        // The video interpolation wrappers below, like the control flag methods and
        // getTestApkPackageName, call native without the isCallGuaranteed check.
        return getVideoInterpolationDefaultModelNative();
    }

    /**
     * get video interpolation  model
     *
     * @return String
     */
    public static String getVideoInterpolationModel() {
        return getVideoInterpolationModelNative();
    }

    /**
     * set Video Interpolation Model
     *
     * @param enable int
     * @param freshRate int
     * @return int
     */
    public static int setVideoInterpolationModel(int enable, int freshRate) {
        // The enable flag and refresh rate pass to native unchanged; recoverInperpolateFreshRate
        // is a separate native call.
        return setVideoInterpolationModelNative(enable, freshRate);
    }

    /**
     * recover Inperpolate Fresh Rate
     *
     * @return int
     */
    public static int recoverInperpolateFreshRate() {
        return recoverInperpolateFreshRateNative();
    }

    /**
     * get validity flag
     *
     * @param  flagId int
     * @return String
     */
    public static String getControlFlag(int flagId) { return nativeGetControlFlag(flagId); }

    /**
     * set validity flag
     *
     * @param  flagId int
     * @param  flag  String
     * @return int
     */
    public static int setControlFlag(int flagId, String flag) {
        return nativeSetControlFlag(flagId, flag);
    }

    /**
     * get test apk packageName
     *
     * @return String
     */
    public static String getTestApkPackageName() {
        return getTestApkPackageNameNative();
    }

    /**
     * release hidl resource
     *
     * @return int
     */
    private static native int releaseFactoryHidlResourceNative();

    /**
     * Native call, Let C++ tell TP to enter or exit calibration mode
     *
     * @param operation int
     * @return boolean
     */
    private static native boolean controlTpPressureCalibModeNative(int operation);

    /**
     * Native call, Perform TP pressure calibration operations
     *
     * @param operation int
     * @param pointIndex int
     * @return boolean
     */
    private static native boolean setTpPressureCalibrationNative(int operation, int pointIndex);

    /**
     * Native call, Check whether the TP pressure calibration position is appropriate
     *
     * @param index      int
     * @param positionX  int
     * @param positionY  int
     * @return Integer
     */
    private static native int checkTpPressureCalibPositionNative(int index, int positionX, int positionY);

    /**
     * Native call, Set TP pressure calibration verification
     *
     * @param operation int
     * @param index int
     * @return operation result
     */
    private static native boolean setTpPressureVerificationNative(int operation, int index);

    /**
     * Native call, Get TP pressure verification result
     *
     * @param index int
     * @return verifyResult
     */
    private static native int getTpPressureVerifyResultNative(int index);

    /**
     * Native call, Query the current status
     *
     * @return TP current status
     */
    private static native int getTpPressureStatusNative();

    /**
     * Native call, get the waiting time
     *
     * @return waiting time
     */
    private static native long getTpPressureWaitingTimeNative();

    /**
     * Native call, convert by mmitest type.
     *
     * @param typeFlag int
     * @param value    int
     * @return int
     */
    private static native int setMmiResultNative(int typeFlag, int value);

    private static native boolean isFactoryVersionNative();

    private static native boolean isTpPressureSupportNative();

    private static native String getManufactureFileNameNative();

    private static native String getRotaryCrownSelfTestNative();

    private static native int getSensorCalibrateDelayTimeNative(int sensorId);

    private static native int getSensorSelfTestDelayTimeNative(int sensorId);

    private static native int startSensorCalibrateNative(int sensorId, int cmd);

    private static native int startSensorSelfTestNative(int sensorId, int cmd);

    private static native int getSensorCalibrateResultNative(int sensorId);

    private static native int getSensorSelfTestResultNative(int sensorId);

    private static native String getSensorCalibrateTypeNative(int sensorId);

    private static native int setLightBrightnessNative(int id, int brightness);

    private static native int getCapacitanceTestResultNative();

    private static native int getTouchKeySupportFlagNative();

    private static native int getTouchKeyCapacitanceTestResultNative();

    /**
     * getCapacitanceCalibrateResult, its only caller in this class, always passes 0 here.
     */
    private static native String getCapacitanceCalibrateResultNative(int touchKeySupportFlag);

    private static native void setVibratorParameterNative(String cmd);

    private static native String getVibratorCalibrateResultNative(String cmd);

    private static native int sendBigDataOperationNative(BigDataOperation bigDataOperation);

    private static native int sendBigDataValueNative(BigDataValue bigDataValue);

    private static native int setPowerStateNative(String testScene, String parameter);

    private static native String getPowerStateNative(String testScene);

    private static native int checkUsbSpeedNative(String testScene);

    private static native String getBsnNative();

    private static native int getCompassRawValueLimitNative();

    private static native int executeHighTemperInterceptCmdNative(String testScene, String parameters);

    private static native String getMmiAutoStartFlagNative();

    private static native int disableMmiAutoStartNative(String flag);

    private static native String getManufactureStationFlagNative(int id);

    /**
     * Receives the QR index already parsed from its string form by setTestCycle.
     */
    private static native int setTestCycleNative(int qrIndex, int cycle);

    private static native int getManufactureModeNative();

    private static native int getMmiDeviceFeaturesCheckResultNative(int deviceId);

    private static native boolean sensorActivateNative(int sensorId, boolean isEnable, int samplingPeriod);

    private static native int getFlickerFrequencyNative(int sensorId);

    private static native int[] handleAmbientLightParameterNative(int sensorId, int cmd, int subcmd, int length);

    /**
     * Shared by four wrappers that differ only in sensor id, main command and sub command, all
     * with result length 63.
     */
    private static native String handleSensorParameterNative(int sensorId, int cmd, int subcmd, int length);

    private static native int setTouchScreenFeatureConfigNative(int feature, String config);

    private static native String getScreenFpsConfigNative();

    private static native boolean setScreenFpsNative(int freshRate);

    private static native int getVerifySignatureResultNative(byte[] verifySignatureData);

    private static native int setProximitySensorExternalIrModeNative(int mode);

    private static native String getOeminfoNative(int type, int subType, int size);

    /**
     * Receives type 6, the action as operator, and the three-element index and point array built
     * by setExternApPressureCalibration.
     */
    private static native int setApPressureCalibExternNative(int type, int operator, int[] data);

    private static native String getVideoInterpolationModelNative();

    private static native int getVideoInterpolationDefaultModelNative();

    private static native int setVideoInterpolationModelNative(int enable, int freshRate);

    private static native int recoverInperpolateFreshRateNative();

    private static native String nativeGetControlFlag(int flagId);

    private static native int nativeSetControlFlag(int flagId, String flag);

    private static native String getTestApkPackageNameNative();

    public static native int setHardwareEffectNative(int feature, int mode, int data);

    public static native int sendCmdToFingerprintHalNative(int cmd, byte[] para);

    private static native int setMockCardTestModeNative(String mode);

    private static native String getMockCardTestResultNative();

}
