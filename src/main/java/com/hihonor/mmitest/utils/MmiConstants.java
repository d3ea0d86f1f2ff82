package com.hihonor.mmitest.utils;

import android.os.Environment;

/**
 * the constant class of MMI
 */
public class MmiConstants {

    /**
     * invalid MMI type
     */
    public static final int MMI_TYPE_INVALID = -1;

    /**
     * manual detect, normal mode
     */
    public static final int MMI_TYPE_MANUAL_NORMAL = 0;

    /**
     * manual detect, simple mode
     */
    public static final int MMI_TYPE_MANUAL_SIMPLE = 1;

    /**
     * auto detect, simple mode
     */
    public static final int MMI_TYPE_AUTO_SIMPLE = 2;

    /**
     * audio detect, simple mode
     */
    public static final int MMI_TYPE_AUDIO_SIMPLE = 3;

    /**
     * factory mode, extend
     */
    public static final int MMI_TYPE_FACTORY_EXTEND = 4;

    /**
     * factory mode, backup board
     */
    public static final int MMI_TYPE_FACTORY_BACKUP_BOARD = 5;

    /**
     * manufacture mode, normal mode
     */
    public static final int MANUFACTURE_MODE_NORMAL = 0;

    /**
     * manufacture mode, model mode
     */
    public static final int MANUFACTURE_MODE_MODEL = 1;

    /**
     * manufacture mode, service mode
     */
    public static final int MANUFACTURE_MODE_SERVICE = 2;

    /**
     * base item ID, increased by generateId().
     */
    private static int sBaseItemId = 0;

    /**
     * thread pool size
     */
    public static final int MMI_THREAD_POOL_CORE_SIZE = 10;

    /**
     * thread pool max size
     */
    public static final int MMI_THREAD_POOL_MAX_SIZE = 20;

    /**
     * thread keep alive time
     */
    public static final long MMI_THREAD_KEEP_ALIVE_TIME = 60;

    /**
     * default progresses
     */
    public static final int HBM_DEFAULT_PROCESS = 0;

    /**
     * reset progresses
     */
    public static final int HBM_RESET_VALUE = -1;

    /**
     * default animation
     */
    public static final int HBM_DEFAULT_ANIMATION = 0;

    /**
     * test result where the testing states are not included
     */
    public static final int STATE_TEST_DEFAULT = -1;

    /**
     * test result where the testing state is successful is included
     */
    public static final int STATE_TEST_SUCCESS = 0;

    /**
     * test result where the testing state is under doing is included
     */
    public static final int STATE_TEST_TESTING = 1;

    /**
     * test result where the testing state is failed is included
     */
    public static final int STATE_TEST_FAIL = 2;

    /**
     * the test data save in, Under this directory
     */
    public static final String STORAGE_PARENT_PATH = "Honor";

    /**
     * document directory, the test data are saved in, under dir: /Honor/
     */
    public static final String STORAGE_SUB_PATH_DOC = "MMIDocuments";

    /**
     * document directory, the test MIC audio data are saved in, under dir: /Honor/
     */
    public static final String STORAGE_SUB_PATH_MIC = "MMIRecordings";

    /**
     * all string type of value
     */
    public static final String EMPTY_STRING = "";

    /**
     * time dada format
     */
    public static final String TIME_DATA_FORMAT_SECOND = "yyyyMMddHHmmss";

    /**
     * time dada format, by MS
     */
    public static final String TIME_DATA_FORMAT_MS = "yyyy-MM-dd_HH-mm-ss_SSS";

    /**
     * constant information, not applicable to
     */
    public static final String NA_STRING = "NA";

    /**
     * default item test time
     */
    public static final long DEFAULT_ITEM_TEST_TIME = 2000L;

    /**
     * fmd command operation: clear records
     */
    public static final int FMD_CMD_OPERATION_TYPE_CLEAR = 1;

    /**
     * fmd command operation: start detect
     */
    public static final int FMD_CMD_OPERATION_TYPE_START = 2;

