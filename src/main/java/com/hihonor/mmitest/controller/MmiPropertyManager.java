/*
 * Reads MMI test settings, mostly from the property map that MmiXmlParser builds once at class
 * load, and turns them into typed values. Most getters go through getStringResult and fall back to
 * a default or to a system property when a key is missing or empty. Fling thresholds are loaded
 * once into the mutable FlingActionThreshold constants the first time getFlingActionThreshold
 * runs. The gravity, gyroscope and light threshold getters share two parsers: a per-sensor
 * "id:values;id:values" parser and a comma- or space-separated double parser that falls back to
 * the defaults on a bad count.
 */
package com.hihonor.mmitest.controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.SparseArray;

import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.android.telephony.MSimTelephonyManager;
import com.hihonor.mmitest.items.fingerprint.FingerprintMmi;
import com.hihonor.mmitest.model.ManufactureSensor;
import com.hihonor.mmitest.model.MmiXmlParser;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiFileUtil;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

/**
 * The mmi property manager, which is used to get the properties of MMI
 *
 */
public class MmiPropertyManager {
    /**
     * Looked up in the XML property map first; the system property of the same name is read only
     * when the map lacks the key.
     */
    private static final String CONFIG_APPROACH_THRESHOLD = "ro.mmi.approach_threshold";

    private static final String CONFIG_FINGERPRINT_TEST_TYPE = "ro.mmi.fingerprint_test_type";

    // fingerprint test types
    private static final String FINGERPRINT_TEST_TYPE_COATING = "coating";

    private static final String FINGERPRINT_TEST_TYPE_BUBBLE = "bubble";

    private static final String FINGERPRINT_TEST_TYPE_CALIBRATE = "calibrate";

    private static final String FINGERPRINT_TEST_TYPE_SNR = "snr";

    private static final String FINGERPRINT_TEST_TYPE_AUTOTEST = "autotest";

    private static final String FINGERPRINT_TEST_TYPE_INTERRUPT = "interrupt";

    /**
     * Passed as the parse fallback for the approach value from either source.
     */
    private static final float APPROACH_SENSOR_THRESHOLD_DEFAULT = 3.0f;

    /**
     * Expected as four comma-separated integers in the order left, top, right, bottom; anything
     * else makes getTpPressureSensorArea ask the in-screen fingerprint hardware instead.
     */
    private static final String CONFIG_TP_PRESSURE_AREA = "ro.config.inner_screen_fingerprint_rect";

    private static final int TP_PRESSURE_SENSOR_AREA_LENGTH = 4;

    /**
     * Positions inside the parsed area array, matching the argument order of the Rect constructor.
     */
    private static final int RECT_LEFT_INDEX = 0;

    private static final int RECT_TOP_INDEX = 1;

    private static final int RECT_RIGHT_INDEX = 2;

    private static final int RECT_BOTTOM_INDEX = 3;
    private static final String CONFIG_GRAVITY_THRESHOLD_WITH_CALIB =
            "ro.mmi.gravity_threshold_after_calibration";

    private static final String CONFIG_GRAVITY_THRESHOLD_NO_CALIB = "ro.mmi.gravity_threshold_no_calibration";

    private static final String TAG = "MmiPropertyManager";

    private static final String CONFIG_MULTI_GRAVITY_THRESHOLD_WITH_CALIB =
            "ro.mmi.multi_gravity_threshold_after_calibration";

    private static final String CONFIG_MULTI_GRAVITY_THRESHOLD_NO_CALIB =
            "ro.mmi.multi_gravity_threshold_no_calibration";

    private static final String CONFIG_MULTI_GYROSCOPE_THRESHOLD = "ro.mmi.multi_gyroscope_threshold";

    /**
     * A multi-sensor entry has the form id:values, so splitting it on ':' must give exactly two
     * parts, with the id first.
     */
    private static final int MULTI_SENSOR_ID_INDEX = 0;

    private static final int MULTI_SENSOR_THRESHOLD_INDEX = 1;

    private static final int MULTI_SENSOR_THRESHOLD_LENGTH = 2;

    /**
     * Keys for the four comma-separated values of PROP_NOTCH_SIZE, in this order.
     */
    private static final String NOTCH_WIDTH = "notch_width";

    private static final String NOTCH_HEIGHT = "notch_height";

    private static final String NOTCH_LEFT = "notch_left";

    private static final String NOTCH_ROUNDED = "notch_rounded";

    private static final String PROP_NOTCH_SIZE = "msc.config.notch_size";

    private static final String LCD_TYPE_NODE = "/sys/class/graphics/fb0/panel_info";

    // fling action thresholds
    private static final int FLING_ACTION_DEFAULT_THRESHOLD = -1;

    /**
     * Initial values of the enum constants; initFlingActionThreshold lists them in the same order,
     * but only for its log messages.
     */
    private static final int FLING_MIN_DISTANCE_FORWARD_DEFAULT = 200;

    private static final int FLING_MIN_DISTANCE_BACKWARD_DEFAULT = 400;

    private static final int FLING_MIN_VELOCITY_DEFAULT = 40;

    private static final int FLING_MAX_VELOCITY_DEFAULT = 6000;

    private static final int FLING_MIN_DELAY_TIME_DEFAULT = 300;

    private static final String CONFIG_FINGERPRINT_START_TYPE = "ro.mmi.fingerprint_start_type";

