/*
 * Gathers the numeric result codes that test items report, as int constants on a class that cannot
 * be instantiated and holds no state or behavior. SUCCESS is 0. Nearly all other codes are nine
 * digits starting with 702: the next three digits are shared by constants named for the same test,
 * and the last three tell that test's failures apart, as in 702014101 and 702014102 for the
 * vibrator. A few constants are bases ending in 00 or 000, and one block holds bare three-digit
 * sub-codes instead of full codes. Nothing here validates, maps or formats a value; callers only
 * read them.
 */
package com.hihonor.mmitest.utils;

/**
 * 测试错误码
 *
 */
public class MmiErrorCode {
    /**
     * The private constructor keeps the class from being instantiated. Every member is a static
     * constant read through the class name, so an instance would give callers nothing.
     */
    private MmiErrorCode() {
    }

    /**
     * Each constant here is a compile-time constant, so Java copies its value into the class files
     * of the code that reads it. After a value changes, those callers must be recompiled or they
     * keep the old number. SUCCESS is the only zero. Apart from the bare pivotal-feature sub-codes
     * further down, it is also the only code outside the 702 range, so comparing with 0 separates
     * a pass from any failure listed here.
     */
    public static final int SUCCESS = 0;
    /**
     * The generic failures take suffixes 001 to 003 in group 702001. The memory-card codes further
     * down reuse this same group with suffixes 101 to 103, so a new generic code placed here has
     * to avoid both ranges.
     */
    public static final int FAIL_BY_SOFTWARE_ERROR = 702001001;
    public static final int BATTERY_TEMP_TOO_HIGH = 702002101;
    public static final int BATTERY_TEMP_TOO_LOW = 702002102;
    /**
     * Suffix 101 holds the power-key-pressed case in most groups, such as keypad 702003101 and LCD
     * 702004101, but not in all of them. The memory card uses 103, the SIM card and compass use
     * 201, the inner FM uses 105, the elevator motor uses 106 and the QCOM preview tests use 301.
     * A power-key case therefore cannot be recognized from the last digits alone.
     */
    public static final int KEYPAD_POWER_KEY_IS_PRESSED = 702003101;
    public static final int LCD_POWER_KEY_IS_PRESSED = 702004101;
    public static final int LCD_FREQUENCY_CONFIG_INVALID = 702004102;
    public static final int LCD_SET_FREQUENCY_FAILED = 702004103;
    public static final int LCD_LIGHT_POWER_KEY_IS_PRESSED = 702005101;
    public static final int KEYPAD_LIGHT_POWER_KEY_IS_PRESSED = 702008101;
    /**
     * Declaration order is not numeric order: keypad light 702008 comes before touch screen
     * 702006, and vibrator 702014 comes before camera 702009 and indicator 702007. Finding a free
     * number for a new code means searching the whole file, not just the neighbouring lines.
     */
    public static final int TOUCH_SCREEN_POWER_KEY_IS_PRESSED = 702006101;
    public static final int VIBRATOR_POWER_KEY_IS_PRESSED = 702014101;
    public static final int VIBRATOR_CONFIG_INVALID = 702014102;
    /**
     * The back-camera codes 702009101 to 702009105 and the front-camera codes 702010101 to
     * 702010105 follow the same order: power key, OTP check, open failure, wired-sync failure and
     * wired-sync timeout. The same suffix therefore names the same step for either camera. The
     * front-camera timeout is declared apart from the rest of its group.
     */
    public static final int CAMERA_POWER_KEY_IS_PRESSED = 702009101;
    public static final int CAMERA_OTP_CHECK_FAIL = 702009102;
    public static final int CAMERA_OPEN_FAILED = 702009103;
    public static final int BACK_CAMERA_WIRED_SYNC_CHECK_FAILED = 702009104;
    public static final int BACK_CAMERA_WIRED_SYNC_CHECK_TIMEOUT = 702009105;
    public static final int INDICATOR_POWER_KEY_IS_PRESSED = 702007101;
    public static final int INDICATOR_CHOOSE_WRONG = 702007102;
    public static final int BACKGROUND_TEST_ITEM_INIT_RESULT = 702001002;
    public static final int FAIL_BY_SELF_TEST_ERROR = 702001003;
    public static final int SPEAKER_POWER_KEY_IS_PRESSED = 702015101;
    public static final int SPEAKER_CONSISTENCY_IS_ERROR = 702015102;
    /**
     * The memory-card codes sit in group 702001 next to the generic failures instead of in a group
     * of their own. Their power-key case takes 103, after not-mounted at 101 and data mismatch at
     * 102.
     */
    public static final int MEMORY_CARD_NOT_MOUNTED = 702001101;
    public static final int MEMORY_CARD_READ_DATA_NOT_MATCH = 702001102;
    public static final int MEMORY_CARD_POWER_KEY_IS_PRESSED = 702001103;
    public static final int RECEIVER_POWER_KEY_IS_PRESSED = 702016101;
    public static final int HEADSET_POWER_KEY_IS_PRESSED = 702019101;
    public static final int WIFI_POWER_KEY_IS_PRESSED = 702026101;
    public static final int WIFI_WLAN_VERSION_CHECK_FAILED = 702026102;
    public static final int BLUETOOTH_POWER_KEY_IS_PRESSED = 702021101;
    /**
     * Two unrelated mismatch checks share group 702060, and that group has no power-key code.
     */
    public static final int ANTENNA_BOARD_MISMATCHING = 702060101;
    public static final int BATTERY_BRAND_MISMATCHING = 702060102;
    /**
     * SIM-card state failures use the 1xx range: 101 for card 1, 102 for card 2 and 103 with no
     * card number. The power-key case moves to 201, so the hundreds digit separates the two kinds
     * of failure.
     */
    public static final int SIM_CARD_1_STATE_ABSENT_OR_UNKNOWN = 702027101;
    public static final int SIM_CARD_2_STATE_ABSENT_OR_UNKNOWN = 702027102;
    public static final int SIM_CARD_STATE_ABSENT_OR_UNKNOWN = 702027103;
    public static final int SIM_CARD_TEST_POWER_KEY_IS_PRESSED = 702027201;
    public static final int FRONT_CAMERA_GET_WIRED_SYNC_TEST_RESULT_TIMEOUT = 702010105;
    /**
     * The FM codes fill 702018101 to 702018105. The inner FM power-key case takes 105 inside the
     * same group, so both FM variants report under one group and differ only in that one case.
     */
    public static final int INNER_FM_POWER_KEY_IS_PRESSED = 702018105;
    public static final int FM_POWER_KEY_IS_PRESSED = 702018101;
    public static final int FM_SEARCH_CHANNEL_FAIL = 702018102;
    public static final int FM_ENABLE_FM_RECEIVER_FAIL = 702018103;
    public static final int FM_AUTO_TEST_NOT_COMPLETED = 702018104;
    public static final int OTG_POWER_KEY_IS_PRESSED = 702020101;
    public static final int OTG_SPEED_CHECK_FAIL = 702020102;
    /**
     * Each mic-loop variant has its own group: main mic 702043, fifth mic 702111 and USB headset
     * mic 702076. Each group uses 101 for the power key and 102 for a call-state error.
     */
    public static final int MIC_LOOP_MAIN_MIC_POWER_KEY_IS_PRESSED = 702043101;
    public static final int MIC_LOOP_TEST_CALL_STATE_ERROR = 702043102;
    public static final int MIC_LOOP_FIFTH_MIC_POWER_KEY_IS_PRESSED = 702111101;
    public static final int MIC_LOOP_FIFTH_MIC_CALL_STATE_ERROR = 702111102;
    public static final int MIC_LOOP_USB_HEADSET_MIC_POWER_KEY_IS_PRESSED = 702076101;
    public static final int USB_MIC_LOOP_TEST_PHONE_CALL_STATE_ERROR = 702076102;
    public static final int MODEM_LOOP_POWER_KEY_IS_PRESSED = 702031101;
    public static final int FRONT_CAMERA_POWER_KEY_IS_PRESSED = 702010101;
    public static final int FRONT_CAMERA_OTP_CHECK_FAIL = 702010102;
    public static final int FRONT_CAMERA_OPEN_FAILED = 702010103;
    public static final int FRONT_CAMERA_WIRED_SYNC_CHECK_TEST_FAILED = 702010104;
    /**
     * The compass group places the plain failure at 101, the power key at 201 and a multi-sensor
     * base at 702011300, with no other compass code from 702011301 to 702011399. The gravity,
     * gyroscope and SAR bases below end in 200 instead, so the same offset lands in a different
     * hundreds range depending on the base.
     */
    public static final int COMPASS_TEST_FAIL = 702011101;
    public static final int COMPASS_MULTI_SENSOR_ERROR_BASE = 702011300;
    public static final int COMPASS_TEST_POWER_KEY_IS_PRESSED = 702011201;
    public static final int APPROACH_POWER_KEY_IS_PRESSED = 702012101;
    public static final int APPROACH_SENSOR_IS_NULL = 702012102;
    public static final int LIGHT_SENSOR_IS_NULL = 702013102;
    public static final int LIGHT_SENSOR_SELF_TEST_ERROR = 702013103;
    public static final int LIGHT_SENSOR_POWER_KEY_IS_PRESSED = 702013101;
    /**
     * This value ends in 200 like the multi-sensor bases, while the other light-sensor codes use
     * 101 to 103. That keeps 702013200 apart from them in the 2xx range of group 702013.
     */
    public static final int LIGHT_MULTI_SENSOR_IS_NULL = 702013200;
    /**
     * Vibrator calibration has its own group, 702050, separate from the vibrator test codes in
     * 702014.
     */
    public static final int VIBRATOR_CALIBRATE_FAIL_POWER_KEY_IS_PRESSED = 702050101;
    public static final int VIBRATOR_CALIBRATE_RESULT_IS_FAILED = 702050102;
    /**
     * The face-detector codes in 702093 and the eye-tracker codes in 702082 match suffix for
     * suffix from 101 to 105: power key, result, camera open, picture timeout and compass
     * unavailable. The same suffix means the same step in both groups.
     */
    public static final int FACE_DETECTOR_TEST_POWER_KEY_IS_PRESSED = 702093101;
    public static final int FACE_DETECTOR_TEST_RESULT_FAILED = 702093102;
    public static final int FACE_DETECTOR_TEST_CAMERA_OPEN_FAILED = 702093103;
    public static final int FACE_DETECTOR_TEST_TAKE_PICTURE_TIMEOUT = 702093104;
    public static final int FACE_DETECTOR_TEST_COMPASS_UNAVAILABLE = 702093105;
    public static final int EYE_TRACKER_TEST_POWER_KEY_IS_PRESSED = 702082101;
    public static final int EYE_TRACKER_TEST_RESULT_FAILED = 702082102;
    public static final int EYE_TRACKER_TEST_CAMERA_OPEN_FAILED = 702082103;
    public static final int EYE_TRACKER_TEST_TAKE_PICTURE_TIMEOUT = 702082104;
    public static final int EYE_TRACKER_TEST_COMPASS_UNAVAILABLE = 702082105;
    /**
     * The back-camera preview codes 702097101 to 702097104 and their QCOM counterparts 702097301
     * to 702097304 share one group and differ only in the hundreds digit. The front-camera preview
     * codes in 702098 repeat the same layout.
     */
    public static final int BACK_CAMERA_PREVIEW_TEST_POWER_KEY_IS_PRESSED = 702097101;
    public static final int BACK_CAMERA_PREVIEW_TEST_OPEN_CAMERA_FAILED = 702097102;
    public static final int BACK_CAMERA_PREVIEW_TEST_OTP_CHECK_FAILED = 702097103;
    public static final int BACK_CAMERA_PREVIEW_TEST_INVALID_CONF = 702097104;
    public static final int QCOM_BACK_CAMERA_PREVIEW_TEST_POWER_KEY_IS_PRESSED = 702097301;
    public static final int QCOM_BACK_CAMERA_PREVIEW_TEST_OPEN_CAMERA_FAILED = 702097302;
    public static final int QCOM_BACK_CAMERA_PREVIEW_TEST_OTP_CHECK_FAILED = 702097303;
    public static final int QCOM_BACK_CAMERA_PREVIEW_TEST_INVALID_CONF = 702097304;
    public static final int HVC_POWER_KEY_IS_PRESSED = 702036101;
    public static final int HVC_CHARGER_TYPE_MISMATCH = 702036102;
    /**
     * The flashlight uses group 702039 and the front flashlight uses group 702034, so the two are
     * not neighbours by value.
     */
    public static final int FLASHLIGHT_POWER_KEY_IS_PRESSED = 702039101;
    public static final int FRONT_FLASHLIGHT_POWER_KEY_IS_PRESSED = 702034101;
    /**
     * Direct-charge suffixes 101 to 112 name the same failures as the high-voltage group below.
     * Above 112 the two diverge: here 113 is battery voltage and 114 is the BTB check, while the
     * high-voltage group puts battery voltage at 117 and the BTB check at 118. A suffix above 112
     * therefore does not mean the same thing in both groups.
     */
    public static final int DIRECT_CHARGE_POWER_KEY_IS_PRESSED = 702065101;
    public static final int DIRECT_CHARGE_ERROR_CHARGE_DISABLED = 702065102;
    public static final int DIRECT_CHARGE_ERROR_ADAPTOR_DETECT = 702065103;
    public static final int DIRECT_CHARGE_ERROR_BATTERY_TEMPERATURE = 702065104;
    public static final int DIRECT_CHARGE_ERROR_SWITCH = 702065105;
    public static final int DIRECT_CHARGE_ERROR_INIT = 702065106;
    public static final int DIRECT_CHARGE_ERROR_USB_PORT_LEAKAGE_CURRENT = 702065107;
    public static final int DIRECT_CHARGE_ERROR_ADAPTOR_VOLTAGE_ACCURACY = 702065108;
    public static final int DIRECT_CHARGE_ERROR_OPEN_CHARGE_PATH = 702065109;
    public static final int DIRECT_CHARGE_ERROR_FULL_RESISTANCE = 702065110;
    public static final int DIRECT_CHARGE_ERROR_ADAPTER_ANTI_FAKE = 702065111;
    public static final int DIRECT_CHARGE_BATTERY_LEVEL_TOO_HIGH = 702065112;
    public static final int DIRECT_CHARGE_ERROR_BATTERY_VOLTAGE = 702065113;
    public static final int DIRECT_CHARGE_ERROR_BTB_CHECK = 702065114;
    public static final int HIGH_VOLTAGE_DIRECT_CHARGE_POWER_KEY_IS_PRESSED = 702089101;
    public static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_CHARGE_DISABLED = 702089102;
    public static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_ADAPTOR_DETECT = 702089103;
    public static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_BATTERY_TEMPERATURE = 702089104;
    public static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_SWITCH = 702089105;
    public static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_INIT = 702089106;
    public static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_USB_PORT_LEAKAGE_CURRENT = 702089107;
    public static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_ADAPTOR_VOLTAGE_ACCURACY = 702089108;
    public static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_OPEN_CHARGE_PATH = 702089109;
    public static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_FULL_RESISTANCE = 702089110;
    public static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_ADAPTER_ANTI_FAKE = 702089111;
    public static final int HIGH_VOLTAGE_DIRECT_CHARGE_BATTERY_LEVEL_TOO_HIGH = 702089112;
    public static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_START_CHARGE = 702089113;
    public static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_PORT_CHECK = 702089114;
    public static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_OPEN_MULTI_SC = 702089115;
    public static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_CURRENT_TEST = 702089116;
    public static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_BATTERY_VOLTAGE = 702089117;
    public static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_BTB_CHECK = 702089118;
    /**
     * Each HIGH_SWITCHCAP_CHARGE constant has the same value as the HIGH_VOLTAGE_DIRECT_CHARGE
     * constant with the matching suffix, from 702089101 through 702089118. A reported int cannot
     * show which of the two names produced it. A single switch also cannot list both names as
     * separate case labels, because Java rejects duplicate case values.
     */
    public static final int HIGH_SWITCHCAP_CHARGE_POWER_KEY_IS_PRESSED = 702089101;
    public static final int HIGH_SWITCHCAP_CHARGE_ERROR_CHARGE_DISABLED = 702089102;
    public static final int HIGH_SWITCHCAP_CHARGE_ERROR_ADAPTOR_DETECT = 702089103;
    public static final int HIGH_SWITCHCAP_CHARGE_ERROR_BATTERY_TEMPERATURE = 702089104;
    public static final int HIGH_SWITCHCAP_CHARGE_ERROR_SWITCH = 702089105;
    public static final int HIGH_SWITCHCAP_CHARGE_ERROR_INIT = 702089106;
    public static final int HIGH_SWITCHCAP_CHARGE_ERROR_USB_PORT_LEAKAGE_CURRENT = 702089107;
    public static final int HIGH_SWITCHCAP_CHARGE_ERROR_ADAPTOR_VOLTAGE_ACCURACY = 702089108;
    public static final int HIGH_SWITCHCAP_CHARGE_ERROR_OPEN_CHARGE_PATH = 702089109;
    public static final int HIGH_SWITCHCAP_CHARGE_ERROR_FULL_RESISTANCE = 702089110;
    public static final int HIGH_SWITCHCAP_CHARGE_ERROR_ADAPTER_ANTI_FAKE = 702089111;
    public static final int HIGH_SWITCHCAP_CHARGE_BATTERY_LEVEL_TOO_HIGH = 702089112;
    public static final int HIGH_SWITCHCAP_CHARGE_ERROR_START_CHARGE = 702089113;
    public static final int HIGH_SWITCHCAP_CHARGE_ERROR_PORT_CHECK = 702089114;
    public static final int HIGH_SWITCHCAP_CHARGE_ERROR_OPEN_MULTI_SC = 702089115;
    public static final int HIGH_SWITCHCAP_CHARGE_ERROR_CURRENT_TEST = 702089116;
    public static final int HIGH_SWITCHCAP_CHARGE_ERROR_BATTERY_VOLTAGE = 702089117;
    public static final int HIGH_SWITCHCAP_CHARGE_ERROR_BTB_CHECK = 702089118;
    public static final int FRONT_CAMERA_PREVIEW_TEST_POWER_KEY_IS_PRESSED = 702098101;
    public static final int FRONT_CAMERA_PREVIEW_TEST_OPEN_CAMERA_FAILED = 702098102;
    public static final int FRONT_CAMERA_PREVIEW_TEST_OTP_CHECK_FAILED = 702098103;
    public static final int FRONT_CAMERA_PREVIEW_TEST_INVALID_CONF = 702098104;
    public static final int QCOM_FRONT_CAMERA_PREVIEW_TEST_POWER_KEY_IS_PRESSED = 702098301;
    public static final int QCOM_FRONT_CAMERA_PREVIEW_TEST_OPEN_CAMERA_FAILED = 702098302;
    public static final int QCOM_FRONT_CAMERA_PREVIEW_TEST_OTP_CHECK_FAILED = 702098303;
    public static final int QCOM_FRONT_CAMERA_PREVIEW_TEST_INVALID_CONF = 702098304;
    /**
     * The NFC suffixes jump from 103 to 105, and no constant here takes 702028104.
     */
    public static final int NFC_POWER_KEY_IS_PRESSED = 702028101;
    public static final int NFC_ADAPTER_IS_NULL = 702028102;
    public static final int NFC_ENABLE_NFC_FAIL = 702028103;
    public static final int NFC_TECH_TYPE_MISMATCH = 702028105;
    /**
     * Touch-key capacitance (702067) and capacitance (702024) are separate groups with the same
     * two-code layout: 101 for the power key and 102 for a failed test.
     */
    public static final int TOUCH_KEY_CAPACITANCE_POWER_KEY_IS_PRESSED = 702067101;
    public static final int TOUCH_KEY_CAPACITANCE_TEST_FAIL = 702067102;
    public static final int CAPACITANCE_POWER_KEY_IS_PRESSED = 702024101;
    public static final int CAPACITANCE_TEST_FAIL = 702024102;
    /**
     * The gravity codes use 101 to 104 for single failures and keep the base at 702023200, clear
     * of that 1xx range. The gravity calibration base is in a different group, 702033200, beside
     * the sensor-calibrate codes.
     */
    public static final int GRAVITY_POWER_KEY_IS_PRESSED = 702023101;
    public static final int GRAVITY_SENSOR_IS_NULL = 702023102;
    public static final int GRAVITY_SELF_TEST_NOT_COMPLETED = 702023103;
    public static final int GRAVITY_SELF_TEST_ERROR = 702023104;
    public static final int GRAVITY_MULTI_SENSOR_ERROR_BASE = 702023200;
    /**
     * There are two gyroscope groups. 702025 holds 101 and 102 under the GYROSCOPE_TEST names.
     * 702087 holds 101 to 103 plus the base 702087200 under the plain GYROSCOPE names, declared in
     * reverse order with 103 first.
     */
    public static final int GYROSCOPE_TEST_POWER_KEY_IS_PRESSED = 702025101;
    public static final int GYROSCOPE_TEST_FAIL = 702025102;
    public static final int GYROSCOPE_SENSOR_SELF_TEST_ERROR = 702087103;
    public static final int GYROSCOPE_SENSOR_IS_NULL = 702087102;
    public static final int GYROSCOPE_POWER_KEY_IS_PRESSED = 702087101;
    public static final int GYROSCOPE_MULTI_SENSOR_ERROR_BASE = 702087200;
    /**
     * The CTT codes run without gaps from 702029101 to 702029111, so every suffix in that range is
     * already taken.
     */
    public static final int CTT_POWER_KEY_IS_PRESSED = 702029101;
    public static final int CTT_OPEN_CAMERA_EXCEPTION = 702029102;
    public static final int CTT_CHECK_PIC_DATA_FAIL = 702029103;
    public static final int CTT_CHECK_DUAL_FLASHLIGHT_FAIL = 702029104;
    public static final int CTT_CHECK_WARM_FLASHLIGHT_FAIL = 702029105;
    public static final int CTT_CHECK_COLD_FLASHLIGHT_FAIL = 702029106;
    public static final int CTT_CHECK_TARGET_POSITION_FAIL = 702029107;
    public static final int CTT_ENV_STATE_NOT_READY = 702029108;
    public static final int CTT_CHECK_COMPASS_UNAVAILABLE = 702029109;
    public static final int CTT_CHECK_COMPASS_STATE_NOT_READY = 702029110;
    public static final int CTT_TEST_CONFIG_INVALID = 702029111;
    public static final int NC_HEADSET_TEST_POWER_KEY_IS_PRESSED = 702032101;
    public static final int NC_HEADSET_POWER_STATE_CHECK_FAIL = 702032102;
    /**
     * The smart PA calibration errors are three separate values, 102 for speaker, 103 for receiver
     * and 104 for both. The combined case is not the sum or mix of the two single ones.
     */
    public static final int SMART_PA_CHECK_FAIL = 702030101;
    public static final int SMART_PA_CALIBRATE_SPEAKER_CALIB_ERROR = 702030102;
    public static final int SMART_PA_CALIBRATE_RECEIVER_CALIB_ERROR = 702030103;
    public static final int SMART_PA_CALIBRATE_SPEAKER_RECEIVER_CALIB_ERROR = 702030104;
    public static final int HALL_POWER_KEY_IS_PRESSED = 702022101;
    public static final int HALL_SENSORS_IS_EMPTY = 702022102;
    /**
     * Group 702095 has two timeouts, 103 for getting the result and 105 for the whole test, and a
     * separate 104 for an exception while getting the result.
     */
    public static final int HIGH_TEMPERATURE_INTERCEPT_FAIL_KEY_IS_PRESSED = 702095101;
    public static final int HIGH_TEMPERATURE_INTERCEPT_TEST_FAILED = 702095102;
    public static final int HIGH_TEMPERATURE_INTERCEPT_TEST_GET_RESULT_OVERTIME = 702095103;
    public static final int HIGH_TEMPERATURE_INTERCEPT_TEST_GET_RESULT_EXCEPTION = 702095104;
    public static final int HIGH_TEMPERATURE_INTERCEPT_TEST_OVERTIME = 702095105;
    /**
     * The back-camera TOF CEC group 702103 uses the five-step layout of power key, camera open,
     * invalid config, compass sensor null and failed result at 101 to 105. The front TOF CEC group
     * 702104 and the swing-camera IR LED group 702106 use the same layout.
     */
    public static final int BACK_CAMERA_TOF_CEC_TEST_POWER_KEY_IS_PRESSED = 702103101;
    public static final int BACK_CAMERA_TOF_CEC_TEST_OPEN_CAMERA_FAILED = 702103102;
    public static final int BACK_CAMERA_TOF_CEC_TEST_INVALID_CONF = 702103103;
    public static final int BACK_CAMERA_TOF_CEC_TEST_COMPASS_SENSOR_IS_NULL = 702103104;
    public static final int BACK_CAMERA_TOF_CEC_TEST_RESULT_IS_FAILED = 702103105;
    public static final int IR_CAMERA_TEST_POWER_KEY_IS_PRESSED = 702094101;
    public static final int IR_CAMERA_TEST_CAMERA_OPEN_FAILED = 702094102;
    public static final int IR_CAMERA_FEATURES_LIST_IS_NULL_OR_EMPTY = 702094103;
    public static final int IR_CAMERA_SAFETY_FLAG_CHECK_FAILED = 702094104;