    /**
     * fmd command operation: save records
     */
    public static final int FMD_CMD_OPERATION_TYPE_SAVE = 3;

    /**
     * fmd command operation: stop detect
     */
    public static final int FMD_CMD_OPERATION_TYPE_STOP = 4;

    /**
     * capacity default value
     */
    public static final int DEFAULT_CAPACITY_VALUE = 10;

    /**
     * the maximum count of checking the WLAN version
     */
    public static final int MAX_CHECK_WLAN_VERSION_COUNT = 20;

    /**
     * define value for the state of headset when unplugged.
     */
    public static final int UNPLUGGED_STATE_OF_HEADSET = 0;

    /**
     * define value for the state of headset when plugged.
     */
    public static final int PLUGGED_STATE_OF_HEADSET = 1;

    /**
     * define value for the default state of headset.
     */
    public static final int DEFAULT_STATE_OF_HEADSET = -1;

    /**
     * the key clicked once
     */
    public static final int KEY_CLICKED_ONCE = 1;

    /**
     * the key clicked twice
     */
    public static final int KEY_CLICKED_TWICE = 2;

    /**
     * define the reason why finish application.
     */
    public static final int FINISH_APPLICATION = 2;

    /**
     * define value for special string of start from key volume down
     */
    public static final int START_TYPE_KEY_VOLUME_DOWN = 2;

    /**
     * define value for special string of default key pair start
     */
    public static final int START_TYPE_DEFAULT = 0;

    /**
     * define value for special string of button start
     */
    public static final int START_TYPE_BUTTON = 1;

    /**
     * define value for special string of sleep auto start normal
     */
    public static final int START_TYPE_AUTO = 3;

    /**
     * define value for special string of sleep auto start for hall detection close into
     * leather case.
     */
    public static final int START_TYPE_AUTO_HALL = 4;

    /**
     * define value for special string of compass detection.
     */
    public static final int START_TYPE_COMPASS_DETECTION = 6;

    /**
     * define value for invalid parse value
     */
    public static final int INVALID_PARSE_VALUE = -1;

    /**
     * define string value for an invalid config.
     */
    public static final String INVALID_CONFIG = "INVALID";

    /**
     * define value for the state of tp pressure detection function, start but not complete
     * the calibration yet.
     */
    public static final int TP_PRESSURE_STATUS_CALIBRATING = -101;

    /**
     * define value for the state of tp pressure detection function, start but not complete
     * the verification yet.
     */
    public static final int TP_PRESSURE_STATUS_VERIFYING = -102;

    /**
     * define value for the state of tp pressure detection function, already stop because of
     * something wrong.
     */
    public static final int TP_PRESSURE_STATUS_ERROR = -103;

    /**
     * define value for the default state of tp pressure detection function, is idle.
     */
    public static final int TP_PRESSURE_STATUS_IDLE = -105;

    /**
     * define value for the result of tp pressure detection function, is default and not
     * set yet.
     */
    public static final int TP_PRESSURE_GATHERING_IDLE = -106;

    /**
     * define value for the state of tp pressure detection function, is finished.
     */
    public static final int TP_PRESSURE_STATUS_FINISHED = -107;

    /**
     * define value for the result of tp pressure detection function, finger is down.
     */
    public static final int TP_PRESSURE_GATHERING_STATUS_DOWN = 1;

    /**
     * define value for the result of tp pressure detection function, finger is up.
     */
    public static final int TP_PRESSURE_GATHERING_STATUS_UP = 2;

    /**
     * define value for the result of tp pressure detection function, init.
     */
    public static final int TP_PRESSURE_GATHERING_STATUS_INIT = 0;

    /**
     * define value for the result of tp pressure detection function, non-gathering data is pass.
     */
    public static final int TP_PRESSURE_RESULT_PASS = -10;

    /**
     * define value for the result of tp pressure detection function, non-gathering data is fail.
     */
    public static final int TP_PRESSURE_RESULT_NG = -11;

    /**
     * define value for the result of tp pressure detection function, non-gathering data is IDLE.
     */
    public static final int TP_PRESSURE_RESULT_IDLE = -12;

