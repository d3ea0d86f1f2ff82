/*
 * Runs the direct charge test item on MmiChargeTestBase by filling in its hooks: hint texts, the
 * power-key error code, the retry count and delay, and a handler for each charge type. When the
 * charge type is AC, the item shows the querying hint and starts a result check after 3000 ms.
 * Each result is read from the native power state "scp_succ", and a static table turns its raw
 * code into an MmiErrorCode value. If the battery level is too high, the item fails with its own
 * code. A default charge type either moves on to the next item after a pass or shows the
 * instruction hint again.
 */
package com.hihonor.mmitest.items.battery;

import android.content.Intent;
import android.util.SparseIntArray;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

public class DirectChargeTest extends MmiChargeTestBase {
    private static final String SCP_RESISTANCE_FLAG = "r_scp_full";
    private static final String SCP_STATE_FLAG = "scp_succ";

    /**
     * Initial delay that processAcChargeType passes to startCheckChargeResult. It is separate from
     * the 1000 ms that getCheckResultDelayTime returns.
     */
    private static final long CHECK_CHARGER_RESULT_DELAY_TIME = 3000L;

    // Result
    private static final int DIRECT_CHARGE_DEFAULT_RESULT = -1;

    /**
     * Raw codes read from "scp_succ". Each key from here to 12 has one entry in ERROR_CODES, and
     * no other value has an entry.
     */
    private static final int DIRECT_CHARGE_SUCCESS = 0;

    private static final int DIRECT_CHARGE_ERROR_BTB_CHECK = 1;
    private static final int DIRECT_CHARGE_ERROR_CHARGE_DISABLED = 2;
    private static final int DIRECT_CHARGE_ERROR_ADAPTOR_DETECT = 3;
    private static final int DIRECT_CHARGE_ERROR_BATTERY_TEMPERATURE = 4;
    private static final int DIRECT_CHARGE_ERROR_BATTERY_VOLTAGE = 5;
    private static final int DIRECT_CHARGE_ERROR_SWITCH = 6;
    private static final int DIRECT_CHARGE_ERROR_INIT = 7;
    private static final int DIRECT_CHARGE_ERROR_USB_PORT_LEAKAGE_CURRENT = 8;
    private static final int DIRECT_CHARGE_ERROR_ADAPTOR_VOLTAGE_ACCURACY = 9;
    private static final int DIRECT_CHARGE_ERROR_OPEN_CHARGE_PATH = 10;
    private static final int DIRECT_CHARGE_ERROR_FULL_RESISTANCE = 11;
    private static final int DIRECT_CHARGE_ERROR_ADAPTER_ANTI_FAKE = 12;

    /**
     * Maps raw driver codes to MmiErrorCode values. It is static, so every instance shares it; it
     * is filled once in the static block and only read after that.
     */
    private static final SparseIntArray ERROR_CODES = new SparseIntArray();

    static {
        // Raw 0 passes through as 0, so a successful state keeps the value 0 rather than gaining
        // an error code.
        ERROR_CODES.put(DIRECT_CHARGE_SUCCESS, 0);
        ERROR_CODES.put(DIRECT_CHARGE_ERROR_BTB_CHECK,
            MmiErrorCode.DIRECT_CHARGE_ERROR_BTB_CHECK);
        ERROR_CODES.put(DIRECT_CHARGE_ERROR_CHARGE_DISABLED,
            MmiErrorCode.DIRECT_CHARGE_ERROR_CHARGE_DISABLED);
        ERROR_CODES.put(DIRECT_CHARGE_ERROR_ADAPTOR_DETECT,
            MmiErrorCode.DIRECT_CHARGE_ERROR_ADAPTOR_DETECT);
        ERROR_CODES.put(DIRECT_CHARGE_ERROR_BATTERY_TEMPERATURE,
            MmiErrorCode.DIRECT_CHARGE_ERROR_BATTERY_TEMPERATURE);
        ERROR_CODES.put(DIRECT_CHARGE_ERROR_BATTERY_VOLTAGE,
            MmiErrorCode.DIRECT_CHARGE_ERROR_BATTERY_VOLTAGE);
        ERROR_CODES.put(DIRECT_CHARGE_ERROR_SWITCH,
            MmiErrorCode.DIRECT_CHARGE_ERROR_SWITCH);
        ERROR_CODES.put(DIRECT_CHARGE_ERROR_INIT,
            MmiErrorCode.DIRECT_CHARGE_ERROR_INIT);
        ERROR_CODES.put(DIRECT_CHARGE_ERROR_USB_PORT_LEAKAGE_CURRENT,
            MmiErrorCode.DIRECT_CHARGE_ERROR_USB_PORT_LEAKAGE_CURRENT);
        ERROR_CODES.put(DIRECT_CHARGE_ERROR_ADAPTOR_VOLTAGE_ACCURACY,
            MmiErrorCode.DIRECT_CHARGE_ERROR_ADAPTOR_VOLTAGE_ACCURACY);
        ERROR_CODES.put(DIRECT_CHARGE_ERROR_OPEN_CHARGE_PATH,
            MmiErrorCode.DIRECT_CHARGE_ERROR_OPEN_CHARGE_PATH);
        ERROR_CODES.put(DIRECT_CHARGE_ERROR_FULL_RESISTANCE,
            MmiErrorCode.DIRECT_CHARGE_ERROR_FULL_RESISTANCE);
        ERROR_CODES.put(DIRECT_CHARGE_ERROR_ADAPTER_ANTI_FAKE,
            MmiErrorCode.DIRECT_CHARGE_ERROR_ADAPTER_ANTI_FAKE);
    }

