/*
 * Runs the high voltage direct charge test item on MmiChargeTestBase with the same flow as
 * HighSwitchcapChargeTest, but on its own native nodes. The retry count is read from
 * "hvdc_mmi_timeout" during setup. Each result check starts by writing "1" to "hvdc_mmi_test", and
 * stopping the item writes "0" before the base stop. The result is the integer flag "sc_succ",
 * which a static table maps from raw codes 0 to 16 to MmiErrorCode values; codes without an entry
 * become a software error. If the battery level is too high, the item fails with its own code, and
 * an adaptor-detect failure shows a charger mismatch message.
 */
package com.hihonor.mmitest.items.battery;

import android.content.Intent;
import android.util.SparseIntArray;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

public class HighVoltageDirectChargeTest extends MmiChargeTestBase {
    /**
     * Control node: startCheckChargeResult writes "1" to it and stopTestItem writes "0".
     */
    private static final String HIGH_VOLTAGE_DIRECT_CHARGE_TEST = "hvdc_mmi_test";
    private static final String SC_RESISTANCE_FLAG = "r_scp_full";
    /**
     * Flag holding the retry count, read once in initTestParameters with MAX_TRY_COUNT_DEFAULT as
     * the fallback.
     */
    private static final String HIGH_VOLTAGE_DIRECT_CHARGE_CHECK_TIMES_FLAG = "hvdc_mmi_timeout";
    /**
     * Integer result flag read by getChargeResult. Its value is the key looked up in ERROR_CODES.
     */
    private static final String SC_STATE_FLAG = "sc_succ";

    /**
     * Initial delay that processAcChargeType passes to startCheckChargeResult. Later checks use
     * the 1000 ms from getCheckResultDelayTime.
     */
    private static final long CHECK_CHARGER_RESULT_DELAY_TIME = 3000L;

    // Result
    private static final int HIGH_VOLTAGE_DIRECT_CHARGE_DEFAULT_RESULT = -1;

    private static final int HIGH_VOLTAGE_DIRECT_CHARGE_SUCCESS = 0;

    private static final String HIGH_VOLTAGE_DIRECT_CHARGE_START = "1";

    private static final String HIGH_VOLTAGE_DIRECT_CHARGE_STOP = "0";

    // Max try times
    private static final int MAX_TRY_COUNT_DEFAULT = 10;

    /**
     * Raw codes from "sc_succ". Every key from 0 to 16 has one entry in ERROR_CODES, and nothing
     * else does.
     */
    private static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_BTB_CHECK = 1;

    private static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_CHARGE_DISABLED = 2;

    private static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_ADAPTOR_DETECT = 3;

    private static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_BATTERY_TEMPERATURE = 4;

    private static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_BATTERY_VOLTAGE = 5;

    private static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_SWITCH = 6;

    private static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_INIT = 7;

    private static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_USB_PORT_LEAKAGE_CURRENT = 8;

    private static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_ADAPTOR_VOLTAGE_ACCURACY = 9;

    private static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_OPEN_CHARGE_PATH = 10;

    private static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_FULL_RESISTANCE = 11;

    private static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_ADAPTER_ANTI_FAKE = 12;

    private static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_START_CHARGE = 13;

    private static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_PORT_CHECK = 14;

    private static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_OPEN_MULTI_SC = 15;

    private static final int HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_CURRENT_TEST = 16;

    /**
     * Static and shared by every instance. The static block fills it in ascending key order, and
     * it is only read after that.
     */
    private static final SparseIntArray ERROR_CODES = new SparseIntArray();



    /**
     * Starts at the default, so getMaxTryCount returns 10 until initTestParameters replaces it
     * with the configured count.
     */
    private int mMaxTryCount = MAX_TRY_COUNT_DEFAULT;

    static {
        // Appending in ascending order lets SparseIntArray add each entry at the end. Raw 0 passes
        // through as 0 so a success keeps the value 0.
        ERROR_CODES.append(HIGH_VOLTAGE_DIRECT_CHARGE_SUCCESS, 0);
        ERROR_CODES.append(HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_BTB_CHECK,
            MmiErrorCode.HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_BTB_CHECK);
        ERROR_CODES.append(HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_CHARGE_DISABLED,
            MmiErrorCode.HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_CHARGE_DISABLED);
        ERROR_CODES.append(HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_ADAPTOR_DETECT,
            MmiErrorCode.HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_ADAPTOR_DETECT);
        ERROR_CODES.append(HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_BATTERY_TEMPERATURE,
            MmiErrorCode.HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_BATTERY_TEMPERATURE);
        ERROR_CODES.append(HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_BATTERY_VOLTAGE,
            MmiErrorCode.HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_BATTERY_VOLTAGE);
        ERROR_CODES.append(HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_SWITCH,
            MmiErrorCode.HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_SWITCH);
        ERROR_CODES.append(HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_INIT,
            MmiErrorCode.HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_INIT);
        ERROR_CODES.append(HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_USB_PORT_LEAKAGE_CURRENT,
            MmiErrorCode.HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_USB_PORT_LEAKAGE_CURRENT);
        ERROR_CODES.append(HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_ADAPTOR_VOLTAGE_ACCURACY,
            MmiErrorCode.HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_ADAPTOR_VOLTAGE_ACCURACY);
        ERROR_CODES.append(HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_OPEN_CHARGE_PATH,
            MmiErrorCode.HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_OPEN_CHARGE_PATH);
        ERROR_CODES.append(HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_FULL_RESISTANCE,
            MmiErrorCode.HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_FULL_RESISTANCE);
        ERROR_CODES.append(HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_ADAPTER_ANTI_FAKE,
            MmiErrorCode.HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_ADAPTER_ANTI_FAKE);
        ERROR_CODES.append(HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_START_CHARGE,
            MmiErrorCode.HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_START_CHARGE);
        ERROR_CODES.append(HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_PORT_CHECK,
            MmiErrorCode.HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_PORT_CHECK);
        ERROR_CODES.append(HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_OPEN_MULTI_SC,
            MmiErrorCode.HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_OPEN_MULTI_SC);
        ERROR_CODES.append(HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_CURRENT_TEST,
            MmiErrorCode.HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_CURRENT_TEST);
    }