    /**
     * define value for the start of tp pressure detection function, start the calibration.
     */
    public static final int TP_PRESSURE_CALIBRATION_ACTION_START = 0;

    /**
     * define value for the start of tp pressure detection function, stop the calibration.
     */
    public static final int TP_PRESSURE_CALIBRATION_ACTION_STOP = 1;

    /**
     * define value for the stylus feature of touch screen: support stylus.
     */
    public static final int TOUCHSCREEN_FEATURE_STYLUS = 1;

    /**
     * define value for the stylus mode of touch screen: stylus mode is on.
     */
    public static final String TOUCHSCREEN_FLAG_STYLUS_ON = "3";

    /**
     * define value for the stylus mode of touch screen: stylus mode is off.
     */
    public static final String TOUCHSCREEN_FLAG_STYLUS_OFF = "4";

    /**
     * define value for the port status of pogopin.
     */
    public static final String POGOPIN_PORT_STATUS = "2";

    /**
     * define value for the insert status of pogopin's Type-C port.
     */
    public static final String POGOPIN_TYPEC_PORT_INSERT_STATUS = "3";

    /**
     * define string data of true.
     */
    public static final String MMI_ITEM_SWITCH_ON = "true";

    /**
     * define string data of false.
     */
    public static final String MMI_ITEM_SWITCH_OFF = "false";

    /**
     * define key for custom APS initial height.
     */
    public static final String APS_INIT_HEIGHT = "aps_init_height";

    /**
     * define key for custom APS initial width.
     */
    public static final String APS_INIT_WIDTH = "aps_init_width";

    /**
     * define value for the default mmi folding screen state.
     */
    public static final int MMI_SCREEN_FOLDING_DEFAULT_STATE = -1;

    /**
     * define string data for ignoring the check of finished state in one mmi test item.
     */
    public static final String IGNORE_STATE_STRING = "IgnoreMmiItemFinishedState";

    /**
     * define default count of tp pressure calibration points.
     */
    public static final int TP_PRESSURE_CALIBRATE_POINT_COUNT_DEFAULT = 15;

    /**
     * define default count of tp pressure calibration verification points.
     */
    public static final int TP_PRESSURE_CALIBRATE_VERIFICATION_POINT_COUNT_DEFAULT = 6;

    /**
     * define value for the default brightness.
     */
    public static final int DEFAULT_BRIGHTNESS = 102;

    /**
     * define path of the custom manufacture config files
     */
    public static final String CUST_FILE_XML_PATH = Environment.getDataDirectory() + "/cust/etc/manufacture";

    /**
     * define char for split comma
     */
    public static final String SPLIT_COMMA = ",";

    /**
     * define char for split equal
     */
    public static final String SPLIT_EQUAL = "=";

    /**
     * define char for split colon
     */
    public static final String SPLIT_COLON = ":";

    /**
     * define char for split vertical
     */
    public static final String SPLIT_VERTICAL = "|";

    /**
     * define char for split semicolon
     */
    public static final String SPLIT_SEMICOLON = ";";

    /**
     * define char for split space
     */
    public static final String SPLIT_SPACE = " ";

    /**
     * tp percentage threshold for screen.
     */
    public static final String PROP_TP_PERCENTAGE_THRESHOLD = "ro.mmi.touch_screen_notch_threshold";

    /**
     * Private, so no outside code creates instances and fields are used statically. The counter is
     * static, so resetting it here would restart IDs for every caller in the process.
     */
    private MmiConstants() {
        sBaseItemId = 0;
    }

    /**
     * get self increasing item ID with every call
     *
     * @return item ID
     */
    public static int generateId() {
        // The first call in a process returns 1, then 2, 3 and so on. Nothing is persisted, so IDs
        // start again at 1 after a process restart. Past Integer.MAX_VALUE the int wraps to
        // Integer.MIN_VALUE, after which IDs are negative and can later repeat.
        sBaseItemId = sBaseItemId + 1;
        return sBaseItemId;
    }
}