    /**
     * The ultra test codes in 702115 place sensor registration at 102, environment check at 103
     * and failure at 104. The ultra calibration group 702114 below orders the same kinds
     * differently.
     */
    public static final int ULTRA_TEST_POWER_KEY_IS_PRESSED = 702115101;
    public static final int ULTRA_TEST_SENSOR_REGISTER_FAILED = 702115102;
    public static final int ULTRA_TEST_ENV_STATUS_CHECK_ERROR = 702115103;
    public static final int ULTRA_TEST_FAIL = 702115104;

    /**
     * The ECG (702121) and PPG (702122) sensor groups each hold only a power-key case at 101 and a
     * failed result at 102.
     */
    public static final int ECG_SENSOR_TEST_POWER_KEY_IS_PRESSED = 702121101;
    public static final int ECG_SENSOR_TEST_RESULT_FAILED = 702121102;

    public static final int PPG_SENSOR_TEST_POWER_KEY_IS_PRESSED = 702122101;
    public static final int PPG_SENSOR_TEST_RESULT_FAILED = 702122102;

    public static final int TP_CALIBRATE_POWER_KEY_IS_PRESSED = 702053101;
    public static final int TP_CALIBRATE_FAIL = 702053102;
    public static final int TP_CALIBRATE_TEST_OVERTIME = 702053103;
    /**
     * The light calibration codes are declared out of numeric order: 101, 103, 104, then the
     * accelerometer case at 102. Coupled light calibration with the compass uses its own group,
     * 702075.
     */
    public static final int LIGHT_CALIBRATE_POWER_KEY_IS_PRESSED = 702052101;
    public static final int LIGHT_CALIBRATE_FAIL = 702052103;
    public static final int LIGHT_CALIBRATE_OVERTIME = 702052104;
    public static final int LIGHT_CALIBRATE_ACCELEROMETER_SENSOR_IS_NULL = 702052102;
    public static final int LIGHT_CALIB_COUPLING_COMPASS_POWER_KEY_IS_PRESSED = 702075101;
    public static final int LIGHT_CALIB_COUPLING_COMPASS_RESULT_ERROR = 702075102;
    public static final int APPROACH_CALIBRATE_POWER_KEY_IS_PRESSED = 702041101;
    public static final int APPROACH_CALIBRATE_FAILED = 702041102;
    public static final int GYROSCOPE_CALIBRATE_POWER_KEY_IS_PRESSED = 702054101;
    public static final int GYROSCOPE_CALIBRATE_FAIL = 702054102;
    public static final int LASER_CALIBRATE_POWER_KEY_IS_PRESSED = 702055101;
    public static final int LASER_CALIBRATE_OPEN_CAMERA_EXCEPTION = 702055102;
    public static final int LASER_CALIBRATE_START_FAILED = 702055103;