    private static final String CONFIG_HALL_SENSOR_POLES = "ro.mmi.hall_sensor_poles";

    private static final String CONFIG_LOG_PATH = "ro.mmi.log_path";

    private static final String CONFIG_FLING_ACTION_THRESHOLD = "ro.mmi.fling_action_threshold";

    private static final String CONFIG_HEADSET_VOLUME = "ro.mmi.headset_music_volume";

    private static final String CONFIG_SIDE_REGION = "msc.config.curved_side_disp";

    private static final String CONFIG_IRDA_LEARNING_SUPPORT = "msc.irda_learning_support";

    private static final String CONFIG_SLAVE_FINGERPRINT_TEST_TYPE =
            "ro.mmi.slave_fingerprint_test_type";

    /**
     * The configured SIM count that, together with multi-SIM being enabled, makes isPcbInOne true.
     */
    private static final int DUAL_SIM_CARD = 2;

    private static final String CONFIG_TEST_SIM_NUMBER = "ro.mmi.test_sim_number";

    /**
     * MMI's own folding codes as written in ro.mmi.screen_folding_state; convertScreenFoldingState
     * translates them into the values that callers receive.
     */
    private static final int MMI_DEFINE_SCREEN_FOLDING_STATE_FOLDED = 0;

    private static final int MMI_DEFINE_SCREEN_FOLDING_STATE_EXPAND = 1;

    private static final String CONFIG_SCREEN_FOLDING_STATE = "ro.mmi.screen_folding_state";

    private static final int DEFAULT_HEADSET_VOLUME = 10;

    /**
     * Filled once when the class initializes. Every getter that reads the XML config looks its key
     * up here, and any later change to the map is seen by all of them.
     */
    private static final HashMap<String, String> ITEM_PROPERTIES =
            MmiXmlParser.getPropertyMap();

    private MmiPropertyManager() {
    }

    /**
     * is support check pogopin port
     *
     * @return true if it is supported, otherwise false
     */
    public static boolean isCheckPogopinPort() {
        // The feature is on only if the configured value is the string true, in any letter case;
        // an absent key means off.
        return isFeatureSupported("ro.mmi.support_check_pogopin_port", false);
    }

    /**
     * Get hall sensor poles
     *
     * @return String, the hall sensor pole
     */
    public static String getHallSensorPoles() {
        return getStringResult(CONFIG_HALL_SENSOR_POLES, "1");
    }

    /**
     * Get mmi log path
     *
     * @return String, the mmi log path
     */
    public static String getLogPath() {
        return getStringResult(CONFIG_LOG_PATH, "/data/log/mmi");
    }

    /**
     * Get lcd type
     * @return lcd type
     */
    public static String getLcdType() {
        // The file contents are uppercased in the English locale before the check, so "amoled" and
        // "AMOLED" in the panel info both give amoled; any other contents report lcd.
        String result = MmiFileUtil.readFile(LCD_TYPE_NODE);
        if (result.toUpperCase(Locale.ENGLISH).contains("AMOLED")) {
            return "amoled";
        }
        return "lcd";
    }

    /**
     * Get fling action threshold
     *
     * @param flingActionThreshold the fling action threshold type
     * @return int, the current fling action threshold
     */
    public static int getFlingActionThreshold(FlingActionThreshold flingActionThreshold) {
        // A null type returns -1, which is not any constant's value.
        if (flingActionThreshold == null) {
            MmiLog.error(TAG, "getFlingActionThreshold, flingActionThreshold is null");
            return FLING_ACTION_DEFAULT_THRESHOLD;
        }
        // Loads the configured values into the enum constants on the first call only; later calls
        // just read the stored values.
        initFlingActionThreshold();
        return flingActionThreshold.getThresholdValue();
    }

    /**
     * Fling action threshold
     */
    public enum FlingActionThreshold {
        /**
         * fling min distance forward
         */
        FLING_MIN_DISTANCE_FORWARD(FLING_MIN_DISTANCE_FORWARD_DEFAULT),

        /**
         * fling min distance backward
         */
        FLING_MIN_DISTANCE_BACKWARD(FLING_MIN_DISTANCE_BACKWARD_DEFAULT),

        /**
         * fling min velocity
         */
        FLING_MIN_VELOCITY(FLING_MIN_VELOCITY_DEFAULT),

        /**
         * fling max velocity
         */
        FLING_MAX_VELOCITY(FLING_MAX_VELOCITY_DEFAULT),

        /**
         * fling min delay time
         */
        FLING_MIN_DELAY_TIME(FLING_MIN_DELAY_TIME_DEFAULT);

        /**
         * Set before the config is parsed, so a missing or invalid config is not read again and
         * the defaults stay in effect for the rest of the process.
         */
        private static boolean sIsFlingActionThresholdsInit = false;

        /**
         * Entry i here receives the i-th comma-separated value of ro.mmi.fling_action_threshold.
         */
        private static final FlingActionThreshold[] FLING_ACTION_THRESHOLDS = {
                FLING_MIN_DISTANCE_FORWARD, FLING_MIN_DISTANCE_BACKWARD, FLING_MIN_VELOCITY,
                FLING_MAX_VELOCITY, FLING_MIN_DELAY_TIME
        };

