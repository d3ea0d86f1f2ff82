/*
 * Runs the high switchcap charge test item on MmiChargeTestBase, adding start and stop commands
 * written to the native power node "hsc_mmi_test". The retry count comes from the
 * "hsc_mmi_timeout" flag when test parameters are set up. Every result check begins by writing "1"
 * to the test node, and stopping the item writes "0" before the base stop runs. Results come from
 * the integer flag "hsc_succ", which a static table of raw codes 0 to 16 translates into
 * MmiErrorCode values; unknown codes are reported as a software error. If the battery level is too
 * high, the item fails with its own code.
 */
package com.hihonor.mmitest.items.battery;

import android.content.Intent;
import android.util.SparseIntArray;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

public class HighSwitchcapChargeTest extends MmiChargeTestBase {

    /**
     * Control node that gets "1" when a result check starts and "0" when the item stops, so the
     * two writes bracket the test.
     */
    private static final String HIGH_SWITCHCAP_CHARGE_TEST = "hsc_mmi_test";
    private static final String SC_RESISTANCE_FLAG = "r_scp_full";
    /**
     * Flag holding the retry count. initTestParameters reads it once, with MAX_TRY_COUNT_DEFAULT
     * as the fallback.
     */
    private static final String HIGH_SWITCHCAP_CHARGE_CHECK_TIMES_FLAG = "hsc_mmi_timeout";
    private static final String SC_STATE_FLAG = "hsc_succ";

    /**
     * Initial delay that processAcChargeType passes to startCheckChargeResult. Later checks use
     * the 1000 ms from getCheckResultDelayTime.
     */
    private static final long CHECK_CHARGER_RESULT_DELAY_TIME = 3000L;

    // Result
    private static final int HIGH_SWITCHCAP_CHARGE_DEFAULT_RESULT = -1;
    private static final int HIGH_SWITCHCAP_CHARGE_SUCCESS = 0;
    private static final String HIGH_SWITCHCAP_CHARGE_START = "1";
    private static final String HIGH_SWITCHCAP_CHARGE_STOP = "0";

    // Max try times
    private static final int MAX_TRY_COUNT_DEFAULT = 10;

    /**
     * Raw codes read from "hsc_succ". Codes 13 to 16 go beyond the direct charge set, and each key
     * from 0 to 16 has an entry in ERROR_CODES.
     */
    private static final int HIGH_SWITCHCAP_CHARGE_ERROR_BTB_CHECK = 1;
    private static final int HIGH_SWITCHCAP_CHARGE_ERROR_CHARGE_DISABLED = 2;
    private static final int HIGH_SWITCHCAP_CHARGE_ERROR_ADAPTOR_DETECT = 3;
    private static final int HIGH_SWITCHCAP_CHARGE_ERROR_BATTERY_TEMPERATURE = 4;
    private static final int HIGH_SWITCHCAP_CHARGE_ERROR_BATTERY_VOLTAGE = 5;
    private static final int HIGH_SWITCHCAP_CHARGE_ERROR_SWITCH = 6;
    private static final int HIGH_SWITCHCAP_CHARGE_ERROR_INIT = 7;
    private static final int HIGH_SWITCHCAP_CHARGE_ERROR_USB_PORT_LEAKAGE_CURRENT = 8;
    private static final int HIGH_SWITCHCAP_CHARGE_ERROR_ADAPTOR_VOLTAGE_ACCURACY = 9;
    private static final int HIGH_SWITCHCAP_CHARGE_ERROR_OPEN_CHARGE_PATH = 10;
    private static final int HIGH_SWITCHCAP_CHARGE_ERROR_FULL_RESISTANCE = 11;
    private static final int HIGH_SWITCHCAP_CHARGE_ERROR_ADAPTER_ANTI_FAKE = 12;
    private static final int HIGH_SWITCHCAP_CHARGE_ERROR_START_CHARGE = 13;
    private static final int HIGH_SWITCHCAP_CHARGE_ERROR_PORT_CHECK = 14;
    private static final int HIGH_SWITCHCAP_CHARGE_ERROR_OPEN_MULTI_SC = 15;
    private static final int HIGH_SWITCHCAP_CHARGE_ERROR_CURRENT_TEST = 16;

    private static final int DEFAULT_ARRAY_CAPACITY = 10;
    private static final SparseIntArray ERROR_CODES = new SparseIntArray(DEFAULT_ARRAY_CAPACITY);