    /**
     * Fingerprint codes 702035101 to 702035108 and slave-fingerprint codes 702080101 to 702080108
     * match suffix for suffix. The slave group adds 109 for not ready. The side-fingerprint
     * pressure power-key code sits alone in group 702109.
     */
    public static final int FINGERPRINT_POWER_KEY_IS_PRESSED = 702035101;
    public static final int FINGERPRINT_AUTO_TEST_FAIL = 702035102;
    public static final int FINGERPRINT_INTERRUPT_TEST_FAIL = 702035103;
    public static final int FINGERPRINT_FAKE_FINGER_TEST_FAIL = 702035104;
    public static final int FINGERPRINT_SNR_SIGNAL_IMAGE_TEST_FAIL = 702035105;
    public static final int FINGERPRINT_SNR_WHITE_IMAGE_TEST_FAIL = 702035106;
    public static final int FINGERPRINT_BUBBLE_TEST_FAIL = 702035107;
    public static final int FINGERPRINT_CALIBRATION_FAILED = 702035108;
    public static final int SIDE_FINGERPRINT_PRESSURE_POWER_KEY_IS_PRESSED = 702109101;

    /**
     * The SAR base 702040200 is declared before the single failures. Those skip 102 and run from
     * 103 to 108, and 108 is its own value for the combined gravity-and-light case, not a
     * combination of 106 and 107.
     */
    public static final int SAR_MULTI_SENSOR_ERROR_BASE = 702040200;
    public static final int SAR_SENSOR_TEST_POWER_KEY_IS_PRESSED = 702040101;
    public static final int SAR_SENSOR_TEST_BOTH_STATUS_FAILED = 702040103;
    public static final int SAR_SENSOR_TEST_FAR_STATUS_FAILED = 702040104;
    public static final int SAR_SENSOR_TEST_NEAR_STATUS_FAILED = 702040105;
    public static final int SAR_SENSOR_TEST_GRAVITY_FAILED = 702040106;
    public static final int SAR_SENSOR_TEST_LIGHT_FAILED = 702040107;
    public static final int SAR_SENSOR_TEST_GRAVITY_AND_LIGHT_FAILED = 702040108;
    /**
     * Group 702086 mixes names with different prefixes: the structure-light camera codes, the
     * approach-light TOF calibration at 104 and the TOF sensor null case at 105. All suffixes from
     * 101 to 107 are taken.
     */
    public static final int APPROACH_LIGHT_TOF_MODE_CALIBRATION_FAILED = 702086104;
    public static final int CAMERA_STRUCTURE_LIGHT_TEST_POWER_KEY_IS_PRESSED = 702086101;
    public static final int CAMERA_STRUCTURE_LIGHT_TEST_CAMERA_OPEN_FAILED = 702086102;
    public static final int CAMERA_STRUCTURE_LIGHT_TEST_RESULT_FAILED = 702086103;
    public static final int TOF_SENSOR_IS_NULL = 702086105;
    public static final int CAMERA_STRUCTURE_LIGHT_TEST_DELAY_TIME_LIST_IS_EMPTY = 702086106;
    public static final int CAMERA_STRUCTURE_LIGHT_TEST_HALL_REGISTER_FAILED = 702086107;