        /**
         * Starts at the constant's default and may be overwritten by initFlingActionThreshold;
         * enum constants are singletons, so every caller sees the same value.
         */
        private int mThresholdValue;

        FlingActionThreshold(int thresholdValue) {
            mThresholdValue = thresholdValue;
        }

        /**
         * Get threshold value
         *
         * @return int, current threshold value
         */
        public int getThresholdValue() {
            return mThresholdValue;
        }

        /**
         * Set threshold value
         *
         * @param thresholdValue current threshold value
         */
        public void setThresholdValue(int thresholdValue) {
            // Changing this affects every later reader of this constant.
            mThresholdValue = thresholdValue;
        }
    }

    /**
     * Get headset music volume
     *
     * @return headset music volume
     */
    public static int getMmiHeadsetVolume() {
        // A missing or empty config gives 10 through getIntResult's fallback.
        int volume = getIntResult(CONFIG_HEADSET_VOLUME, DEFAULT_HEADSET_VOLUME);
        MmiLog.debug(TAG, "getMmiHeadsetVolume, volume: ", volume);
        return volume;
    }

    /**
     * Get approach threshold
     *
     * @return approach threshold
     */
    public static float getApproachThreshold() {
        float result;
        // The XML map wins when it has the key. Otherwise the system property is read, with the
        // string "1.0f" when it is unset. In both branches 3.0 is passed as parseFloat's fallback.
        if (ITEM_PROPERTIES.containsKey(CONFIG_APPROACH_THRESHOLD)) {
            result = MmiCommonUtil.parseFloat(ITEM_PROPERTIES.get(CONFIG_APPROACH_THRESHOLD),
                    APPROACH_SENSOR_THRESHOLD_DEFAULT);
        } else {
            result = MmiCommonUtil.parseFloat(
                    SystemProperties.get(CONFIG_APPROACH_THRESHOLD, "1.0f"),
                    APPROACH_SENSOR_THRESHOLD_DEFAULT);
        }
        MmiLog.debug(TAG, "getApproachThreshold, result: ", result);
        return result;
    }

    /**
     * Get the slave fingerprint test types
     *
     * @return the slave fingerprint test type codes, separated by ","
     */
    public static String getSlaveFingerprintTestType() {
        // When nothing is configured the name is "interrupt", which hits the default branch below
        // and yields "18,19".
        String testTypeName = getStringResult(CONFIG_SLAVE_FINGERPRINT_TEST_TYPE, FINGERPRINT_TEST_TYPE_INTERRUPT);
        StringBuilder testTypeBuffer = new StringBuilder();
        // Each name appends its codes, each followed by a comma. For example, "coating,bubble"
        // builds "18,20,23," and the final comma is cut below, giving "18,20,23".
        String[] testTypes = testTypeName.split(",");
        for (String testType : testTypes) {
            setSlaveFingerprintFeatureType(testTypeBuffer, testType);
        }
        String testTypeResult = testTypeBuffer.toString();
        // The buffer can also be empty, for example with config "," which splits into no entries,
        // so this check guards the trim.
        if (testTypeResult.endsWith(",")) {
            testTypeResult = testTypeResult.substring(0, testTypeResult.length() - 1);
        }
        MmiLog.debug(TAG, "getSlaveFingerprintTestType testTypeName: ",
                testTypeName, ", testTypeResult: ", testTypeResult);
        return testTypeResult;
    }

    /**
     * Get fingerprint test type list
     *
     * @param featureKey, the specified key
     * @return the test type list
     */
    public static ArrayList<Integer> getFingerprintTestTypeList(String featureKey) {
        // An empty key returns a new empty list without reading any config.
        if (TextUtils.isEmpty(featureKey)) {
            MmiLog.error(TAG, "getFingerprintTestTypeList fail, feature key is empty");
            return new ArrayList<>();
        }
        ArrayList<Integer> testTypeList = new ArrayList<>();
        // A missing key defaults to "interrupt", which gives [12].
        String testTypeName = getStringResult(featureKey, FINGERPRINT_TEST_TYPE_INTERRUPT);
        MmiLog.debug(TAG, "getFingerprintTestTypeList, featureKey: ", featureKey,
                ", testTypeName: ", testTypeName);
        // Entries are matched exactly and are not trimmed, so " bubble" with a leading space falls
        // to the default branch. Codes build up in entry order with no de-duplication:
        // "snr,bubble" gives [14, 15, 16] and "foo" gives [11, 12].
        String[] types = testTypeName.split(",");
        for (String type : types) {
            switch (type) {
                case FINGERPRINT_TEST_TYPE_COATING:
                    testTypeList.add(13);
                    break;
                case FINGERPRINT_TEST_TYPE_SNR:
                    testTypeList.add(14);
                    testTypeList.add(15);
                    break;
                case FINGERPRINT_TEST_TYPE_BUBBLE:
                    testTypeList.add(16);
                    break;
                case FINGERPRINT_TEST_TYPE_CALIBRATE:
                    testTypeList.add(17);
                    break;
                case FINGERPRINT_TEST_TYPE_INTERRUPT:
                    testTypeList.add(12);
                    break;
                case FINGERPRINT_TEST_TYPE_AUTOTEST:
                    testTypeList.add(11);
                    break;
                default:
                    testTypeList.add(11);
                    testTypeList.add(12);
                    break;
            }
        }
        MmiLog.debug(TAG, "getFingerprintTestTypeList, testTypeList: ",
                Arrays.toString(testTypeList.toArray(new Integer[0])));
        return testTypeList;
    }