    /**
     * Starts at the default, so getMaxTryCount returns 10 even before initTestParameters runs;
     * that method then replaces it with the configured count.
     */
    private int mMaxTryCount = MAX_TRY_COUNT_DEFAULT;

    static {
        // The entries are appended in ascending key order, which lets SparseIntArray add each one
        // at the end without a search. A key out of order would still be stored, but through the
        // slower sorted insert of put.
        ERROR_CODES.append(HIGH_SWITCHCAP_CHARGE_SUCCESS, 0);
        ERROR_CODES.append(HIGH_SWITCHCAP_CHARGE_ERROR_BTB_CHECK,
            MmiErrorCode.HIGH_SWITCHCAP_CHARGE_ERROR_BTB_CHECK);
        ERROR_CODES.append(HIGH_SWITCHCAP_CHARGE_ERROR_CHARGE_DISABLED,
            MmiErrorCode.HIGH_SWITCHCAP_CHARGE_ERROR_CHARGE_DISABLED);
        ERROR_CODES.append(HIGH_SWITCHCAP_CHARGE_ERROR_ADAPTOR_DETECT,
            MmiErrorCode.HIGH_SWITCHCAP_CHARGE_ERROR_ADAPTOR_DETECT);
        ERROR_CODES.append(HIGH_SWITCHCAP_CHARGE_ERROR_BATTERY_TEMPERATURE,
            MmiErrorCode.HIGH_SWITCHCAP_CHARGE_ERROR_BATTERY_TEMPERATURE);
        ERROR_CODES.append(HIGH_SWITCHCAP_CHARGE_ERROR_BATTERY_VOLTAGE,
            MmiErrorCode.HIGH_SWITCHCAP_CHARGE_ERROR_BATTERY_VOLTAGE);
        ERROR_CODES.append(HIGH_SWITCHCAP_CHARGE_ERROR_SWITCH,
            MmiErrorCode.HIGH_SWITCHCAP_CHARGE_ERROR_SWITCH);
        ERROR_CODES.append(HIGH_SWITCHCAP_CHARGE_ERROR_INIT,
            MmiErrorCode.HIGH_SWITCHCAP_CHARGE_ERROR_INIT);
        ERROR_CODES.append(HIGH_SWITCHCAP_CHARGE_ERROR_USB_PORT_LEAKAGE_CURRENT,
            MmiErrorCode.HIGH_SWITCHCAP_CHARGE_ERROR_USB_PORT_LEAKAGE_CURRENT);
        ERROR_CODES.append(HIGH_SWITCHCAP_CHARGE_ERROR_ADAPTOR_VOLTAGE_ACCURACY,
            MmiErrorCode.HIGH_SWITCHCAP_CHARGE_ERROR_ADAPTOR_VOLTAGE_ACCURACY);
        ERROR_CODES.append(HIGH_SWITCHCAP_CHARGE_ERROR_OPEN_CHARGE_PATH,
            MmiErrorCode.HIGH_SWITCHCAP_CHARGE_ERROR_OPEN_CHARGE_PATH);
        ERROR_CODES.append(HIGH_SWITCHCAP_CHARGE_ERROR_FULL_RESISTANCE,
            MmiErrorCode.HIGH_SWITCHCAP_CHARGE_ERROR_FULL_RESISTANCE);
        ERROR_CODES.append(HIGH_SWITCHCAP_CHARGE_ERROR_ADAPTER_ANTI_FAKE,
            MmiErrorCode.HIGH_SWITCHCAP_CHARGE_ERROR_ADAPTER_ANTI_FAKE);
        ERROR_CODES.append(HIGH_SWITCHCAP_CHARGE_ERROR_START_CHARGE,
            MmiErrorCode.HIGH_SWITCHCAP_CHARGE_ERROR_START_CHARGE);
        ERROR_CODES.append(HIGH_SWITCHCAP_CHARGE_ERROR_PORT_CHECK,
            MmiErrorCode.HIGH_SWITCHCAP_CHARGE_ERROR_PORT_CHECK);
        ERROR_CODES.append(HIGH_SWITCHCAP_CHARGE_ERROR_OPEN_MULTI_SC,
            MmiErrorCode.HIGH_SWITCHCAP_CHARGE_ERROR_OPEN_MULTI_SC);
        ERROR_CODES.append(HIGH_SWITCHCAP_CHARGE_ERROR_CURRENT_TEST,
            MmiErrorCode.HIGH_SWITCHCAP_CHARGE_ERROR_CURRENT_TEST);
    }

