/*
 * Runs the Bluetooth discovery test screen. It polls once a second to check whether a Bluetooth
 * device has been recorded as found, and it finishes the item as soon as one has. When entered
 * from the previous test, it clears the old result, binds three text views and the default
 * adapter, then posts MSG_START_BT_TEST. On any other entry it only shows the stored result. Every
 * 30 polls it posts MSG_DISABLE_ADAPTER and raises the try counter, while the ticks in between
 * show a countdown. stopTestItem drops pending messages, and any setup or handler error fails the
 * item with a software error code.
 */
package com.hihonor.mmitest.items.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Locale;

/**
 * Bluetooth Test.
 *
 */
public class BluetoothTest extends BaseActivity {
    /**
     * Length of one try in poll ticks; with the 1000 ms poll delay, one try lasts about 30
     * seconds.
     */
    private static final int COUNT_DOWN_TIME = 30;
    private static final int MSG_DISABLE_ADAPTER = 0;
    private static final int MSG_START_BT_TEST = 1;
    private static final long CHECK_BT_TEST_RESULT_DELAY_TIME = 1000;
    private static final String TAG = "BluetoothTest";

    /**
     * Count of polls so far; it is never reset, so it also gives the try number as ticks / 30 + 1.
     */
    private int mCountDownTime = 0;
    private TextView mTextView = null;
    private TextView mTryTimes = null;
    private TextView mCountDown = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Set by the first stopTestItem call so its message cleanup runs only once.
     */
    private boolean mIsTestStopped = false;
    private Handler mHandler = new Handler() {
        /**
         * handle test.
         *
         * @param msg data
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            MmiLog.info(TAG, "handleMessage, msg.what: ", msg.what);
            switch (msg.what) {
                case MSG_DISABLE_ADAPTER:
                    disableAdapter();
                    break;
                case MSG_START_BT_TEST:
                    startBlueToothCheck();
                    break;
                // An unknown message fails the item, which also stops the polling through
                // stopTestItem.
                default:
                    MmiLog.error(TAG, "handleMessage, do not support this message");
                    setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                    break;
            }
        }
    };

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a run continuing from the previous test starts a fresh test; any other entry
        // reports the result already stored for this item.
        if (MmiItemManager.isFromPreviousTest()) {
            MmiItemManager.clearTestResult(this);
            if (initParameters()) {
                MmiLog.info(TAG, "onCreate, initParameters ok");
            } else {
                MmiLog.error(TAG, "onCreate, initParameters fail");
            }
        } else {
            showProcessResult();
        }
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // super.stopTestItem runs on every call; only the local cleanup is guarded, so the power
        // key, failure and finish paths can all call this.
        if (mIsTestStopped) {
            MmiLog.warn(TAG, "stopTestItem, has been called, just return");
            return;
        }
        mIsTestStopped = true;
        // Removing both message types ends the polling loop, because startBlueToothCheck
        // reschedules itself only through MSG_START_BT_TEST.
        mHandler.removeMessages(MSG_DISABLE_ADAPTER);
        mHandler.removeMessages(MSG_START_BT_TEST);
    }

    /**
     * pressPowerKeyDown.
     */
    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Polling is stopped before the power-key failure is stored, so no later tick can mark the
        // item finished.
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.BLUETOOTH_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    /**
     * Start next test item.
     */
    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // startBlueToothCheck calls this right after setTestFinished, so a found device advances
        // automatically; a call before that only shows a toast.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, BluetoothTest is finished.");
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    private void disableAdapter() {
        if (mBluetoothAdapter == null) {
            MmiLog.error(TAG, "disableAdapter, mBluetoothAdapter is null");
            return;
        }
        // Discovery is cancelled before the adapter is disabled, and each step is skipped when the
        // adapter is already in that state.
        boolean isDiscovering = mBluetoothAdapter.isDiscovering();
        if (isDiscovering) {
            mBluetoothAdapter.cancelDiscovery();
            MmiLog.info(TAG, "disableAdapter, cancelDiscovery");
        }
        boolean isEnabled = mBluetoothAdapter.isEnabled();
        MmiLog.info(TAG, "disableAdapter, isEnabled: ", isEnabled);
        if (isEnabled) {
            // In BluetoothTestService the receiver answers STATE_OFF by enabling the adapter
            // again, so when that service runs, each try restarts the adapter and its discovery.
            mBluetoothAdapter.disable();
            MmiLog.info(TAG, "disableAdapter, disable adapter");
        }
    }

    private boolean initParameters() {
        MmiLog.info(TAG, "initParameters");
        setContentView(R.layout.list_info);
        mTextView = findViewById(R.id.text);
        if (mTextView == null) {
            MmiLog.error(TAG, "initParameters, mTextView is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        mTryTimes = findViewById(R.id.try_times);
        if (mTryTimes == null) {
            MmiLog.error(TAG, "initParameters, mTryTimes is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        mCountDown = findViewById(R.id.time_countdown);
        if (mCountDown == null) {
            MmiLog.error(TAG, "initParameters, mCountDown is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        // A device without Bluetooth gets a null default adapter, which fails the item before any
        // polling is scheduled.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            MmiLog.error(TAG, "initParameters, mBluetoothAdapter is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        int bluetoothState = mBluetoothAdapter.getState();
        MmiLog.info(TAG, "initParameters, bluetoothState: ", bluetoothState);
        // The first poll runs right away; startBlueToothCheck schedules each later one itself.
        mHandler.sendEmptyMessage(MSG_START_BT_TEST);
        return true;
    }

    private void startBlueToothCheck() {
        if (mTextView == null || mTryTimes == null || mCountDown == null) {
            MmiLog.error(TAG, "startBlueToothCheck fail, view component is null");
            return;
        }
        if (!MmiCommonUtil.isBtDeviceSearched()) {
            MmiLog.warn(TAG, "startBlueToothCheck, BT device is not searched, mCountDownTime: ",
                    mCountDownTime);
            mTextView.setText(R.string.bluetooth_discoverying);
            // Ticks 0, 30, 60 and so on start a new try. For example, tick 30 disables the adapter
            // and shows try 30 / 30 + 1 = 2. Other ticks show the seconds left in the try: tick 31
            // shows 30 - 1 = 29, and tick 59 shows 1.
            if (mCountDownTime % COUNT_DOWN_TIME == 0) {
                mHandler.sendEmptyMessage(MSG_DISABLE_ADAPTER);
                mTryTimes.setText(String.format(Locale.ENGLISH, getString(R.string.try_times),
                        mCountDownTime / COUNT_DOWN_TIME + 1));
            } else {
                mCountDown.setText(String.valueOf(COUNT_DOWN_TIME - mCountDownTime % COUNT_DOWN_TIME));
            }
            mCountDownTime = mCountDownTime + 1;
            // There is no overall limit. Polling repeats every second until a device is found or
            // stopTestItem removes the message.
            mHandler.sendEmptyMessageDelayed(MSG_START_BT_TEST, CHECK_BT_TEST_RESULT_DELAY_TIME);
        } else {
            MmiLog.info(TAG, "startBlueToothCheck, BT device has been searched");
            // Marking the item finished first is required, because startNextTestItem closes the
            // activity only for a finished item.
            MmiItemManager.setTestFinished();
            startNextTestItem();
        }
    }

    private void showProcessResult() {
        // Reads the stored error code under this test's display name. A value of 0 shows the pass
        // layout and finishes the item; any other value is reported as the result.
        int errorCode = MmiItemManager.getErrorCode(getString(R.string.bluetooth_test));
        if (errorCode != 0) {
            MmiLog.error(TAG, "showProcessResult, bluetooth test fail, errorCode: ", errorCode);
            MmiItemManager.setTestResult(this, errorCode);
        } else {
            MmiLog.info(TAG, "showProcessResult");
            setContentView(R.layout.test_pass);
            MmiItemManager.setTestFinished();
        }
    }

    private void setProcessFailed(int errorCode) {
        MmiLog.error(TAG, "setProcessFailed, errorCode: ", errorCode);
        // Polling stops before the error is stored, so a pending tick cannot later mark the failed
        // item finished.
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode);
    }
}