    /**
     * 无特定测试项指纹的configitem，直接配置指纹测试项目
     * 此时MMI的指纹模块config项名称使用ro.mmi.fingerprint_test_type中写入的测试类型
     *
     * @return the test type list
     */
    public static ArrayList<Integer> getFingerprintTestTypeList() {
        ArrayList<Integer> testTypeList = new ArrayList<>();
        String configType = getStringResult(CONFIG_FINGERPRINT_TEST_TYPE, FINGERPRINT_TEST_TYPE_INTERRUPT);
        MmiLog.debug(TAG, "getFingerprintTestTypeList, configType: ", configType);
        // This mapping differs from the keyed overload. Coating and snr also add 11, and interrupt
        // and autotest have no case here, so they fall to the default [11, 12]. For example,
        // "coating,snr" gives [11, 13, 11, 14, 15], with 11 repeated.
        String[] types = configType.split(",");
        for (String type : types) {
            switch (type) {
                case FINGERPRINT_TEST_TYPE_COATING:
                    testTypeList.add(11);
                    testTypeList.add(13);
                    break;
                case FINGERPRINT_TEST_TYPE_SNR:
                    testTypeList.add(11);
                    testTypeList.add(14);
                    testTypeList.add(15);
                    break;
                case FINGERPRINT_TEST_TYPE_BUBBLE:
                    testTypeList.add(16);
                    break;
                case FINGERPRINT_TEST_TYPE_CALIBRATE:
                    testTypeList.add(17);
                    break;
                default:
                    testTypeList.add(11);
                    testTypeList.add(12);
                    break;
            }
        }
        return testTypeList;
    }

    /**
     * Get test sim number
     *
     * @return int, The test sim number
     */
    public static int getTestSimNumber() {
        // Returns 0 when the key is not configured.
        return getIntResult(CONFIG_TEST_SIM_NUMBER, 0);
    }

    /**
     * Is pcb in one
     *
     * @return boolean, the PCB in one mode status
     */
    public static boolean isPcbInOne() {
        // True only when the configured SIM count is exactly 2 and the telephony manager reports
        // multi-SIM enabled; because of short-circuit evaluation the telephony call is skipped
        // when the count differs.
        return getTestSimNumber() == DUAL_SIM_CARD
                && MSimTelephonyManager.getDefault().isMultiSimEnabled();
    }

    /**
     * Get calibrated gravity threshold
     *
     * @return array, the gravity threshold
     */
    public static double[] getCalibratedGravityThreshold() {
        // Only the XML map is consulted, never a system property, and a configured string must
        // parse to exactly six doubles or these defaults come back.
        double[] defaultValues = {1.20, 0.80, 0.80, 1.20, 0.75, 1.25};
        if (ITEM_PROPERTIES.containsKey(CONFIG_GRAVITY_THRESHOLD_WITH_CALIB)) {
            return getDoubleArrayWithSplit(
                    ITEM_PROPERTIES.get(CONFIG_GRAVITY_THRESHOLD_WITH_CALIB), ",",
                    defaultValues);
        }
        return defaultValues;
    }

    /**
     * Get no calibrated gravity threshold
     *
     * @return the gravity threshold
     */
    public static double[] getNoCalibratedGravityThreshold() {
        // Same selection rule as getCalibratedGravityThreshold: a six-value config replaces these
        // defaults, and anything else returns them.
        double[] defaultValues = {1.54, 0.46, 0.46, 1.54, 0.60, 1.40};
        if (ITEM_PROPERTIES.containsKey(CONFIG_GRAVITY_THRESHOLD_NO_CALIB)) {
            return getDoubleArrayWithSplit(ITEM_PROPERTIES.get(CONFIG_GRAVITY_THRESHOLD_NO_CALIB),
                    ",", defaultValues);
        }
        return defaultValues;
    }

    /**
     * Get multi calibrated gravity threshold
     *
     * @param checkedSensorList, the checked sensor list
     * @return sparse array, the sensor threshold
     */
    public static SparseArray<double[]> getMultiCalibratedGravityThreshold(
            LinkedList<ManufactureSensor> checkedSensorList) {
        // When the multi config key exists, the checked sensor list is ignored and only sensors
        // named in the config get entries. Otherwise every non-null checked sensor gets these six
        // defaults.
        double[] defaultValues = {-5.88, -3.92, 3.92, 5.88, 5.1975, 8.6625};
        if (ITEM_PROPERTIES.containsKey(CONFIG_MULTI_GRAVITY_THRESHOLD_WITH_CALIB)) {
            return getMultiSensorThreshold(
                    ITEM_PROPERTIES.get(CONFIG_MULTI_GRAVITY_THRESHOLD_WITH_CALIB), ";",
                    ":", defaultValues);
        }
        return getDefaultMultiSensorThreshold(checkedSensorList, defaultValues);
    }