    @Override
    protected void initTestParameters() {
        // The count is read before super.initTestParameters(), so any call to getMaxTryCount
        // during base setup already sees the configured value.
        mMaxTryCount = getChargeInfoByFlag(HIGH_SWITCHCAP_CHARGE_CHECK_TIMES_FLAG, MAX_TRY_COUNT_DEFAULT);
        MmiLog.info(mLogTag, "initTestParameters, mMaxTryCount: ", mMaxTryCount);
        super.initTestParameters();
    }

    @Override
    protected void startCheckChargeResult(long delayMillis) {
        // Writing "1" here means every path that starts a check first switches the test on,
        // including processAcChargeType. The base implementation then runs with the same delay.
        MmiNativeManager.setPowerState(HIGH_SWITCHCAP_CHARGE_TEST, HIGH_SWITCHCAP_CHARGE_START);
        super.startCheckChargeResult(delayMillis);
    }

    @Override
    protected String getInitHintText() {
        return getString(R.string.high_switchcap_charge_test_prompt);
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.HIGH_SWITCHCAP_CHARGE_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected int getChargeResult() {
        // Unlike DirectChargeTest, the state is read as an integer through getChargeInfoByFlag,
        // with -1 as the fallback. Neither -1 nor any code above 16 has a table entry, so both
        // give FAIL_BY_SOFTWARE_ERROR, while 13 gives
        // MmiErrorCode.HIGH_SWITCHCAP_CHARGE_ERROR_START_CHARGE.
        int resultValue = getChargeInfoByFlag(SC_STATE_FLAG, HIGH_SWITCHCAP_CHARGE_DEFAULT_RESULT);
        // Read only for the log line; it does not affect the returned code.
        String resistance = MmiNativeManager.getPowerState(SC_RESISTANCE_FLAG);
        MmiLog.info(mLogTag, "getChargeResult, resultInt: ", resultValue, ", resistanceValue: ", resistance);
        return ERROR_CODES.get(resultValue, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
    }

    @Override
    protected int getMaxTryCount() {
        // Returns the configured count from initTestParameters, or 10 if that method has not run.
        return mMaxTryCount;
    }

    @Override
    protected boolean isCountHintUpdateNeeded() {
        // Returns true unconditionally. DirectChargeTest does not override this hook.
        return true;
    }

    @Override
    protected long getCheckResultDelayTime() {
        return 1000L;
    }

    @Override
    protected boolean isBatteryConditionReady(Intent intent) {
        boolean isBatteryLevelTooHigh = isBatteryLevelTooHigh(intent);
        // A level that is too high fails the item immediately with the switchcap code, and
        // returning false reports the condition as not ready.
        if (isBatteryLevelTooHigh) {
            setTestFailed(MmiErrorCode.HIGH_SWITCHCAP_CHARGE_BATTERY_LEVEL_TOO_HIGH,
                getString(R.string.direct_charge_battery_level_too_high), false);
        }
        return !isBatteryLevelTooHigh;
    }

    @Override
    protected void processDefaultChargeType() {
        // A pass moves on to the next item. Otherwise the switchcap prompt, the same text as the
        // initial hint, is shown again.
        if (isTestPass()) {
            MmiLog.info(mLogTag, "Test success and start next item");
            startNextTestItem();
        } else {
            updateHintText(getString(R.string.high_switchcap_charge_test_prompt));
        }
    }

    @Override
    protected void processAcChargeType() {
        updateHintText(getString(R.string.direct_charge_state_querying));
        // The overridden startCheckChargeResult writes "1" to the test node before this delayed
        // check is handed to the base class.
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
        // Matches the value ERROR_CODES gives for raw code 3, so an adaptor-detect failure shows
        // the charger type mismatch text instead of the base message.
        if (errorCode == MmiErrorCode.HIGH_SWITCHCAP_CHARGE_ERROR_ADAPTOR_DETECT) {
            setTestFailed(errorCode, getString(R.string.charger_type_mismatch), false);
        } else {
            super.showTestFailed(errorCode);
        }
    }

    @Override
    protected void stopTestItem() {
        // Switches the test node off before the base teardown runs, pairing with the "1" written
        // in startCheckChargeResult.
        MmiNativeManager.setPowerState(HIGH_SWITCHCAP_CHARGE_TEST, HIGH_SWITCHCAP_CHARGE_STOP);
        super.stopTestItem();
    }
}