    @Override
    protected void initTestParameters() {
        // Set before super.initTestParameters(), so any call to getMaxTryCount during base setup
        // already sees the configured count.
        mMaxTryCount = getChargeInfoByFlag(HIGH_VOLTAGE_DIRECT_CHARGE_CHECK_TIMES_FLAG,
            MAX_TRY_COUNT_DEFAULT);
        MmiLog.info(mLogTag, "initTestParameters, mMaxTryCount: ", mMaxTryCount);
        super.initTestParameters();
    }

    @Override
    protected void startCheckChargeResult(long delayMillis) {
        // Every check start, including the one from processAcChargeType, first switches the test
        // on. The base implementation then runs with the unchanged delay.
        MmiNativeManager.setPowerState(HIGH_VOLTAGE_DIRECT_CHARGE_TEST,
            HIGH_VOLTAGE_DIRECT_CHARGE_START);
        super.startCheckChargeResult(delayMillis);
    }

    @Override
    protected String getInitHintText() {
        return getString(R.string.high_voltage_direct_charge_test_prompt);
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.HIGH_VOLTAGE_DIRECT_CHARGE_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected int getChargeResult() {
        // The fallback -1 has no table entry, so an unreadable flag yields FAIL_BY_SOFTWARE_ERROR.
        // For example, 16 gives MmiErrorCode.HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_CURRENT_TEST and 17
        // gives FAIL_BY_SOFTWARE_ERROR.
        int resultValue = getChargeInfoByFlag(SC_STATE_FLAG,
            HIGH_VOLTAGE_DIRECT_CHARGE_DEFAULT_RESULT);
        // Read only so that it appears in the log line; it never changes the returned code.
        String resistance = MmiNativeManager.getPowerState(SC_RESISTANCE_FLAG);
        MmiLog.info(mLogTag, "getChargeResult, resultInt: ",
            resultValue, ", resistanceValue: ", resistance);
        return ERROR_CODES.get(resultValue,
            MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
    }

    @Override
    protected int getMaxTryCount() {
        return mMaxTryCount;
    }

    @Override
    protected boolean isCountHintUpdateNeeded() {
        // Returns true unconditionally, as in HighSwitchcapChargeTest. DirectChargeTest leaves
        // this hook to the base class.
        return true;
    }

    @Override
    protected long getCheckResultDelayTime() {
        return 1000;
    }

    @Override
    protected boolean isBatteryConditionReady(Intent intent) {
        boolean isBatteryLevelTooHigh = isBatteryLevelTooHigh(intent);
        // A level that is too high fails the item with the high voltage direct charge code before
        // false is returned, so the caller sees the condition as not ready.
        if (isBatteryLevelTooHigh) {
            setTestFailed(
                MmiErrorCode.HIGH_VOLTAGE_DIRECT_CHARGE_BATTERY_LEVEL_TOO_HIGH,
                getString(R.string.direct_charge_battery_level_too_high), false);
        }
        return !isBatteryLevelTooHigh;
    }

    @Override
    protected void processDefaultChargeType() {
        // A pass moves on to the next item. Otherwise the initial prompt is shown again.
        if (isTestPass()) {
            MmiLog.info(mLogTag, "Test success and start next item");
            startNextTestItem();
        } else {
            updateHintText(getString(R.string.high_voltage_direct_charge_test_prompt));
        }
    }

    @Override
    protected void processAcChargeType() {
        updateHintText(getString(R.string.direct_charge_state_querying));
        startCheckChargeResult(CHECK_CHARGER_RESULT_DELAY_TIME);
    }

    @Override
    protected void processUsbChargeType() {
        updateHintText(getString(R.string.not_charger_device));
    }

    @Override
    protected void processWirelessChargeType() {
        MmiLog.warn(mLogTag, "processWirelessChargeType, do not need implementation in SC test");
    }

    @Override
    protected void showTestFailed(int errorCode) {
        // This is the value ERROR_CODES gives for raw code 3, so that failure shows the charger
        // type mismatch text; other codes get the base message.
        if (errorCode
            == MmiErrorCode.HIGH_VOLTAGE_DIRECT_CHARGE_ERROR_ADAPTOR_DETECT) {
            setTestFailed(errorCode,
                getString(R.string.charger_type_mismatch), false);
        } else {
            super.showTestFailed(errorCode);
        }
    }

    @Override
    protected void stopTestItem() {
        // Writes "0" before the base teardown, closing the test that startCheckChargeResult opened
        // with "1".
        MmiNativeManager.setPowerState(HIGH_VOLTAGE_DIRECT_CHARGE_TEST, HIGH_VOLTAGE_DIRECT_CHARGE_STOP);
        super.stopTestItem();
    }
}