    /**
     * Get multi no calibrated gravity threshold
     *
     * @param checkedSensorList the checked sensor list
     * @return SparseArray the no calibrated gravity threshold
     */
    public static SparseArray<double[]> getMultiNoCalibratedGravityThreshold(
            LinkedList<ManufactureSensor> checkedSensorList) {
        // Chooses between the configured per-sensor string and the checked-sensor defaults in the
        // same way as getMultiCalibratedGravityThreshold.
        double[] defaultValues = {-7.546, -2.254, 2.254, 7.546, 4.158, 9.702};
        if (ITEM_PROPERTIES.containsKey(CONFIG_MULTI_GRAVITY_THRESHOLD_NO_CALIB)) {
            return getMultiSensorThreshold(
                    ITEM_PROPERTIES.get(CONFIG_MULTI_GRAVITY_THRESHOLD_NO_CALIB), ";",
                    ":", defaultValues);
        }
        return getDefaultMultiSensorThreshold(checkedSensorList, defaultValues);
    }

    /**
     * Get multi gyroscope threshold
     *
     * @param checkedSensorList checked sensor list
     * @return sparse array， the multi sensor gyroscope threshold
     */
    public static SparseArray<double[]> getMultiGyroscopeThreshold(LinkedList<ManufactureSensor>
            checkedSensorList) {
        // [-PI/36, PI/36]: [-5, 5]
        double[] defaultValues =
                {-Math.PI / 36, Math.PI / 36, -Math.PI / 36, Math.PI / 36, -Math.PI / 36,
                        Math.PI / 36};
        // Each configured per-sensor list must hold six comma-separated values to replace these
        // defaults for that sensor.
        if (ITEM_PROPERTIES.containsKey(CONFIG_MULTI_GYROSCOPE_THRESHOLD)) {
            return getMultiSensorThreshold(ITEM_PROPERTIES.get(CONFIG_MULTI_GYROSCOPE_THRESHOLD), ";", ":",
                    defaultValues);
        }
        return getDefaultMultiSensorThreshold(checkedSensorList, defaultValues);
    }

    /**
     * Get multi light checking threshold
     *
     * @param checkedSensorList sensor list
     * @param defaultValues     the default values
     * @return the multi light check threshold
     */
    public static SparseArray<double[]> getMultiLightCheckingThreshold(LinkedList<ManufactureSensor>
                                                                               checkedSensorList, double[] defaultValues) {
        SparseArray<double[]> results = new SparseArray<>();
        // A null or empty list gives an empty array, and null sensors are skipped below.
        if (MmiCommonUtil.isListEmpty(checkedSensorList)) {
            MmiLog.error(TAG, "getMultiLightCheckingThreshold failed, the sensor list is null");
            return results;
        }
        for (ManufactureSensor sensor : checkedSensorList) {
            if (sensor == null) {
                MmiLog.warn(TAG, "getMultiLightCheckingThreshold, sensor is null");
                continue;
            }
            // The per-sensor string comes from the native manager and is split on single spaces.
            // It must hold as many numbers as defaultValues, for example "a b c" when there are
            // three defaults; otherwise the defaults are stored for that sensor.
            double[] thresholds =
                    getDoubleArrayWithSplit(MmiNativeManager.getSensorCheckingThresholdConfig(
                            sensor.getId()), " ", defaultValues);
            // The array is keyed by sensor id, so a repeated id keeps the later sensor's
            // thresholds.
            results.put(sensor.getId(), thresholds);
        }
        return results;
    }

    /**
     * Get fingerprint startType
     *
     * @return int, current fingerprint startType
     */
    public static int getFingerprintStartType() {
        // Returns 0 when the key is not configured.
        return getItemStartType(CONFIG_FINGERPRINT_START_TYPE, 0);
    }

    /**
     * Get TP pressure sensor area
     *
     * @param context， the context
     * @return Rect，the TP pressure sensor area
     */
    public static Rect getTpPressureSensorArea(Context context) {
        Rect areaRect = null;
        // An unconfigured key gives "", which splits into one empty token. Parsing that token
        // throws NumberFormatException, so the empty default array comes back, and its length of 0
        // forces the hardware fallback below.
        String areaStr = getStringResult(CONFIG_TP_PRESSURE_AREA, "");
        int[] results = getIntegerArrayWithSplit(areaStr, ",", new int[]{});
        // For example, "100,200,300,400" gives Rect(100, 200, 300, 400). "1,2,3" or a non-integer
        // value leads to the fingerprint query instead, and with no in-screen fingerprint the
        // method returns null.
        if (results == null || results.length != TP_PRESSURE_SENSOR_AREA_LENGTH) {
            new FingerprintMmi();
            if (FingerprintMmi.hasFingerprintInScreen()) {
                areaRect = FingerprintMmi.getFingerprintRect();
                MmiLog.debug(TAG, "getTpPressureSensorArea,hardware position info: ", areaRect);
            } else {
                MmiLog.warn(TAG, "getTpPressureSensorArea,no hardware in screen");
            }
        } else {
            areaRect = new Rect(results[RECT_LEFT_INDEX], results[RECT_TOP_INDEX],
                    results[RECT_RIGHT_INDEX], results[RECT_BOTTOM_INDEX]);
        }
        return areaRect;
    }

    /**
     * Get item start type
     *
     * @param key          the item start key
     * @param defaultValue the item start default value
     * @return the item start type
     */
    public static int getItemStartType(String key, int defaultValue) {
        // An empty key returns the default without consulting the config.
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        return getIntResult(key, defaultValue);
    }

