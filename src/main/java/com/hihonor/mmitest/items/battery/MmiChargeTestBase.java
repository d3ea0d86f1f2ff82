/*
 * Runs a charger self-test screen: on creation it shows the charge layout, then listens for
 * battery-changed broadcasts and turns each one into a handler message that carries the plugged
 * type. The handler sends each changed plugged type to one of four subclass hooks. A hook that
 * wants a verdict calls startCheckChargeResult, which polls getChargeResult on the handler until
 * it returns 0 or the retries from getMaxTryCount run out. The receiver registration, the retry
 * count and the pass flag are shared by the receiver, the handler and the hooks. stopTestItem
 * tears them down once, and later calls only log.
 */
package com.hihonor.mmitest.items.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Locale;

public abstract class MmiChargeTestBase extends BaseActivity {
    private static final int BATTERY_LEVEL_HIGH_LIMIT = 80;

    private static final int BATTERY_PLUGGED_DEFAULT = 0;

    protected static final long DEFAULT_CHECK_CHARGER_RESULT_DELAY_TIME = 1000L;

    private static final int DEFAULT_LEVEL = 0;

    private static final int DEFAULT_SCALE = 100;

    private static final int MSG_CHECK_CHARGE_RESULT = 1;

    private static final int MSG_CHECK_CHARGE_TYPE = 0;

    /**
     * The log tag follows the runtime subclass name, so each concrete test logs under its own
     * name.
     */
    protected final String mLogTag = getClass().getSimpleName();

    /**
     * Holds detail text that a subclass may fill for failure reports; this class itself never
     * writes to it.
     */
    protected final StringBuilder mInfoBuilder = new StringBuilder();

    /**
     * Battery percent last computed by isBatteryLevelTooHigh; it stays 0 until that method runs
     * with a nonzero scale.
     */
    protected int mBatteryLevel = DEFAULT_LEVEL;

    private boolean mIsReceiverRegistered = false;

    private boolean mIsTestStopped = false;

    private boolean mIsTestPass = false;

    /**
     * Starts at the unplugged value, so an unplugged state in the first broadcast matches it and
     * is ignored, leaving the initial hint in place.
     */
    private int mLastChargerType = BATTERY_PLUGGED_DEFAULT;

    /**
     * Number of result checks already rescheduled; checkChargeResult compares it with
     * getMaxTryCount, and clearTestState or a non-stopping failure resets it.
     */
    private int mTryCount = 0;

