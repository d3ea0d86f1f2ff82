/*
 * Tests wireless charging. When a wireless plugged type appears, polling is reset and the
 * adaptor_type power state must match the expected wireless value. The start flag is then written
 * to the native layer, and the wireless_succ state is polled once per second until it reads 0. The
 * retry count comes from the wlc_mmi_timeout power state minus the three seconds waited before the
 * first check. While the battery is above 80 percent, broadcasts are rejected and a non-stopping
 * failure is recorded.
 */
package com.hihonor.mmitest.items.battery;

import android.content.Intent;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Locale;

public class WirelessChargeTest extends MmiChargeTestBase {
    private static final String ADAPTOR_TYPE = "adaptor_type";

    private static final int ADAPTOR_TYPE_WIRELESS = 11;

    private static final long BEFORE_CHECK_CHARGER_RESULT_DELAY_TIME = 3000L;

    private static final String CHARGE_STATE_START = "1";

    private static final long CHECK_CHARGER_RESULT_DELAY_TIME = 1000L;

    private static final int MAX_TRY_COUNT_DEFAULT = 10;

    private static final int MILLISECONDS_DELAY_BEFORE_START_CHECK = 3000;

    private static final int MILLISECONDS_PER_SECOND = 1000;

    private static final String WIRELESS_CHARGE_START = "wlc_mmi_start";

    private static final int WIRELESS_CHARGE_STATE_DEFAULT = -1;

    private static final int WIRELESS_CHARGE_SUCCESS = 0;

    private static final String WIRELESS_CHECK_TIMES = "wlc_mmi_timeout";

    private static final String WIRELESS_STATE_FLAG = "wireless_succ";

    /**
     * Starts at 10 and is replaced in initTestParameters before the receiver registers, so it is
     * set before any check runs.
     */
    private int mMaxTryCount = MAX_TRY_COUNT_DEFAULT;

    @Override
    protected void showTestFailed(int errorCode) {
        // Reports the text that getChargeResult last built, such as "result=-1,batteryLevel=45",
        // instead of null.
        setTestFailed(errorCode, mInfoBuilder.toString());
    }

    @Override
    protected String getInitHintText() {
        return getString(R.string.wireless_charge_test);
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.WIRELESS_CHARGE_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected int getChargeResult() {
        int resultInt = getChargeInfoByFlag(WIRELESS_STATE_FLAG, WIRELESS_CHARGE_STATE_DEFAULT);
        // The buffer is cleared on every call, so it holds only the latest reading.
        mInfoBuilder.setLength(0);
        mInfoBuilder.append("result=").append(resultInt).append(",batteryLevel=").append(mBatteryLevel);
        if (resultInt == WIRELESS_CHARGE_SUCCESS) {
            MmiLog.info(mLogTag, "Wireless test success");
            return 0;
        }
        return MmiErrorCode.WIRELESS_CHARGE_RESULT_FAILED;
    }

    @Override
    protected int getMaxTryCount() {
        return mMaxTryCount;
    }

    @Override
    protected long getCheckResultDelayTime() {
        return CHECK_CHARGER_RESULT_DELAY_TIME;
    }

    @Override
    protected boolean isCountHintUpdateNeeded() {
        return true;
    }

    @Override
    protected void initTestParameters() {
        // Example: a node value of 10 leaves 10 - 3000/1000 = 7 retries, so the first check at
        // 3000 ms plus seven more at 1000 ms apart spans about 10 seconds; if the value cannot be
        // read, 10 is used.
        mMaxTryCount = getChargeInfoByFlag(WIRELESS_CHECK_TIMES, MAX_TRY_COUNT_DEFAULT);
        // The seconds waited before the first check are taken off the try count.
        mMaxTryCount -= MILLISECONDS_DELAY_BEFORE_START_CHECK / MILLISECONDS_PER_SECOND;
        // super is called last, so the count is ready before any broadcast can start polling.
        super.initTestParameters();
    }

    @Override
    protected void startCheckChargeResult(long delayTime) {
        // The start flag is written on every call, just before the first check is scheduled.
        MmiNativeManager.setPowerState(WIRELESS_CHARGE_START, CHARGE_STATE_START);
        super.startCheckChargeResult(delayTime);
    }

    @Override
    protected boolean isBatteryConditionReady(Intent intent) {
        boolean isLevelTooHigh = isBatteryLevelTooHigh(intent);
        if (isLevelTooHigh) {
            // The failure is recorded without stopping, so the receiver keeps listening and a
            // later broadcast below the limit can still run the test.
            setTestFailed(MmiErrorCode.WIRELESS_CHARGE_BATTERY_LEVEL_TOO_HIGH,
                    String.format(Locale.ENGLISH, getString(R.string.wireless_charge_battery_level_too_high),
                            mBatteryLevel), false);
        }
        return !isLevelTooHigh;
    }

    @Override
    protected void processDefaultChargeType() {
        if (isTestPass()) {
            MmiLog.info(mLogTag, "Test success and start next item");
            startNextTestItem();
        } else {
            updateHintText(getString(R.string.wireless_charge_message));
        }
    }

    @Override
    protected void processAcChargeType() {
        MmiLog.warn(mLogTag, "processAcChargeType, do not need implementation in wireless charger test");
    }

    @Override
    protected void processUsbChargeType() {
        MmiLog.warn(mLogTag, "processUsbChargeType, do not need implementation in wireless charger test");
    }

    @Override
    protected void processWirelessChargeType() {
        // Clearing first discards any earlier polling chain and retry count when the device is
        // placed again.
        clearTestState();
        updateHintText(getString(R.string.wireless_charge_state_querying));
        if (getChargeInfoByFlag(ADAPTOR_TYPE, -1) == ADAPTOR_TYPE_WIRELESS) {
            startCheckChargeResult(BEFORE_CHECK_CHARGER_RESULT_DELAY_TIME);
        } else {
            // A different adaptor type stops the test and unregisters the receiver.
            setTestFailed(MmiErrorCode.WIRELESS_CHARGE_OTHER_TYPE, getString(R.string.wireless_charge_other_type));
        }
    }
}