    /**
     * Get the int[] with split
     *
     * @param value         the original value
     * @param splitRegular  the split regular
     * @param defaultValues the default value
     * @return int[] the split int array
     */
    public static int[] getIntegerArrayWithSplit(String value, String splitRegular,
                                                 int[] defaultValues) {
        // 检查输入参数
        if (value == null || splitRegular == null) {
            MmiLog.error(TAG, "getIntegerArrayWithSplit, Original value or regular is null");
            return defaultValues;
        }
        MmiLog.debug(TAG, "getIntegerArrayWithSplit, original value: ", value, ", split regular: ",
                splitRegular, ", default value: ", Arrays.toString(defaultValues));
        int[] result = null;
        try {
            // The separator is a regular expression, and an invalid pattern returns defaultValues.
            // Each piece is trimmed, so "1, 2 ,3" parses to [1, 2, 3].
            String[] strDouble = value.split(splitRegular);
            int length = strDouble.length;
            // Unlike getDoubleArrayWithSplit, the count is not checked against defaultValues, so
            // callers must check the length themselves, as getTpPressureSensorArea does.
            result = new int[length];
            for (int i = 0; i < length; i++) {
                result[i] = Integer.parseInt(strDouble[i].trim());
            }
        } catch (PatternSyntaxException e) {
            MmiLog.error(TAG, "getIntegerArrayWithSplit, pattern syntax error");
            result = defaultValues;
        } catch (NumberFormatException e) {
            MmiLog.error(TAG, "getIntegerArrayWithSplit, number format error");
            result = defaultValues;
        }
        MmiLog.debug(TAG, "getIntegerArrayWithSplit, return value: ", Arrays.toString(result));
        return result;
    }

    /**
     * Get notch size
     *
     * @param type         notch size type
     * @param defaultValue the default value
     * @return int， the notch size
     */
    public static int getNotchSize(String type, int defaultValue) {
        int result = defaultValue;
        if (type == null) {
            MmiLog.error(TAG, "getNotchSize fail, the type is null");
            return result;
        }
        HashMap<String, String> notchSizeMap = new HashMap<>();
        String[] notchSizeTypes = {NOTCH_WIDTH, NOTCH_HEIGHT, NOTCH_LEFT, NOTCH_ROUNDED};
        // The value is read from the system property, not the XML map. For example, "100,80,0,1"
        // maps width 100, height 80, left 0 and rounded 1. A shorter list leaves the later types
        // unmapped, so they return defaultValue, and entries past the fourth are ignored.
        String sizeStr = SystemProperties.get(PROP_NOTCH_SIZE, "0,0,0,0");
        String[] notchSizes = sizeStr.trim().split(",");
        int index = 0;
        for (String string : notchSizes) {
            if (index >= notchSizeTypes.length) {
                break;
            }
            notchSizeMap.put(notchSizeTypes[index++], string);
        }
        // A type name that matches none of the four keys also returns defaultValue.
        if (notchSizeMap.containsKey(type)) {
            result = MmiCommonUtil.parseInt(notchSizeMap.get(type), result);
        }
        MmiLog.debug(TAG, "getNotchSize, type: ", type, ", original data: ", sizeStr,
                ", result: ", result);
        return result;
    }

    /**
     * Is feature supported
     *
     * @param featureKey         the feature key
     * @param isFeatureDefaultOn the value used when the feature is not configured
     * @return true if it is supported, otherwise false
     */
    public static boolean isFeatureSupported(String featureKey, boolean isFeatureDefaultOn) {
        // A present key decides on its own: Boolean.parseBoolean gives true only for "true" in any
        // letter case, so "yes" or "1" mean false even when the default is on.
        if (ITEM_PROPERTIES.containsKey(featureKey)) {
            return Boolean.parseBoolean(ITEM_PROPERTIES.get(featureKey));
        }
        return isFeatureDefaultOn;
    }

    /**
     * Get float result
     *
     * @param featureKey   the special feature key
     * @param defaultValue the default value
     * @return float， the result value
     */
    public static float getFloatResult(String featureKey, float defaultValue) {
        // Passes "" for a missing or empty key, which leaves the fallback to parseFloat's default.
        return MmiCommonUtil.parseFloat(getStringResult(featureKey, ""), defaultValue);
    }

    /**
     * Get int result
     *
     * @param featureKey   the specified key
     * @param defaultValue the default value
     * @return integer， the result value
     */
    public static int getIntResult(String featureKey, int defaultValue) {
        // Passes "" for a missing or empty key, so both the absent and the malformed case rely on
        // parseInt's defaultValue.
        return MmiCommonUtil.parseInt(getStringResult(featureKey, ""), defaultValue);
    }

    /**
     * Get String result
     *
     * @param featureKey   the key
     * @param defaultValue the default value
     * @return the result
     */
    public static String getStringResult(String featureKey, String defaultValue) {
        String result = defaultValue;
        // The map value replaces the default, but an empty value falls back again, so a key
        // configured as "" behaves like an absent one.
        if (ITEM_PROPERTIES.containsKey(featureKey)) {
            result = ITEM_PROPERTIES.get(featureKey);
        }
        if (TextUtils.isEmpty(result)) {
            result = defaultValue;
        }
        MmiLog.debug(TAG, "getStringResult, featureKey: ", featureKey,
                ", featureValue: ", result);
        return result;
    }