    @Override
    protected String getInitHintText() {
        return getString(R.string.direct_charge_test);
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.DIRECT_CHARGE_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected int getChargeResult() {
        // The state is read as a string and parsed below. The resistance value is read only for
        // the log line and takes no part in the result.
        String result = MmiNativeManager.getPowerState(SCP_STATE_FLAG);
        String resistance = MmiNativeManager.getPowerState(SCP_RESISTANCE_FLAG);
        MmiLog.info(mLogTag, "getChargeResult, result: ",
            result, ", resistance: ", resistance);
        // -1 is the fallback handed to parseInt and has no key in ERROR_CODES, so it ends up as
        // FAIL_BY_SOFTWARE_ERROR, as does any code above 12. For example "3" becomes
        // MmiErrorCode.DIRECT_CHARGE_ERROR_ADAPTOR_DETECT, "0" becomes 0 and "20" becomes
        // FAIL_BY_SOFTWARE_ERROR.
        int resultValue = MmiCommonUtil.parseInt(result, DIRECT_CHARGE_DEFAULT_RESULT);
        return ERROR_CODES.get(resultValue,
            MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
    }

    @Override
    protected int getMaxTryCount() {
        return 10;
    }

    @Override
    protected long getCheckResultDelayTime() {
        return 1000;
    }

    @Override
    protected boolean isBatteryConditionReady(Intent intent) {
        // When the level is too high, the item fails at once with the direct charge level code.
        // Returning false tells the caller the condition is not ready.
        boolean isBatteryLevelTooHigh = isBatteryLevelTooHigh(intent);
        if (isBatteryLevelTooHigh) {
            setTestFailed(MmiErrorCode.DIRECT_CHARGE_BATTERY_LEVEL_TOO_HIGH,
                getString(R.string.direct_charge_battery_level_too_high), false);
        }
        return !isBatteryLevelTooHigh;
    }

    @Override
    protected void processDefaultChargeType() {
        // A passed test moves straight on to the next item. Otherwise the direct charge
        // instruction hint replaces whatever hint was showing.
        if (isTestPass()) {
            MmiLog.info(mLogTag, "Test success and start next item");
            startNextTestItem();
        } else {
            updateHintText(getString(R.string.direct_charge_message));
        }
    }

    @Override
    protected void processUsbChargeType() {
        // USB charge types are not tested here: only the hint changes, and no result check is
        // started.
        updateHintText(getString(R.string.not_charger_device));
    }

    @Override
    protected void processAcChargeType() {
        updateHintText(getString(R.string.direct_charge_state_querying));
        // Waits 3000 ms before the first check, whereas HighVoltageChargeTest starts with a delay
        // of 0.
        startCheckChargeResult(CHECK_CHARGER_RESULT_DELAY_TIME);
    }

    @Override
    protected void processWirelessChargeType() {
        MmiLog.warn(mLogTag, "processWirelessChargeType, do not need implementation in SCP test");
    }

    @Override
    protected void showTestFailed(int errorCode) {
        // This is the value ERROR_CODES gives for raw code 3, so an adaptor-detect failure shows
        // the charger type mismatch text. Every other code keeps the base class message.
        if (errorCode == MmiErrorCode.DIRECT_CHARGE_ERROR_ADAPTOR_DETECT) {
            setTestFailed(errorCode,
                getString(R.string.charger_type_mismatch), false);
        } else {
            super.showTestFailed(errorCode);
        }
    }
}