    public static final int SLAVE_FINGERPRINT_POWER_KEY_IS_PRESSED = 702080101;
    public static final int SLAVE_FINGERPRINT_AUTO_TEST_FAIL = 702080102;
    public static final int SLAVE_FINGERPRINT_INTERRUPT_TEST_FAIL = 702080103;
    public static final int SLAVE_FINGERPRINT_FAKE_FINGER_TEST_FAIL = 702080104;
    public static final int SLAVE_FINGERPRINT_SNR_SIGNAL_IMAGE_TEST_FAIL = 702080105;
    public static final int SLAVE_FINGERPRINT_SNR_WHITE_IMAGE_TEST_FAIL = 702080106;
    public static final int SLAVE_FINGERPRINT_BUBBLE_TEST_FAIL = 702080107;
    public static final int SLAVE_FINGERPRINT_CALIBRATION_FAILED = 702080108;
    public static final int SLAVE_FINGERPRINT_IS_NOT_READY = 702080109;
    /**
     * The TXC approach codes use group 702042, apart from the approach sensor codes in 702012.
     */
    public static final int TXC_APPROACH_POWER_KEY_IS_PRESSED = 702042101;
    public static final int TXC_APPROACH_SENSOR_IS_NULL = 702042102;
    /**
     * Above 702071100, the per-microphone failures sit at offsets 2, 4, 8, 16 and 32. By value
     * they are main, slave main, auxiliary, slave auxiliary and fifth, although the fifth is
     * declared before the slave auxiliary. The not-completed case sits at offset 1, so offsets 1
     * through 32 are distinct powers of two and any sum of distinct ones is unique. The call-state
     * error at 201 lies outside that range.
     */
    public static final int MIC_SILENCE_TEST_NOT_COMPLETED = 702071101;
    public static final int MIC_SILENCE_MAIN_MIC_FAIL = 702071102;
    public static final int MIC_SILENCE_SLAVE_MAIN_MIC_FAIL = 702071104;
    public static final int MIC_SILENCE_AUXILIARY_MIC_FAIL = 702071108;
    public static final int MIC_SILENCE_FIFTH_MIC_FAIL = 702071132;
    public static final int MIC_SILENCE_SLAVE_AUXILIARY_MIC_FAIL = 702071116;
    public static final int MIC_SILENCE_TEST_CALL_STATE_ERROR = 702071201;
    /**
     * USB host (702070), DP (702069) and PDC (702066) each have their own group, and DP and PDC
     * add one failure at 102 after the power key.
     */
    public static final int USB_HOST_POWER_KEY_IS_PRESSED = 702070101;
    public static final int DP_POWER_KEY_IS_PRESSED = 702069101;
    public static final int DP_LINK_STATE_ERROR = 702069102;
    public static final int PDC_POWER_KEY_IS_PRESSED = 702066101;
    public static final int PDC_TEST_FAILED = 702066102;