    /**
     * Is irda learning supported
     *
     * @return true if supported，otherwise false
     */
    public static boolean isIrdaLearningSupported() {
        // Read from the system property, not the XML map, and treated as supported when unset.
        return SystemPropertiesEx.getBoolean(CONFIG_IRDA_LEARNING_SUPPORT, true);
    }

    /**
     * Has side region in screen?
     *
     * @return true if there is valid side region，otherwise false
     */
    public static boolean hasSideRegionInScreen() {
        // Only whether the property is present matters; its content is not parsed.
        String sideRegion = SystemProperties.get(CONFIG_SIDE_REGION, "");
        boolean hasSideRegion = !TextUtils.isEmpty(sideRegion);
        MmiLog.debug(TAG, "hasSideRegionInScreen: ", hasSideRegion);
        return hasSideRegion;
    }

    /**
     * Get init screen folding state
     *
     * @param defaultValue the default init screen folding state
     * @return the init screen folding state, otherwise -1, cause unset
     */
    public static int getInitScreenFoldingState(int defaultValue) {
        int configScreenFoldingState = getIntResult(CONFIG_SCREEN_FOLDING_STATE, defaultValue);
        MmiLog.debug(TAG, "getInitScreenFoldingState, config folding state: ",
                configScreenFoldingState);
        // A result of -1, whether configured or passed in as the default, is returned unchanged as
        // "unset".
        if (configScreenFoldingState == -1) {
            return -1;
        }
        // For example, a configured 0 becomes 2 and a configured 1 stays 1; any other value
        // converts to 0 and is reported as -1.
        int realScreenFoldingState = convertScreenFoldingState(configScreenFoldingState);
        MmiLog.debug(TAG, "getInitScreenFoldingState, real folding state: ",
                realScreenFoldingState);
        // 0 means the configured state is unknown
        if (realScreenFoldingState == 0) {
            return -1;
        } else {
            return realScreenFoldingState;
        }
    }

    /**
     * Maps the MMI code for folded to 2 and for expanded to 1, and everything else to 0.
     */
    private static int convertScreenFoldingState(int initScreenFolderState) {
        int realScreenFoldingState;
        switch (initScreenFolderState) {
            case MMI_DEFINE_SCREEN_FOLDING_STATE_FOLDED:
                realScreenFoldingState = 2;
                break;
            case MMI_DEFINE_SCREEN_FOLDING_STATE_EXPAND:
                realScreenFoldingState = 1;
                break;
            default:
                realScreenFoldingState = 0;
                break;
        }
        return realScreenFoldingState;
    }

    private static String getFlingActionThresholdConfig() {
        return getStringResult(CONFIG_FLING_ACTION_THRESHOLD, "");
    }

    private static void initFlingActionThreshold() {
        if (FlingActionThreshold.sIsFlingActionThresholdsInit) {
            return;
        }
        // The flag is set before any early return, so it marks that loading was attempted, not
        // that it succeeded.
        FlingActionThreshold.sIsFlingActionThresholdsInit = true;
        String thresholdConfig = getFlingActionThresholdConfig();
        int[] defaultThresholds = new int[]{FLING_MIN_DISTANCE_FORWARD_DEFAULT,
                FLING_MIN_DISTANCE_BACKWARD_DEFAULT, FLING_MIN_VELOCITY_DEFAULT,
                FLING_MAX_VELOCITY_DEFAULT, FLING_MIN_DELAY_TIME_DEFAULT
        };
        if (TextUtils.isEmpty(thresholdConfig)) {
            MmiLog.warn(TAG, "initFlingActionThreshold, not config, use default. defaultThresholds: ",
                    Arrays.toString(defaultThresholds));
            return;
        }
        MmiLog.debug(TAG, "initFlingActionThreshold, thresholdConfig: ", thresholdConfig);
        String[] thresholds = thresholdConfig.trim().split(",");
        // With fewer than five values all the defaults are kept; values past the fifth are
        // ignored.
        if (thresholds.length < FlingActionThreshold.FLING_ACTION_THRESHOLDS.length) {
            MmiLog.warn(TAG,
                    "initFlingActionThreshold, config is invalid, use default. defaultThresholds: ",
                    Arrays.toString(defaultThresholds));
            return;
        }
        for (int i = 0; i < FlingActionThreshold.FLING_ACTION_THRESHOLDS.length; i++) {
            // Each entry is parsed with the constant's current value as its fallback. A config of
            // "250,450,50,7000,350" sets the five constants in FLING_ACTION_THRESHOLDS order.
            int threshold = MmiCommonUtil.parseInt(thresholds[i],
                    FlingActionThreshold.FLING_ACTION_THRESHOLDS[i].getThresholdValue());
            FlingActionThreshold.FLING_ACTION_THRESHOLDS[i].setThresholdValue(threshold);
        }
    }

    /**
     * Every non-null sensor maps to the same defaultValues array instance, so writing into one
     * entry changes all of them.
     */
    private static SparseArray<double[]> getDefaultMultiSensorThreshold(
            LinkedList<ManufactureSensor> checkedSensorList, double[] defaultValues) {
        SparseArray<double[]> resultArray = new SparseArray<>();
        if (MmiCommonUtil.isListEmpty(checkedSensorList)) {
            MmiLog.error(TAG, "getDefaultMultiSensorThreshold failed, the sensor list is null");
            return resultArray;
        }
        for (ManufactureSensor sensor : checkedSensorList) {
            if (sensor == null) {
                MmiLog.error(TAG, "getDefaultMultiSensorThreshold, the checked sensor is null");
                continue;
            }
            resultArray.put(sensor.getId(), defaultValues);
        }
        return resultArray;
    }

