/*
 * Sends each message to the Android log at a chosen level and appends the same line to one log
 * file per process, under a directory taken from MmiPropertyManager. The static block runs once
 * and reads hidden boolean fields from android.util.Log by reflection to decide whether verbose,
 * debug and info output is enabled. Warn and error calls skip those flags and always log. The
 * public methods all feed log, which writes to logcat and then to writeLogToFile. The file name is
 * created on the first write and reused by every later write.
 */
package com.hihonor.mmitest.utils;

import android.util.Log;

import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logging utility that also appends every message to a log file.
 *
 */
public class MmiLog {
    /**
     * Read once at class load; when false, isLogModeOn turns every level on and skips the
     * reflective flags.
     */
    private static final boolean IS_COMMERCIAL_VERSION = MmiCommonUtil.isCommercialVersion();

    private static final String LOG_CLASS_NAME = "android.util.Log";

    private static final String HN_LOG = "HNLog";

    private static final String HN_MODULE_LOG = "HNModuleLog";

    private static final String HN_INFO = "HNINFO";

    private static final String TAG = "HnMMITestLog";

    private static final int MAX_LOG_PARAMS_COUNT = 50;

    private static final String LOG_FILE_DIR = MmiPropertyManager.getLogPath();

    private static final String UNDER_SCODE = "_";

    private static final String FILE_NAME_SUFFIX = ".log";

    private static final String FACTORY_EXTRA = "factory";

    private static final String NORMAL_EXTRA = "normal";

    private static final String NULL_VALUE_REPLACE = "NULL";

    private static final String EXCEPTION_REPLACE_STR = "__ERROR__";

    private static final String EXCEPTION_EXTRA = "exception";

    /**
     * SimpleDateFormat instances are shared, so they are only used inside the synchronized
     * getFileName and getLogTime.
     */
    private static final SimpleDateFormat FILE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS");

    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");

    private static final char VERBOSE_LEVEL = 'v';

    private static final char WARN_LEVEL = 'w';

    private static final char DEBUG_LEVEL = 'd';

    private static final char INFO_LEVEL = 'i';

    private static final char ERROR_LEVEL = 'e';

    /**
     * One builder per thread lets formatLogContents reuse its buffer without locking; it is
     * cleared before each use rather than reallocated.
     */
    private static final ThreadLocal<StringBuilder> BUFFER = new ThreadLocal<StringBuilder>() {
        @Override
        protected StringBuilder initialValue() {
            return new StringBuilder(0);
        }
    };

    /**
     * These writers are reopened and closed on every writeLogToFile call, so they hold no open
     * file between calls.
     */
    private static BufferedWriter sBufferWriter = null;

    private static File sFileDirectory = null;

    private static FileWriter sFileWriter = null;

    /**
     * The reflective field for the module-wide switch, kept so isLogModeOn can combine it with
     * each level's own field.
     */
    private static Field sHnModuleLog = null;

    /**
     * These flags default to true and keep that value if the static block fails. They must stay
     * declared above the static block, because their initializers run in text order and would
     * otherwise overwrite what the block sets.
     */
    private static boolean sIsVerboseLogOn = true;

    private static boolean sIsDebugLogOn = true;

    private static boolean sIsInfoLogOn = true;

    // log file name
    private static String sFileName = null;

