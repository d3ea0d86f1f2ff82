/*
 * Runs the high voltage charge test item on MmiChargeTestBase by checking the adaptor type in the
 * native "adaptor_type" state. A reading of 4 counts as a pass; anything else, including the parse
 * fallback, is a charger type mismatch. When the pogopin port check property is on, setup builds a
 * dialog. The dialog is shown while the pogopin port type reads "2" or "3", and during that time
 * the battery condition is reported as not ready. Default and USB charge types clear the test
 * state before updating the hint.
 */
package com.hihonor.mmitest.items.battery;

import android.app.AlertDialog;
import android.content.Intent;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

public class HighVoltageChargeTest extends MmiChargeTestBase {
    private static final String POWER_INFO_ADAPTOR_TYPE = "adaptor_type";

    /**
     * The only adaptor type that getChargeResult accepts as a pass.
     */
    private static final int CHARGER_TYPE_FCP = 4;
    private static final int CHARGER_TYPE_DEFAULT = -1;
    private static final long GET_CHARGER_RESULT_DELAY_TIME = 500L;
    private static final int MAX_TRY_COUNT = 10;

    /**
     * Stays null when the pogopin check is off, and also when initDialog yields an empty Optional.
     */
    private AlertDialog mPogopinChargerOtgDialog = null;

    private boolean mIsCheckPogopinPort = false;

    @Override
    protected void initTestParameters() {
        // Read once at setup. isBatteryConditionReady uses the cached flag, so a later property
        // change has no effect on this run.
        mIsCheckPogopinPort = MmiPropertyManager.isCheckPogopinPort();
        if (mIsCheckPogopinPort) {
            mPogopinChargerOtgDialog = MmiCommonUtil.initDialog(this,
                getString(R.string.pogopin_typec_port_wrong_message),
                getString(R.string.alert_dialog_confirm), null).orElse(null);
        }
        super.initTestParameters();
    }

    @Override
    protected String getInitHintText() {
        return getString(R.string.high_voltage_charge_message);
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.HVC_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected int getChargeResult() {
        String resultString = MmiNativeManager.getPowerState(POWER_INFO_ADAPTOR_TYPE);
        MmiLog.info(mLogTag, "getChargeResult, result: ", resultString);
        // -1 is the fallback handed to parseInt. Because it differs from 4, it returns
        // HVC_CHARGER_TYPE_MISMATCH, like every other type. For example "4" returns 0 and "2"
        // returns the mismatch code.
        int result = MmiCommonUtil.parseInt(resultString, CHARGER_TYPE_DEFAULT);
        if (result == CHARGER_TYPE_FCP) {
            return 0;
        }
        return MmiErrorCode.HVC_CHARGER_TYPE_MISMATCH;
    }

    @Override
    protected int getMaxTryCount() {
        return MAX_TRY_COUNT;
    }

    @Override
    protected long getCheckResultDelayTime() {
        return GET_CHARGER_RESULT_DELAY_TIME;
    }

    @Override
    protected boolean isBatteryConditionReady(Intent intent) {
        // check pogopin port
        if (mIsCheckPogopinPort) {
            String pogopinInterfaceType = MmiNativeManager.getPogopinPortType();
            MmiLog.info(mLogTag, "isBatteryConditionReady, pogopin interface type : ", pogopinInterfaceType);
            // A type of "2" or "3" shows the dialog and reports not ready. Any other type hides
            // the dialog again, so it closes once the port type changes.
            if ("2".equals(pogopinInterfaceType) || "3".equals(pogopinInterfaceType)) {
                MmiCommonUtil.showDialog(mPogopinChargerOtgDialog, true);
                return false;
            }
            MmiCommonUtil.showDialog(mPogopinChargerOtgDialog, false);
        }
        return true;
    }

    @Override
    protected void processDefaultChargeType() {
        // Clears the test state first and then reads isTestPass. The USB handler clears the state
        // as well; the other charge items in this package do not.
        clearTestState();
        if (isTestPass()) {
            MmiLog.info(mLogTag, "Test success and start next item");
            startNextTestItem();
        } else {
            updateHintText(getString(R.string.high_voltage_charge_message));
        }
    }

    @Override
    protected void processAcChargeType() {
        updateHintText(getString(R.string.hvc_state_querying));
        // A delay of 0 starts the first check without waiting, unlike the 3000 ms that the direct
        // charge items pass.
        startCheckChargeResult(0);
    }

    @Override
    protected void processUsbChargeType() {
        clearTestState();
        updateHintText(getString(R.string.not_charger_device));
    }

    @Override
    protected void processWirelessChargeType() {
        MmiLog.warn(mLogTag, "processWirelessChargeType, do not need implementation in HVC test");
    }
}