    private TextView mHintTextView = null;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(mLogTag, "handleMessage fail, msg is null");
                return;
            }
            MmiLog.info(mLogTag, "handleMessage, message id: ", msg.what);
            switch (msg.what) {
                case MSG_CHECK_CHARGE_TYPE:
                    // Any other queued copy of this message is dropped, so only this one is acted
                    // on.
                    removeMessages(MSG_CHECK_CHARGE_TYPE);
                    checkChargeType(msg.arg1);
                    break;
                case MSG_CHECK_CHARGE_RESULT:
                    // Removing pending result checks keeps at most one polling chain alive, even
                    // if startCheckChargeResult was called again while a check was queued.
                    removeMessages(MSG_CHECK_CHARGE_RESULT);
                    checkChargeResult();
                    break;
                default:
                    MmiLog.error(mLogTag, "handleMessage, do not support this message");
                    break;
            }
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                MmiLog.error(mLogTag, "onReceive fail, the battery intent is null");
                return;
            }
            // A rejected battery state drops the broadcast without touching mLastChargerType, so
            // the next broadcast is judged again from scratch.
            if (!isBatteryConditionReady(intent)) {
                MmiLog.error(mLogTag, "onReceive fail, the battery condition is not ready");
                return;
            }
            int chargerType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, BATTERY_PLUGGED_DEFAULT);
            // Replacing any pending type message means only the newest plugged value is processed
            // when broadcasts arrive faster than the handler runs.
            mHandler.removeMessages(MSG_CHECK_CHARGE_TYPE);
            // The plugged type rides in arg1; a missing extra reads as 0, the unplugged value.
            Message.obtain(mHandler, MSG_CHECK_CHARGE_TYPE, chargerType, 0).sendToTarget();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTestItem();
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // The guard makes teardown run once, even though pressPowerKeyDown, startNextTestItem and
        // setTestFailed can each call it; the superclass stop still runs every time.
        if (mIsTestStopped) {
            MmiLog.warn(mLogTag, "The test has been stopped");
            return;
        }
        mIsTestStopped = true;
        // Unregistering first keeps new broadcasts from posting type messages after clearTestState
        // has emptied the queue.
        unregisterBatteryReceiver();
        clearTestState();
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        stopTestItem();
        MmiItemManager.setTestResult(this, getPowerKeyErrorCode(), getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // The activity closes only when the item manager reports the test finished, which
        // showTestSuccess sets; otherwise it stays open and shows a toast.
        if (MmiItemManager.isTestFinished()) {
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    protected void initTestParameters() {
        // Overrides must call super, otherwise the battery receiver is never registered and no
        // hook ever runs.
        registerBatteryReceiver();
    }

    /**
     * When true, each retry in checkChargeResult rewrites the hint with the current try number and
     * the maximum.
     */
    protected boolean isCountHintUpdateNeeded() {
        return false;
    }

    protected abstract String getInitHintText();

    protected abstract int getPowerKeyErrorCode();

    /**
     * Must return 0 for a pass; any other value is retried and, once the tries run out, reported
     * as the error code.
     */
    protected abstract int getChargeResult();

    /**
     * Number of retries after the first check; 0 means a single check decides the result.
     */
    protected abstract int getMaxTryCount();

    protected abstract long getCheckResultDelayTime();

    protected abstract boolean isBatteryConditionReady(Intent intent);

    protected boolean isBatteryLevelTooHigh(Intent intent) {
        if (intent == null) {
            MmiLog.info(mLogTag, "isBatteryLevelTooHigh false, intent is null");
            return false;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, DEFAULT_LEVEL);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, DEFAULT_SCALE);
        MmiLog.info(mLogTag, "isBatteryLevelTooHigh, level: ", level, " scale: ", scale);
        // A zero scale would make the division below invalid, so it counts as not too high and
        // mBatteryLevel keeps its old value.
        if (scale == 0) {
            MmiLog.error(mLogTag, "isBatteryLevelTooHigh false, the battery scale is 0");
            return false;
        }
        // For example, level 45 with scale 50 gives 45*100/50 = 90, which is above 80, so the
        // method returns true; integer division rounds down, so level 161 of 200 gives 80 and
        // returns false.
        mBatteryLevel = level * DEFAULT_SCALE / scale;
        return mBatteryLevel > BATTERY_LEVEL_HIGH_LIMIT;
    }

    protected void updateHintText(String hintText) {
        if (mHintTextView == null) {
            MmiLog.error(mLogTag, "updateHintText failed,TextView is null");
            return;
        }
        mHintTextView.setText(hintText);
    }

    protected void startCheckChargeResult(long delayTime) {
        long realTime = delayTime;
        // Negative delays are clamped to 0, so the check runs as soon as the handler gets to it.
        if (delayTime < 0L) {
            MmiLog.warn(mLogTag, "startCheckChargeResult, delay time is negative");
            realTime = 0L;
        }
        MmiLog.info(mLogTag, "startCheckChargeResult, delay time: ", realTime);
        mHandler.sendEmptyMessageDelayed(MSG_CHECK_CHARGE_RESULT, realTime);
    }

    protected abstract void processDefaultChargeType();

    protected abstract void processAcChargeType();

    protected abstract void processUsbChargeType();

    protected abstract void processWirelessChargeType();

    protected boolean isTestPass() {
        return mIsTestPass;
    }

    /**
     * Resets the retries and cancels both pending message kinds but keeps the receiver and the
     * last plugged type, so polling can restart from the next hook.
     */
    protected void clearTestState() {
        mTryCount = 0;
        mHandler.removeMessages(MSG_CHECK_CHARGE_TYPE);
        mHandler.removeMessages(MSG_CHECK_CHARGE_RESULT);
    }

    protected void setTestFailed(int errorCode, String errorInfo) {
        setTestFailed(errorCode, errorInfo, true);
    }

    /**
     * With isStopTest false only the retry count resets, and the receiver stays registered so
     * later broadcasts can still drive the test; either way the result is recorded.
     */
    protected void setTestFailed(int errorCode, String errorInfo, boolean isStopTest) {
        MmiLog.info(mLogTag, "setTestFailed, errorCode: ", errorCode, " errorInfo: ", errorInfo, " isStopTest: ",
                isStopTest);
        if (isStopTest) {
            stopTestItem();
        } else {
            mTryCount = 0;
        }
        MmiItemManager.setTestResult(this, errorCode, errorInfo);
    }

    protected void showTestSuccess() {
        // PowerDeliveryChargeTest and WirelessChargeTest read this flag in their unplugged hook to
        // move on once the charger is removed; the pass layout replaces the charge layout.
        mIsTestPass = true;
        MmiItemManager.clearTestResult(this);
        MmiItemManager.setTestFinished();
        setContentView(R.layout.test_pass);
    }

    /**
     * An empty flag returns the default at once; otherwise the native power state text for the
     * flag is passed to parseInt together with the default.
     */
    protected int getChargeInfoByFlag(String chargeFlag, int defaultValue) {
        if (TextUtils.isEmpty(chargeFlag)) {
            MmiLog.error(mLogTag, "getChargeInfoByFlag failed, charge flag is empty");
            return defaultValue;
        }
        String resultStr = MmiNativeManager.getPowerState(chargeFlag);
        MmiLog.info(mLogTag, "getChargeInfoByFlag, flag: ", chargeFlag, ", result: ", resultStr);
        return MmiCommonUtil.parseInt(resultStr, defaultValue);
    }

    protected void showTestFailed(int errorCode) {
        setTestFailed(errorCode, null);
    }

    private void initTestItem() {
        // Any stale result is cleared before the layout is built, so a layout failure below
        // records a fresh software-error result.
        MmiItemManager.clearTestResult(this);
        if (initItemLayout()) {
            initTestParameters();
        } else {
            MmiLog.error(mLogTag, "Init layout parameter failed");
        }
    }

    private boolean initItemLayout() {
        MmiLog.info(mLogTag, "initItemLayout");
        setContentView(R.layout.charge_test);
        TextView view = findViewById(R.id.charge_hint_text);
        mHintTextView = view;
        // Without the hint view the test fails with a software error and the receiver is never
        // registered.
        if (view == null) {
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }
        view.setText(getInitHintText());
        return true;
    }

    private void registerBatteryReceiver() {
        MmiLog.info(mLogTag, "registerBatteryReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // The flag prevents a double registration and lets unregisterBatteryReceiver skip when
        // nothing is registered.
        if (!mIsReceiverRegistered) {
            registerReceiver(mReceiver, filter);
            mIsReceiverRegistered = true;
        } else {
            MmiLog.warn(mLogTag, "Battery receiver has been registered");
        }
    }

    private void unregisterBatteryReceiver() {
        MmiLog.info(mLogTag, "unregisterBatteryReceiver");
        if (mIsReceiverRegistered) {
            unregisterReceiver(mReceiver);
            mIsReceiverRegistered = false;
        } else {
            MmiLog.warn(mLogTag, "unregisterBatteryReceiver ignore, battery receiver is not registered");
        }
    }

    private void checkChargeType(int type) {
        MmiLog.info(mLogTag, "checkChargeType, type: ", type);
        // Battery-changed broadcasts keep repeating the same plugged type, and only a change
        // reaches a hook.
        if (type == mLastChargerType) {
            MmiLog.warn(mLogTag, "checkChargeType ignore, the charge type is not changed");
            return;
        }
        mLastChargerType = type;
        switch (type) {
            case BATTERY_PLUGGED_DEFAULT:
                processDefaultChargeType();
                break;
            case BatteryManager.BATTERY_PLUGGED_AC:
                processAcChargeType();
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                processUsbChargeType();
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                processWirelessChargeType();
                break;
            // An unknown plugged value is still stored as mLastChargerType, so a later switch back
            // to a known type is dispatched.
            default:
                MmiLog.error(mLogTag, "checkChargeType fail, the charge type is not supported");
                break;
        }
    }

    private void checkChargeResult() {
        int chargeResult = getChargeResult();
        // Trace: with getMaxTryCount 2 and results 5, 5, 5, the first two nonzero results raise
        // mTryCount to 1 and 2 and reschedule, and the third fails with code 5.
        if (chargeResult == 0) {
            showTestSuccess();
            return;
        }
        if (mTryCount < getMaxTryCount()) {
            mTryCount++;
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_CHARGE_RESULT, getCheckResultDelayTime());
            if (isCountHintUpdateNeeded()) {
                updateHintText(String.format(Locale.ENGLISH, getString(R.string.charge_state_querying), mTryCount,
                        getMaxTryCount()));
            }
        } else {
            showTestFailed(chargeResult);
        }
    }
}