    public static final int PRESSURE_POWER_KEY_IS_PRESSED = 702051101;
    public static final int PRESSURE_OVERTIME = 702051102;
    public static final int PRESSURE_SELF_TEST_ERROR = 702051103;

    /**
     * The P-sensor coupled-compass group 702084 runs from 101 to 105, with separate near and far
     * failures at 103 and 104.
     */
    public static final int PSENSOR_COUPLING_COMPASS_POWER_KEY_IS_PRESSED = 702084101;
    public static final int PSENSOR_COUPLING_COMPASS_OPEN_COMPASS_ERROR = 702084102;
    public static final int PSENSOR_COUPLING_COMPASS_NEAR_ERROR = 702084103;
    public static final int PSENSOR_COUPLING_COMPASS_FAR_ERROR = 702084104;
    public static final int PSENSOR_OPEN_EXTERNAL_IR_ERROR = 702084105;
    /**
     * The elevator motor group 702107 puts its power-key case last, at 106, after five failure
     * codes. Most groups here put it first, at 101.
     */
    public static final int ELEVATOR_MOTOR_TEST_COMPASS_UNAVAILABLE = 702107101;
    public static final int ELEVATOR_MOTOR_TEST_COMPASS_NOT_READY = 702107102;
    public static final int ELEVATOR_MOTOR_TEST_RESULT_FAILED = 702107103;
    public static final int ELEVATOR_MOTOR_HALL_CALIBRATE_FAILED = 702107104;
    public static final int ELEVATOR_MOTOR_HALL_CALIBRATE_START_FAILED = 702107105;
    public static final int ELEVATOR_MOTOR_POWER_KEY_IS_PRESSED = 702107106;
    /**
     * The IR flashlight group 702127 fills 101 to 105, with the first and second test stages
     * reported as separate codes at 104 and 105.
     */
    public static final int IR_FLASHLIGHT_TEST_POWER_KEY_IS_PRESSED = 702127101;
    public static final int IR_FLASHLIGHT_TEST_GET_PARAMETER_FAILED = 702127102;
    public static final int IR_FLASHLIGHT_TEST_OPEN_CAMERA_FAILED = 702127103;
    public static final int IR_FLASHLIGHT_TEST_FIRST_TEST_FAILED = 702127104;
    public static final int IR_FLASHLIGHT_TEST_SECOND_TEST_FAILED = 702127105;

    /**
     * These three end in zeros and name no failure. BACK and BACK_COMMON end in 000, but FRONT
     * ends in 100, so equal offsets land in different hundreds: 702096000 + 101 is 702096101,
     * while 702105100 + 101 is 702105201.
     */
    public static final int BACK_CAMERA_FEATURES_TEST_ERROR_CODE = 702096000;
    public static final int FRONT_CAMERA_FEATURES_TEST_ERROR_CODE = 702105100;
    public static final int BACK_CAMERA_COMMON_FEATURES_TEST_ERROR_CODE = 702125000;