    static {
        // The block calls isLogModeOn, which calls formatLogContents and reads BUFFER, TAG and
        // sHnModuleLog. Those fields are declared above this block, so they are set before it
        // runs.
        try {
            Class<?> classType = Class.forName(LOG_CLASS_NAME);
            Field hwLog = null;
            Field hwInfoLog = null;
            if (classType != null) {
                sHnModuleLog = classType.getDeclaredField(HN_MODULE_LOG);
                hwLog = classType.getDeclaredField(HN_LOG);
                hwInfoLog = classType.getDeclaredField(HN_INFO);
            }
            // Verbose and debug share the HNLog field, while info uses HNINFO; the Log level only
            // matters for the isLoggable check.
            sIsVerboseLogOn = isLogModeOn(hwLog, Log.VERBOSE);
            sIsDebugLogOn = isLogModeOn(hwLog, Log.DEBUG);
            sIsInfoLogOn = isLogModeOn(hwInfoLog, Log.INFO);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Initialize log state occurs error: class error.");
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "Initialize log state occurs error: field error.");
        } catch (SecurityException e) {
            Log.e(TAG, "Initialize log state occurs error: not allowed.");
        }
    }

    private MmiLog() {
    }

    /**
     * The varargs form joins its arguments only when the level is on, so disabled debug calls skip
     * the string building.
     */
    public static void debug(String tag, Object... debugContents) {
        if (sIsDebugLogOn) {
            String contents = formatLogContents(debugContents);
            log(tag, contents, DEBUG_LEVEL);
        }
    }

    public static void debug(String tag, String debugContent) {
        if (sIsDebugLogOn) {
            log(tag, debugContent, DEBUG_LEVEL);
        }
    }

    public static void info(String tag, Object... infoContents) {
        if (sIsInfoLogOn) {
            String contents = formatLogContents(infoContents);
            log(tag, contents, INFO_LEVEL);
        }
    }

    public static void info(String tag, String infoContent) {
        if (sIsInfoLogOn) {
            log(tag, infoContent, INFO_LEVEL);
        }
    }

    /**
     * Warn and error check no flag, so they always reach logcat and the file.
     */
    public static void warn(String tag, Object... warnContents) {
        String contents = formatLogContents(warnContents);
        log(tag, contents, WARN_LEVEL);
    }

    public static void warn(String tag, String warnContent) {
        log(tag, warnContent, WARN_LEVEL);
    }

    public static void error(String tag, Object... errorContents) {
        String contents = formatLogContents(errorContents);
        log(tag, contents, ERROR_LEVEL);
    }

    public static void error(String tag, String errorContent) {
        log(tag, errorContent, ERROR_LEVEL);
    }

    /**
     * Logs a message with a specific priority and tag.
     *
     * @param tag tag label
     * @param logMessage message
     * @param level log level
     */
    private static void log(String tag, String logMessage, char level) {
        // Any unknown level character falls back to debug output in logcat, while the file still
        // records the raw character.
        switch (level) {
            case VERBOSE_LEVEL:
                Log.v(tag, logMessage);
                break;
            case WARN_LEVEL:
                Log.w(tag, logMessage);
                break;
            case DEBUG_LEVEL:
                Log.d(tag, logMessage);
                break;
            case INFO_LEVEL:
                Log.i(tag, logMessage);
                break;
            case ERROR_LEVEL:
                Log.e(tag, logMessage);
                break;
            default:
                Log.d(tag, logMessage);
                break;
        }
        writeLogToFile(tag, logMessage, String.valueOf(level));
    }

    /**
     * Judge whether logging is enabled for the given level.
     *
     * @param logField logField
     * @param level level
     * @return true if log on
     */
    private static boolean isLogModeOn(Field logField, int level) {
        // On non-commercial builds every gated level is on, whatever the hidden fields hold.
        if (!IS_COMMERCIAL_VERSION) {
            Log.i(TAG, "not commercial version log mode turn on");
            return true;
        }
        // If reflection found no field, logging stays on rather than being silenced.
        if ((logField == null) || (sHnModuleLog == null)) {
            Log.e(TAG, formatLogContents("isLogModeOn return true, the field: ", logField,
                    " mHnModuleLog: ", sHnModuleLog));
            return true;
        }
        boolean isFieldLogOn;
        boolean isHnModuleLogOn;
        boolean isAndroidLogOn;
        try {
            // These are static fields, so the Log.class argument is ignored by Field.getBoolean.
            isFieldLogOn = logField.getBoolean(Log.class);
            isHnModuleLogOn = sHnModuleLog.getBoolean(Log.class);
            isAndroidLogOn = Log.isLoggable(TAG, level);
            Log.i(TAG, formatLogContents("isLogModeOn, isFieldLogOn: ", isFieldLogOn, ", isHnModuleLogOn: ",
                    isHnModuleLogOn, ", isAndroidLogOn: ", isAndroidLogOn));
        } catch (IllegalAccessException e) {
            // need to return true when exception arise.
            return true;
        } catch (IllegalArgumentException e) {
            // need to return true when exception arise.
            return true;
        }
        // A level is on when its own field is set, or when the module switch is set and
        // Log.isLoggable agrees for this tag. For example, field false, module true and isLoggable
        // false gives false.
        boolean isModuleLogOn = isHnModuleLogOn && isAndroidLogOn;
        return isFieldLogOn || isModuleLogOn;
    }

    /**
     * covert log message objects to a message string.
     *
     * @param data data
     * @return formatted data
     */
    private static String formatLogContents(Object... data) {
        // A null or empty argument array yields the literal "NULL" instead of an empty string.
        if (data == null || data.length == 0) {
            Log.e(TAG, "formatLogContents failed, params is invalid");
            return NULL_VALUE_REPLACE;
        }
        StringBuilder builder = getClearedBuffer();
        int count = 0;
        for (Object obj : data) {
            // The check runs before each append, so at most 51 arguments are joined and the rest
            // are dropped.
            if (count > MAX_LOG_PARAMS_COUNT) {
                Log.e(TAG, "formatLogContents abort, the parameter count is overflow");
                break;
            }
            // Exception arguments are written as "__ERROR__" instead of their toString text.
            if (obj instanceof Exception) {
                builder.append(EXCEPTION_REPLACE_STR);
            } else {
                builder.append(obj);
            }
            count++;
        }
        return builder.toString();
    }

    /**
     * return log buffer
     *
     * @return StringBuilder object
     */
    private static StringBuilder getClearedBuffer() {
        StringBuilder builder = BUFFER.get();
        // Resetting the length clears the reused per-thread builder, so text from the previous
        // message does not leak into this one.
        builder.setLength(0);
        return builder;
    }

    /**
     * get log file name
     *
     * @return file name
     */
    private static synchronized String getFileName() {
        String versionExtra;
        if (MmiNativeManager.isFactoryVersion()) {
            versionExtra = FACTORY_EXTRA;
        } else {
            versionExtra = NORMAL_EXTRA;
        }
        // The name is the current time in the yyyy-MM-dd_HH-mm-ss_SSS pattern plus "_factory" or
        // "_normal". ".log" is added later in writeLogToFile.
        String fileName = FILE_FORMAT.format(new Date()) + UNDER_SCODE + versionExtra;
        Log.d(TAG, "fileName:" + fileName);
        return fileName;
    }

    /**
     * get log time stamp
     *
     * @return time stamp
     */
    private static synchronized String getLogTime() {
        return TIME_FORMAT.format(new Date());
    }

    /**
     * append log message to a log file.
     *
     * @param tag tag of the message, eg. class name
     * @param logMessage message string
     * @param level log level (d/i/v/w/e)
     */
    private static synchronized void writeLogToFile(String tag, String logMessage, String level) {
        // Returning early drops the file copy; the message has already gone to logcat.
        if (!checkFilePath()) {
            return;
        }
        // Each line reads "HH:mm:ss.SSS: level: tag: message" and ends with the platform line
        // separator.
        StringBuilder logBuilder = new StringBuilder(getLogTime()).append(":").append(" ").append(level).append(":")
                .append(" ").append(tag).append(":").append(" ").append(logMessage).append(System.lineSeparator());
        String fullFileName = sFileName + FILE_NAME_SUFFIX;
        File logFile = new File(sFileDirectory, fullFileName);
        try {
            // Opening in append mode adds to the same file on every call instead of truncating it.
            sFileWriter = new FileWriter(logFile, true);
            sBufferWriter = new BufferedWriter(sFileWriter);
            sBufferWriter.write(logBuilder.toString());
        } catch (IOException e) {
            Log.e(TAG, "writeLogToFile, write message to log file error");
        } finally {
            // Closing flushes the buffered line to disk; without it the write could be lost.
            closeStreamCloseable(sBufferWriter);
            closeStreamCloseable(sFileWriter);
        }
    }

    /**
     * Check if the path to save log file is already exist.
     *
     * @return true if available
     */
    private static synchronized boolean checkFilePath() {
        // The name and directory are fixed on the first call only. After that this returns true
        // without checking the directory again, even if mkdirs had failed.
        if (sFileName == null) {
            sFileName = getFileName();
            sFileDirectory = new File(LOG_FILE_DIR);
            try {
                // mkdirs is attempted only when the directory is missing, and it creates any
                // missing parent directories too.
                if (!sFileDirectory.isDirectory()) {
                    boolean isSuccess = sFileDirectory.mkdirs();
                    if (!isSuccess) {
                        Log.e(TAG, "checkFilePath, mkdirs failed");
                        // mkdir failed means can not write to file
                        return false;
                    }
                }
            } catch (SecurityException e) {
                Log.e(TAG, "checkFilePath, occurs error: not allowed");
                // mkdir failed means can not write to file
                return false;
            }
        }
        return true;
    }

    /**
     * Releases the resources associated with this stream.
     *
     * @param stream stream
     */
    private static void closeStreamCloseable(Closeable stream) {
        // A null stream is logged and skipped, so the finally block in writeLogToFile cannot throw
        // here.
        if (stream == null) {
            Log.e(TAG, "closeStreamCloseable failed, the stream is null.");
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            Log.e(TAG, "closeStreamCloseable occurs error.");
        }
    }
}
