/*
 * Tests a power delivery charger: when an AC plugged type appears, the hint changes to querying
 * and, after 1500 ms, a state file is read exactly once, since no retries are allowed. A state of
 * 0 passes, 1 fails with the PDC error, and any other value, including text that does not parse,
 * fails as a software error. After a pass, unplugging moves on to the next item.
 */
package com.hihonor.mmitest.items.battery;

import android.content.Intent;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiFileUtil;
import com.hihonor.mmitest.utils.MmiLog;

public class PowerDeliveryChargeTest extends MmiChargeTestBase {
    private static final long CHECK_CHARGER_RESULT_DELAY_TIME = 1500L;

    private static final int PDC_STATE_DEFAULT = -1;

    private static final int PDC_STATE_FAILED = 1;

    private static final String PDC_STATE_NODE = "sys/class/hw_typec/typec/pd_state";

    private static final int PDC_STATE_SUCCESS = 0;

    @Override
    protected String getInitHintText() {
        return getString(R.string.power_delivery_charge_test);
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.PDC_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected int getChargeResult() {
        String stateStr = MmiFileUtil.readFile(PDC_STATE_NODE);
        MmiLog.info(mLogTag, "getChargeResult, result: ", stateStr);
        // Unparsable or missing text becomes -1, which falls to the software-error branch below.
        int stateInt = MmiCommonUtil.parseInt(stateStr, PDC_STATE_DEFAULT);
        int resultCode;
        switch (stateInt) {
            case PDC_STATE_SUCCESS:
                resultCode = 0;
                break;
            case PDC_STATE_FAILED:
                resultCode = MmiErrorCode.PDC_TEST_FAILED;
                break;
            default:
                resultCode = MmiErrorCode.FAIL_BY_SOFTWARE_ERROR;
                break;
        }
        return resultCode;
    }

    @Override
    protected int getMaxTryCount() {
        // With no retries, the first check decides between pass and fail.
        return 0;
    }

    @Override
    protected long getCheckResultDelayTime() {
        return 0L;
    }

    @Override
    protected boolean isBatteryConditionReady(Intent intent) {
        // The battery level is never checked, so every broadcast reaches the plugged-type
        // dispatch.
        return true;
    }

    @Override
    protected void processDefaultChargeType() {
        if (isTestPass()) {
            MmiLog.info(mLogTag, "processDefaultChargeType, test success and start next item");
            startNextTestItem();
        } else {
            updateHintText(getString(R.string.power_delivery_charge_message));
        }
    }

    @Override
    protected void processAcChargeType() {
        updateHintText(getString(R.string.power_delivery_charge_state_querying));
        startCheckChargeResult(CHECK_CHARGER_RESULT_DELAY_TIME);
    }

    @Override
    protected void processUsbChargeType() {
        // A USB plugged type is not accepted as a charger here, so only a hint is shown and no
        // check starts.
        updateHintText(getString(R.string.not_charger_device));
    }

    @Override
    protected void processWirelessChargeType() {
        MmiLog.warn(mLogTag, "processWirelessChargeType, do not need implementation in PDC test");
    }
}