    /**
     * This base and FRONT_CAMERA_PIVOTAL_FEATURES_TEST_ERROR_CODE at 702064000 end in 000. The
     * constants between them are bare sub-codes, not nine-digit codes. Every sub-code is below
     * 1000, so adding one to either base leaves the group digits unchanged: 702063000 + 113 is
     * 702063113, and 702064000 + 113 is 702064113.
     */
    public static final int CAMERA_PIVOTAL_FEATURES_TEST_ERROR_CODE = 702063000;
    /**
     * The sub-codes run from 101 to 119 with no gaps or repeats. Entries 112 to 117 split the
     * PDAFC feature by camera: the feature as a whole, then first, second and third camera, then
     * the first-second and first-third pairs.
     */
    public static final int CAMERA_PIVOTAL_FEATURES_TEST_POWER_KEY_IS_PRESSED = 101;
    public static final int CAMERA_PIVOTAL_FEATURES_TEST_OPEN_CAMERA_FAILED = 102;
    public static final int CAMERA_PIVOTAL_FEATURES_TEST_FEATURE_TEST_FAILED = 103;
    public static final int CAMERA_PIVOTAL_FEATURES_TEST_AFC_FEATURE_TEST_FAILED = 104;
    public static final int CAMERA_PIVOTAL_FEATURES_TEST_DEPTH_AF_FEATURE_TEST_FAILED = 105;
    public static final int CAMERA_PIVOTAL_FEATURES_TEST_PDAF_FEATURE_TEST_FAILED = 106;
    public static final int CAMERA_PIVOTAL_FEATURES_TEST_OIS_FEATURE_TEST_FAILED = 107;
    public static final int CAMERA_PIVOTAL_FEATURES_TEST_HDC_FEATURE_TEST_FAILED = 108;
    public static final int CAMERA_PIVOTAL_FEATURES_TEST_FLICKER_FEATURE_TEST_FAILED = 109;
    public static final int CAMERA_PIVOTAL_FEATURES_TEST_TOFDC_FEATURE_TEST_FAILED = 110;
    public static final int CAMERA_PIVOTAL_FEATURES_TEST_TOFDV_FEATURE_TEST_FAILED = 111;
    public static final int CAMERA_PIVOTAL_FEATURES_TEST_PDAFC_FEATURE_TEST_FAILED = 112;
    public static final int CAMERA_PIVOTAL_FEATURES_TEST_PDAFC_FIRST_CAMERA_FAILED = 113;
    public static final int CAMERA_PIVOTAL_FEATURES_TEST_PDAFC_SECOND_CAMERA_FAILED = 114;
    public static final int CAMERA_PIVOTAL_FEATURES_TEST_PDAFC_THIRD_CAMERA_FAILED = 115;
    public static final int CAMERA_PIVOTAL_FEATURES_TEST_PDAFC_FIRST_SECOND_CAMERA_FAILED = 116;
    public static final int CAMERA_PIVOTAL_FEATURES_TEST_PDAFC_FIRST_THIRD_CAMERA_FAILED = 117;
    public static final int CAMERA_PIVOTAL_FEATURES_TEST_STOFDC_FEATURE_TEST_FAILED = 118;
    public static final int CAMERA_PIVOTAL_FEATURES_TEST_STOFDV_FEATURE_TEST_FAILED = 119;
    public static final int FRONT_CAMERA_PIVOTAL_FEATURES_TEST_ERROR_CODE = 702064000;

    /**
     * PDAF calibration results 702068103 to 702068108 split by camera in the same order as PDAFC
     * sub-codes 112 to 117: overall, first, second, third, first-second and first-third.
     */
    public static final int PDAF_CALIBRATE_POWER_KEY_IS_PRESSED = 702068101;
    public static final int PDAF_CALIBRATE_CAMERA_OPEN_FAILED = 702068102;
    public static final int PDAF_CALIBRATE_RESULT_FAILED = 702068103;
    public static final int PDAF_CALIBRATE_RESULT_FIRST_CAMERA_FAILED = 702068104;
    public static final int PDAF_CALIBRATE_RESULT_SECOND_CAMERA_FAILED = 702068105;
    public static final int PDAF_CALIBRATE_RESULT_THIRD_CAMERA_FAILED = 702068106;
    public static final int PDAF_CALIBRATE_RESULT_FIRST_SECOND_CAMERA_FAILED = 702068107;
    public static final int PDAF_CALIBRATE_RESULT_FIRST_THIRD_CAMERA_FAILED = 702068108;
    /**
     * The depth AF test uses group 702077, separate from the pivotal-feature depth AF sub-code
     * 105.
     */
    public static final int CAMERA_DEPTH_AF_TEST_POWER_KEY_IS_PRESSED = 702077101;
    public static final int CAMERA_DEPTH_AF_TEST_OPEN_CAMERA_FAILED = 702077102;
    public static final int CAMERA_DEPTH_AF_TEST_RESULT_FAILED = 702077103;

    /**
     * The back dual-camera calibration group 702056 puts invalid config at 104 and invalid camera
     * mask at 105. The front group 702057 has the mask at 104 and the config at 106, with 105
     * unused, so matching names do not share suffixes across the two groups.
     */
    public static final int DUAL_CAMERA_CALIB_TEST_POWER_KEY_PRESSED = 702056101;
    public static final int DUAL_CAMERA_CALIB_TEST_OPEN_CAMERA_FAILED = 702056102;
    public static final int DUAL_CAMERA_CALIB_TEST_RESULT_IS_FAILED = 702056103;
    public static final int DUAL_CAMERA_CALIB_TEST_INVALID_CONF = 702056104;
    public static final int DUAL_CAMERA_CALIB_TEST_INVALID_CAMERA_MASK = 702056105;
    public static final int FRONT_DUAL_CAMERA_CALIB_TEST_POWER_KEY_PRESSED = 702057101;
    public static final int FRONT_DUAL_CAMERA_CALIB_TEST_OPEN_CAMERA_FAILED = 702057102;
    public static final int FRONT_DUAL_CAMERA_CALIB_TEST_RESULT_IS_FAILED = 702057103;
    public static final int FRONT_DUAL_CAMERA_CALIB_TEST_INVALID_CAMERA_MASK = 702057104;
    public static final int FRONT_DUAL_CAMERA_CALIB_TEST_INVALID_CONF = 702057106;
    /**
     * Camera focus codes use group 702017 from 101 to 104, with invalid config last at 104.
     */
    public static final int CAMERA_FOCUS_POWER_KEY_IS_PRESSED = 702017101;
    public static final int CAMERA_FOCUS_OPEN_FAILED = 702017102;
    public static final int CAMERA_FOCUS_AUTO_CHECK_FAIL = 702017103;
    public static final int CAMERA_FOCUS_TEST_CONFIG_INVALID = 702017104;

    /**
     * The color sensor (702081), picture gray value (702101) and flicker sensor (702100) each
     * start their group with the power key at 101.
     */
    public static final int COLOR_SENSOR_POWER_KEY_IS_PRESSED = 702081101;
    public static final int COLOR_SENSOR_SENSOR_IS_NULL = 702081102;
    public static final int PICTURE_GRAY_VALUE_TEST_POWER_KEY_PRESSED = 702101101;
    public static final int PICTURE_GRAY_VALUE_TEST_OPEN_CAMERA_FAILD = 702101102;
    public static final int PICTURE_GRAY_VALUE_TEST_RESULT_IS_FAILED = 702101103;
    public static final int PICTURE_GRAY_VALUE_TEST_INVALID_CONF = 702101104;
    public static final int FLICKER_SENSOR_TEST_POWER_KEY_IS_PRESSED = 702100101;
    public static final int FLICKER_SENSOR_TEST_OPEN_FLICKER_SENSOR_FAILED = 702100102;
    public static final int FLICKER_SENSOR_TEST_GET_FLICKER_THRESHOLD_FAILED = 702100103;