    /**
     * Parses strings such as "1:a,b,c,d,e,f;2:a,b,c,d,e,f" into a map from sensor id to a double
     * array.
     */
    private static SparseArray<double[]> getMultiSensorThreshold(String srcValue,
                                                                 String firstRegular, String secondRegular, double[] defaultValues) {
        SparseArray<double[]> resultArray = new SparseArray<>();
        if (srcValue == null || firstRegular == null || secondRegular == null) {
            MmiLog.error(TAG, "getMultiSensorThreshold fail, original value or regular is null");
            return resultArray;
        }
        String[] strThresholds = srcValue.split(firstRegular);
        for (String sensorThreshold : strThresholds) {
            String[] thresholds = sensorThreshold.split(secondRegular);
            // An entry with no ':' or with more than one is skipped, as is an empty entry between
            // ";;".
            if (thresholds.length != MULTI_SENSOR_THRESHOLD_LENGTH) {
                MmiLog.error(TAG, "getMultiSensorThreshold fail, the threshold config error, content: ",
                        Arrays.toString(thresholds));
                continue;
            }
            // An id parsed as -1 skips the entry, and sensors that are absent from the config get
            // no entry at all.
            int sensorId =
                    MmiCommonUtil.parseInt(thresholds[MULTI_SENSOR_ID_INDEX], -1);
            if (sensorId == -1) {
                MmiLog.error(TAG,
                        "getMultiSensorThreshold fail, tThe sensor id is invalid, id:, ", sensorId);
                continue;
            }
            // The value list must contain exactly defaultValues.length numbers, or this sensor
            // gets the defaults.
            double[] formatThresholds =
                    getDoubleArrayWithSplit(thresholds[MULTI_SENSOR_THRESHOLD_INDEX], ",", defaultValues);
            resultArray.put(sensorId, formatThresholds);
        }
        return resultArray;
    }

    private static double[] getDoubleArrayWithSplit(String oriValue, String splitRegular,
                                                    double[] defaultValue) {
        // 检查输入参数
        if (oriValue == null || splitRegular == null) {
            MmiLog.error(TAG, "getDoubleArrayWithSplit fail, original value or regular is null");
            return defaultValue;
        }
        MmiLog.debug(TAG, "getDoubleArrayWithSplit, original value: ", oriValue, ", split regular: ",
                splitRegular, ", default value: ", Arrays.toString(defaultValue));
        double[] result;
        try {
            // The separator is a regular expression. Pieces are trimmed before Double.parseDouble,
            // and a bad pattern or number returns the defaults.
            String[] strDouble = oriValue.split(splitRegular);
            int length = strDouble.length;
            result = new double[length];
            for (int i = 0; i < length; i++) {
                result[i] = Double.parseDouble(strDouble[i].trim());
            }
        } catch (PatternSyntaxException e) {
            MmiLog.error(TAG, "getDoubleArrayWithSplit fail, pattern syntax error");
            result = defaultValue;
        } catch (NumberFormatException e) {
            MmiLog.error(TAG, "getDoubleArrayWithSplit fail, number format error");
            result = defaultValue;
        }
        // The length must match the defaults: "1.1,0.9" against six defaults returns the defaults.
        // The defaults array is returned as is, not copied, so callers share it.
        if (result == null || result.length != defaultValue.length) {
            MmiLog.warn(TAG,
                    "getDoubleArrayWithSplit fail, the array length is not matched, use default one");
            result = defaultValue;
        }
        MmiLog.debug(TAG, "getDoubleArrayWithSplit, return value: ", Arrays.toString(result));
        return result;
    }

    /**
     * Appends the slave codes for one test name, each followed by a comma; an unknown name appends
     * 18 and 19.
     */
    private static void setSlaveFingerprintFeatureType(StringBuilder testTypeBuffer, String testType) {
        switch (testType) {
            case FINGERPRINT_TEST_TYPE_COATING:
                testTypeBuffer.append(18);
                testTypeBuffer.append(",");
                testTypeBuffer.append(20);
                testTypeBuffer.append(",");
                break;
            case FINGERPRINT_TEST_TYPE_SNR:
                testTypeBuffer.append(18);
                testTypeBuffer.append(",");
                testTypeBuffer.append(21);
                testTypeBuffer.append(",");
                testTypeBuffer.append(22);
                testTypeBuffer.append(",");
                break;
            case FINGERPRINT_TEST_TYPE_BUBBLE:
                testTypeBuffer.append(23);
                testTypeBuffer.append(",");
                break;
            case FINGERPRINT_TEST_TYPE_CALIBRATE:
                testTypeBuffer.append(24);
                testTypeBuffer.append(",");
                break;
            default:
                testTypeBuffer.append(18);
                testTypeBuffer.append(",");
                testTypeBuffer.append(19);
                testTypeBuffer.append(",");
                break;
        }
    }

    /**
     * An empty key returns the default without a lookup; otherwise defaultValue is the fallback
     * for the float parse.
     */
    public static float getAngleTolerance(String key, float defaultValue) {
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        return getFloatResult(key, defaultValue);
    }
}
