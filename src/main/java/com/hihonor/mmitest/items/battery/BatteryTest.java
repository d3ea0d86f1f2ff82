/*
 * Reads the sticky battery-changed broadcast once in the background, checks battery temperature
 * against a range and reports temperature and charge level as big data records. startProcess marks
 * the item as testing, then checkBatteryTemperature records the level, sets the item's pass or
 * fail state, sends the temperature record and finally sends a save operation to the native side.
 */
package com.hihonor.mmitest.items.battery;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.model.BigDataOperation;
import com.hihonor.mmitest.model.BigDataValue;
import com.hihonor.mmitest.model.ItemConstant;
import com.hihonor.mmitest.model.MmiBackgroundItem;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Optional;

/**
 * Battery temperature and battery level test, run as a background item
 */
public class BatteryTest extends MmiBackgroundItem {
    private static final String TAG = "BatteryTest";

    private static final int BATTERY_TEMP_ITEM_ID = 703002001;

    private static final String BATTERY_DEVICE_NAME = "battery";

    private static final String BATTERY_TEMP_TEST_NAME = "MMI_Battery_batteryTemperature";

    private static final int BATTERY_LEVEL_ITEM_ID = 703002004;

    private static final String BATTERY_LEVEL_TEST_NAME = "MMI_Battery_batteryLevel";

    private static final int DEFAULT_LEVEL = 0;

    private static final int DEFAULT_SCALE = 100;

    private static final String BATTERY_LEVEL_MAX = "100";

    /**
     * Temperatures are in tenths of a degree Celsius, so the default range 100 to 450 is 10.0 to
     * 45.0 °C.
     */
    private static final int BATTERY_TEMPERATURE_MIN_VALUE = 100;

    private static final int BATTERY_TEMPERATURE_MAX_VALUE = 450;

    private static final String CONFIG_TEMPERATURE_MIN = "ro.mmi.temperature_min_value";

    private static final String CONFIG_TEMPERATURE_MAX = "ro.mmi.temperature_max_value";

    private static final int TEMPERATURE_DEFAULT_VALUE = 0;

    /**
     * Read from system properties once, when the class loads; the defaults above apply when a
     * property is not set.
     */
    private static final int TEMPERATURE_MIN_VALUE = MmiPropertyManager.getIntResult(
            CONFIG_TEMPERATURE_MIN, BATTERY_TEMPERATURE_MIN_VALUE);

    private static final int TEMPERATURE_MAX_VALUE = MmiPropertyManager.getIntResult(
            CONFIG_TEMPERATURE_MAX, BATTERY_TEMPERATURE_MAX_VALUE);

    /**
     * Create a BatteryTest object
     *
     * @param item item constant
     */
    public BatteryTest(ItemConstant item) {
        super(item);
    }

    /**
     * Test task the main function and call this function to run test task in back ground
     */
    @Override
    public void startProcess() {
        MmiLog.info(TAG, "BatteryTest thread start");
        updateTestItemInfo(this, MmiConstants.STATE_TEST_TESTING, MmiErrorCode.BACKGROUND_TEST_ITEM_INIT_RESULT, null);
        checkBatteryTemperature();
        MmiLog.info(TAG, "BatteryTest thread done");
    }

    private void checkBatteryTemperature() {
        int currentTemp = TEMPERATURE_DEFAULT_VALUE;
        // Without a battery intent the temperature stays 0, which fails as too low under the
        // default minimum, and no level record is sent.
        Intent currentIntent = getBatteryIntent().orElse(null);
        if (currentIntent != null) {
            // The current battery temperature in the unit of tenth-degree Celsius
            currentTemp = currentIntent.getIntExtra(
                    BatteryManager.EXTRA_TEMPERATURE, TEMPERATURE_DEFAULT_VALUE);
            saveBatteryLevelData(currentIntent);
        }
        int resultCode;
        MmiLog.info(TAG, "Battery temperature: ", currentTemp, " threshold: [",
                TEMPERATURE_MIN_VALUE, " ", TEMPERATURE_MAX_VALUE, "]");
        // Both bounds are inclusive, e.g. 450 passes while 451 fails as too high.
        if (currentTemp >= TEMPERATURE_MIN_VALUE && currentTemp <= TEMPERATURE_MAX_VALUE) {
            resultCode = 0;
            updateTestItemInfo(this, MmiConstants.STATE_TEST_SUCCESS, 0,
                    null);
        } else {
            resultCode = currentTemp < TEMPERATURE_MIN_VALUE
                    ? MmiErrorCode.BATTERY_TEMP_TOO_LOW
                    : MmiErrorCode.BATTERY_TEMP_TOO_HIGH;
            updateTestItemInfo(this, MmiConstants.STATE_TEST_FAIL, resultCode, null);
        }
        // The temperature record is sent on pass and fail alike, carrying 0 on pass and the
        // failure code otherwise.
        saveBatteryTemperatureData(resultCode, currentTemp);
        // Sent after both value records, so the save covers them.
        BigDataOperation operation = new BigDataOperation(MmiConstants.FMD_CMD_OPERATION_TYPE_SAVE);
        MmiNativeManager.sendBigDataOperation(operation);
        MmiLog.info(TAG, "factory monitor daemon(big data) save");
    }

    private Optional<Intent> getBatteryIntent() {
        if (mContext == null) {
            MmiLog.error(TAG, "getBatteryIntent fail, mContext is null");
            return Optional.empty();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the current sticky broadcast without registering
        // anything.
        Intent currentIntent = mContext.registerReceiver(null, intentFilter);
        return Optional.ofNullable(currentIntent);
    }

    private void saveBatteryTemperatureData(int resultCode, int currentTemp) {
        BigDataValue batteryTestResult = new BigDataValue(BATTERY_TEMP_ITEM_ID,
                BATTERY_DEVICE_NAME, BATTERY_TEMP_TEST_NAME, String.valueOf(currentTemp));
        batteryTestResult.setErrorCode(resultCode);
        batteryTestResult.setThresholdMin(String.valueOf(TEMPERATURE_MIN_VALUE));
        batteryTestResult.setThresholdMax(String.valueOf(TEMPERATURE_MAX_VALUE));
        MmiNativeManager.sendBigDataValue(batteryTestResult);
    }

    private void saveBatteryLevelData(Intent currentIntent) {
        int level = currentIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, DEFAULT_LEVEL);
        int scale = currentIntent.getIntExtra(BatteryManager.EXTRA_SCALE, DEFAULT_SCALE);
        // A zero scale would divide by zero, so no level record is sent.
        if (scale == 0) {
            return;
        }
        // Integer arithmetic truncates, e.g. level 45 at scale 50 gives 90, and level 1 at scale 3
        // gives 33.
        int batteryLevel = (level * 100) / scale;
        MmiLog.info(TAG, "level: ", level, ", scale: ", scale, ", batteryLevel: ", batteryLevel);
        BigDataValue batteryTestResult = new BigDataValue(BATTERY_LEVEL_ITEM_ID,
                BATTERY_DEVICE_NAME, BATTERY_LEVEL_TEST_NAME, String.valueOf(batteryLevel));
        // Only an upper threshold is set for the level, so the record has no minimum.
        batteryTestResult.setThresholdMax(BATTERY_LEVEL_MAX);
        MmiNativeManager.sendBigDataValue(batteryTestResult);
    }
}