    /**
     * These calibration codes are declared out of order. Compared with the ultra test group
     * 702115, the same kinds sit at different suffixes: sensor registration is 104 here but 102
     * there, and the environment check is 102 here but 103 there.
     */
    public static final int ULTRA_CALIBRATE_TEST_POWER_KEY_IS_PRESSED = 702114101;
    public static final int ULTRA_CALIBRATE_TEST_RESULT_ERROR = 702114103;
    public static final int ULTRA_CALIBRATE_TEST_ENV_STATUS_CHECK_ERROR = 702114102;
    public static final int ULTRA_CALIBRATE_TEST_SENSOR_REGISTER_FAILED = 702114104;
    /**
     * Dual camera (702058), front dual camera (702072), tele camera (702078) and front third
     * camera (702091) share the layout of power key, open failure and OTP failure at 101 to 103.
     * The front dual camera adds 104 for a blocked auxiliary channel.
     */
    public static final int DUAL_CAMERA_POWER_KEY_IS_PRESSED = 702058101;
    public static final int DUAL_CAMERA_OPEN_CAMERA_FAIL = 702058102;
    public static final int DUAL_CAMERA_OTP_CHECK_FAIL = 702058103;
    public static final int FRONT_DUAL_CAMERA_POWER_KEY_IS_PRESSED = 702072101;
    public static final int FRONT_DUAL_CAMERA_OPEN_CAMERA_FAIL = 702072102;
    public static final int FRONT_DUAL_CAMERA_OTP_CHECK_FAIL = 702072103;
    public static final int FRONT_DUAL_CAMERA_AUXILIARY_CHANNEL_BLOCKED = 702072104;
    public static final int TELE_CAMERA_TEST_POWER_KEY_IS_PRESSED = 702078101;
    public static final int TELE_CAMERA_TEST_OPEN_CAMERA_FAILED = 702078102;
    public static final int TELE_CAMERA_TEST_OTP_CHECK_FAILED = 702078103;
    public static final int FRONT_THIRD_CAMERA_TEST_POWER_KEY_IS_PRESSED = 702091101;
    public static final int FRONT_THIRD_CAMERA_TEST_OPEN_CAMERA_FAILED = 702091102;
    public static final int FRONT_THIRD_CAMERA_TEST_OTP_CHECK_FAILED = 702091103;

    /**
     * Ambient-light calibration has two groups. 702102 runs from 101 to 105 for the US variant,
     * and 702059 runs from 101 to 104, with 103 and 104 for the hall-sensor checks.
     */
    public static final int US_AMBIENT_LIGHT_CALIBRATE_TEST_POWER_KEY_IS_PRESSED = 702102101;
    public static final int US_AMBIENT_LIGHT_CALIBRATE_TEST_NOT_SUPPORT = 702102102;
    public static final int US_AMBIENT_LIGHT_CALIBRATE_TEST_INIT_FAILED = 702102103;
    public static final int US_AMBIENT_LIGHT_CALIBRATE_TEST_GET_PICTURE_INFO_FAILED = 702102104;
    public static final int US_AMBIENT_LIGHT_CALIBRATE_TEST_CALIBRATE_FAILED = 702102105;

    public static final int AMBIENT_LIGHT_CALIBRATE_POWER_KEY_IS_PRESSED = 702059101;
    public static final int AMBIENT_LIGHT_CALIBRATE_RESULT_ERROR = 702059102;
    public static final int AMBIENT_LIGHT_CALIBRATE_HALL_SENSOR_IS_NULL = 702059103;
    public static final int AMBIENT_LIGHT_CALIBRATE_HALL_VALUE_MISMATCHED = 702059104;

    /**
     * Group 702061 mixes TP and AP pressure codes. TP holds 101 to 107. AP holds 109 to 111, with
     * calibrate at 109 declared after verify at 110 and touch-point mismatch at 111. No constant
     * takes 108.
     */
    public static final int TP_PRESSURE_CALIBRATE_POWER_KEY_IS_PRESSED = 702061101;
    public static final int TP_PRESSURE_GET_STATE_FAILED = 702061102;
    public static final int TP_PRESSURE_CALIBRATE_FAILED = 702061103;
    public static final int TP_PRESSURE_VERIFY_FAILED = 702061104;
    public static final int TP_PRESSURE_TOUCH_POINT_MISMATCH = 702061105;
    public static final int AP_PRESSURE_VERIFY_FAILED = 702061110;
    public static final int AP_PRESSURE_TOUCH_POINT_MISMATCH = 702061111;
    public static final int AP_PRESSURE_CALIBRATE_FAILED = 702061109;
    public static final int TP_PRESSURE_CALIBRATE_HALL_SENSOR_IS_NULL = 702061106;
    public static final int TP_PRESSURE_CALIBRATE_HALL_VALUE_MISMATCHED = 702061107;

    /**
     * The front TOF feature codes use group 702999 with suffixes 901 to 905. That group is far
     * above every other here, the next highest being 702129, and outside the usual 1xx suffixes,
     * even though its five steps match the TOF CEC and swing-camera IR LED groups.
     */
    public static final int FRONT_TOF_CAMERA_FEATURE_TEST_POWER_KEY_IS_PRESSED = 702999901;
    public static final int FRONT_TOF_CAMERA_FEATURE_TEST_OPEN_CAMERA_FAILED = 702999902;
    public static final int FRONT_TOF_CAMERA_FEATURE_TEST_INVALID_CONF = 702999903;
    public static final int FRONT_TOF_CAMERA_FEATURE_TEST_COMPASS_SENSOR_IS_NULL = 702999904;
    public static final int FRONT_TOF_CAMERA_FEATURE_TEST_RESULT_IS_FAILED = 702999905;

    public static final int SWING_CAMERA_IR_LED_TEST_POWER_KEY_IS_PRESSED = 702106101;
    public static final int SWING_CAMERA_IR_LED_TEST_OPEN_CAMERA_FAILED = 702106102;
    public static final int SWING_CAMERA_IR_LED_TEST_INVALID_CONF = 702106103;
    public static final int SWING_CAMERA_IR_LED_TEST_COMPASS_SENSOR_IS_NULL = 702106104;
    public static final int SWING_CAMERA_IR_LED_TEST_RESULT_IS_FAILED = 702106105;

    /**
     * The cap sensor group 702120 holds only a power-key case and a failed result.
     */
    public static final int CAP_SENSOR_TEST_POWER_KEY_IS_PRESSED = 702120101;
    public static final int CAP_SENSOR_TEST_RESULT_FAILED = 702120102;

    /**
     * The hinge angle group 702126 separates angle mismatch, sensor registration and angle reading
     * into 102 to 104, so each failing step gets its own code.
     */
    public static final int HINGE_ANGLE_TEST_POWER_KEY_IS_PRESSED = 702126101;
    public static final int HINGE_ANGLE_TEST_ANGLE_NOT_MATCHED = 702126102;
    public static final int HINGE_ANGLE_TEST_REGISTER_SENSOR_ERROR = 702126103;
    public static final int HINGE_ANGLE_TEST_GET_ANGLES_ERROR = 702126104;

    public static final int ROTATE_CROWN_TEST_POWER_KEY_IS_PRESSED = 702124101;
    public static final int ROTATE_CROWN_TEST_RESULT_FAILED = 702124102;
    public static final int ROTATE_CROWN_SLIDE_TEST_RESULT_FAILED = 702124103;

    /**
     * The thermometer test uses group 702118 and thermometer calibration uses 702117, each with
     * the power key at 101.
     */
    public static final int THERMOMETER_TEST_POWER_KEY_IS_PRESSED = 702118101;
    public static final int THERMOMETER_TEST_RESULT_FAILED = 702118102;
    public static final int THERMOMETER_CALIBRATE_TEST_POWER_KEY_IS_PRESSED = 702117101;
    public static final int THERMOMETER_CALIBRATE_TEST_CONFIG_INVALID = 702117102;
    public static final int THERMOMETER_CALIBRATE_TEST_RESULT_FAILED = 702117103;

    /**
     * The infrared group 702038 runs from 101 to 106, including a retry-limit case at 102 and a
     * missing self-learning case at 105.
     */
    public static final int INFRARED_TEST_POWER_KEY_IS_PRESSED = 702038101;
    public static final int INFRARED_TEST_TIMES_IS_OVER = 702038102;
    public static final int INFRARED_TEST_DEVICE_INIT_FAIL = 702038103;
    public static final int INFRARED_TEST_EXIT_DEVICE_FAIL = 702038104;
    public static final int INFRARED_TEST_NOT_HAVE_SELF_LEARNING = 702038105;
    public static final int INFRARED_TEST_STOP_LEARNING_FAIL = 702038106;

    public static final int GPS_CHECK_TEST_POWER_KEY_IS_PRESSED = 702119101;
    public static final int GPS_CHECK_TEST_RESULT_FAILED = 702119102;

    /**
     * The video interpolation group 702128 separates invalid configuration at 102 from a software
     * failure at 103.
     */
    public static final int VIDEO_INTERPOLATION_TEST_POWER_KEY_IS_PRESSED = 702128101;
    public static final int VIDEO_INTERPOLATION_TEST_INVALID_CONF = 702128102;
    public static final int VIDEO_INTERPOLATION_TEST_SOFTWARE_FAILED = 702128103;

    /**
     * The two SINGLE_TEST constants hold the same values as
     * FRONT_CAMERA_TOF_CEC_TEST_POWER_KEY_IS_PRESSED and
     * FRONT_CAMERA_TOF_CEC_TEST_OPEN_CAMERA_FAILED, 702104101 and 702104102. A reported value
     * cannot show which of each paired name was used, and a single switch cannot list both as
     * separate case labels.
     */
    public static final int FRONT_CAMERA_TOF_CEC_SINGLE_TEST_OPEN_CAMERA_FAILED = 702104102;
    public static final int FRONT_CAMERA_TOF_CEC_SINGLE_TEST_POWER_KEY_IS_PRESSED = 702104101;
    public static final int FRONT_CAMERA_TOF_CEC_TEST_POWER_KEY_IS_PRESSED = 702104101;
    public static final int FRONT_CAMERA_TOF_CEC_TEST_OPEN_CAMERA_FAILED = 702104102;
    public static final int FRONT_CAMERA_TOF_CEC_TEST_INVALID_CONF = 702104103;
    public static final int FRONT_CAMERA_TOF_CEC_TEST_COMPASS_SENSOR_IS_NULL = 702104104;
    public static final int FRONT_CAMERA_TOF_CEC_TEST_RESULT_IS_FAILED = 702104105;
    /**
     * The black level correction group 702116 fills 101 to 103: power key, camera open and result.
     */
    public static final int CAMERA_BLACK_LEVEL_CORRECTION_TEST_POWER_KEY_IS_PRESSED = 702116101;
    public static final int CAMERA_BLACK_LEVEL_CORRECTION_TEST_CAMERA_OPEN_ERROR = 702116102;
    public static final int CAMERA_BLACK_LEVEL_CORRECTION_TEST_RESULT_ERROR = 702116103;
    /**
     * The sensor calibration group 702033 holds 101 and 102 along with the gravity calibration
     * base at 702033200. The gyroscope calibration base 702054200 lies in group 702054, next to
     * the gyroscope calibration codes at 101 and 102.
     */
    public static final int SENSOR_CALIBRATE_FAIL_KEY_IS_PRESSED = 702033101;
    public static final int SENSOR_CALIBRATE_TEST_ERROR = 702033102;
    public static final int GRAVITY_MULTI_SENSOR_CALIBRATE_FAILED_BASE = 702033200;
    public static final int GYROSCOPE_MULTI_SENSOR_CALIBRATE_FAILED_BASE = 702054200;

    /**
     * The electrochromic cover has a single code, 702129101. The light bar codes in 702085 mirror
     * the indicator pair in 702007, with 101 for the power key and 102 for a wrong choice.
     */
    public static final int ELECTROCHROMIC_COVER_TEST_POWER_KEY_PRESSED = 702129101;
    public static final int LIGHT_BAR_POWER_KEY_IS_PRESSED = 702085101;
    public static final int LIGHT_BAR_CHOOSE_WRONG = 702085102;
    /**
     * The POGO pin keyboard uses group 702073, while POGO pin charging and OTG share 702083, with
     * separate failures at 102 and 103.
     */
    public static final int POGOPIN_KEYBOARD_POWER_KEY_IS_PRESSED = 702073101;
    public static final int POGOPIN_CHARGER_OTG_POWER_KEY_IS_PRESSED = 702083101;
    public static final int POGOPIN_CHARGER_FAIL_ERROR = 702083102;
    public static final int POGOPIN_OTG_FAIL_ERROR = 702083103;
    /**
     * The stylus and keypad wireless-charge power-key codes have their own groups, 702112 and
     * 702113. The STYLUS_EQUIPMENT and KEYPAD_EQUIPMENT power-key codes further down sit at 104
     * and 105 inside the reverse-charge group 702090, so similar names map to different groups.
     */
    public static final int STYLUS_POWER_KEY_IS_PRESSED = 702074101;
    public static final int STYLUS_TOUCH_SCREEN_POWER_KEY_IS_PRESSED = 702099101;
    public static final int STYLUS_WIRELESS_CHARGE_POWER_KEY_IS_PRESSED = 702112101;
    public static final int KEYPAD_WIRELESS_CHARGE_POWER_KEY_IS_PRESSED = 702113101;

    /**
     * Wireless charging fills 101 to 103 and then jumps to 112 for battery level too high. That is
     * the same suffix the direct-charge and high-voltage groups use for that case (702065112 and
     * 702089112).
     */
    public static final int WIRELESS_CHARGE_POWER_KEY_IS_PRESSED = 702079101;
    public static final int WIRELESS_CHARGE_OTHER_TYPE = 702079102;
    public static final int WIRELESS_CHARGE_RESULT_FAILED = 702079103;
    public static final int WIRELESS_CHARGE_BATTERY_LEVEL_TOO_HIGH = 702079112;
    /**
     * The reverse-charge group 702090 runs from 101 to 106. Besides its own power key, timeout and
     * failure, it holds the stylus and keypad equipment power-key cases and a separate timeout for
     * the equipment test at 106.
     */
    public static final int WIRELESS_REVERSE_CHARGE_POWER_KEY_IS_PRESSED = 702090101;
    public static final int WIRELESS_REVERSE_CHARGE_TEST_OVERTIME = 702090102;
    public static final int WIRELESS_REVERSE_CHARGE_TEST_FAILED = 702090103;
    public static final int STYLUS_EQUIPMENT_WIRELESS_CHARGE_POWER_KEY_IS_PRESSED = 702090104;
    public static final int KEYPAD_EQUIPMENT_WIRELESS_CHARGE_POWER_KEY_IS_PRESSED = 702090105;
    public static final int EQUIPMENT_WIRELESS_REVERSE_CHARGE_TEST_OVERTIME = 702090106;

}
