/*
 * Runs the reverse wireless charging checks for a stylus accessory, a keypad accessory, or both,
 * one case after another inside one activity. initTestParameter builds an ordered case list from
 * the items MmiItemManager has configured. startChargeTest then shows that case's screen and
 * starts a UEventObserver, which marks the accessory valid once an event carries the expected
 * device number with state CONNECTED. A button click posts a handler message that reads the case's
 * charge chip node once per second until the value equals the success code while the device is
 * valid; then the next case starts. Volume up steps back a case and the power key fails the
 * running case. The observer thread and the UI thread share mDeviceNumber, mCurrentTestItem and
 * mIsValidDevice, guarded by the observer object's monitor.
 */
package com.hihonor.mmitest.items.battery;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.UEventObserver;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AccessoryWirelessChargeTest extends BaseActivity {
    private static final long CHECK_CHARGER_RESULT_DELAY_TIME = 1000;

    private static final String TAG = "AccessoryWirelessChargeTest";

    private static final String HN_CONNECT_STATE_INFO = "DEVPATH=/devices/virtual/hw_accessory/monitor";

    private static final String HN_DEVICE_NO = "DEVICENO";

    private static final String HN_DEVICE_STATE = "DEVICESTATE";

    private static final String HN_DEVICE_STATE_CONNECT = "CONNECTED";

    private static final int STYLUS_STATE_SUCCESS = 0xA0;

    private static final int KEYPAD_STATE_SUCCESS = 0xA0;

    private static final String CHECKING_STYLUS_CHARGE_NODE = "wireless_aux_tx_test";

    private static final String CHECKING_KEYPAD_CHARGE_NODE = "wireless_tx_test";

    private static final int MSG_CHECK_CHARGE_TEST_RESULT = 0;

    private static final int STYLUS_DEVICE_NO = 1;

    private static final int STYLUS_WIRELESS_CHARGE = 0;

    private static final int KEYPAD_DEVICE_NO = 2;

    private static final int KEYPAD_WIRELESS_CHARGE = 1;

    private static final int CHARGE_ID_ERROR = -1;

    /**
     * Test case types for getTestCase.
     */
    private static final int CURRENT_TEST_CASE = 0;

    private static final int PREVIOUS_TEST_CASE = 1;

    private static final int NEXT_TEST_CASE = 2;

    /**
     * Maximum number of times to check the charge chip node.
     */
    private static final int MAX_TRY_COUNT = 20;

    private static final int TEST_CASE_LIST_CAPACITY = 3;

    /**
     * Maps each case id to the DEVICENO its uevent must carry: stylus case 0 maps to 1, keypad
     * case 1 maps to 2.
     */
    private SparseIntArray mCurrentDeviceArray = new SparseIntArray();

    /**
     * Ordered case ids present on this device; when both are configured the stylus case comes
     * first.
     */
    private List<Integer> mTestCaseList = new ArrayList<Integer>(TEST_CASE_LIST_CAPACITY);

    /**
     * Indexed by case id, so case 0 reads the aux node and case 1 the other; the order must match
     * the case constants.
     */
    private String[] mCheckChargeNodes = {
        CHECKING_STYLUS_CHARGE_NODE, CHECKING_KEYPAD_CHARGE_NODE
    };

    /**
     * Indexed by case id like mCheckChargeNodes; both cases expect 0xA0.
     */
    private int[] mSuccessCodes = {
        STYLUS_STATE_SUCCESS, KEYPAD_STATE_SUCCESS
    };

    /**
     * Position in mTestCaseList, moved by getTestCase; startChargeTest reads the case id stored at
     * this position.
     */
    private int mCurrentTestIndex = 0;

    private int mCurrentTestItem = CHARGE_ID_ERROR;

    /**
     * Retries already scheduled for the current case; reset on each start and stop.
     */
    private int mTestCount = 0;

    private int mDeviceNumber = 0;

    /**
     * Lets stopTestItem clean up only once per started case; startChargeTest clears it again.
     */
    private boolean mIsNeedStop = false;

    /**
     * Written on the observer thread and read by the handler's check, hence volatile; only
     * startChargeTest sets it back to false.
     */
    private volatile boolean mIsValidDevice = false;

    private TextView mTextView = null;

    private Button mTestButton = null;

    /**
     * Created during field initialisation, so it is bound to the looper of the thread that
     * constructs the activity; both the click and the retry loop run through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MmiLog.info(TAG, "handleMessage, message id: ", msg.what);
            switch (msg.what) {
                case MSG_CHECK_CHARGE_TEST_RESULT:
                // Shows how many retries have passed before each read; the first message, sent by
                // the click, shows 0.
                String hint = String.format(Locale.ENGLISH,
                        getString(R.string.test_time_count), mTestCount);
                updateHintText(hint);
                checkChargeTestResult();
                break;
                default:
                    MmiLog.error(TAG, "Illegal message id");
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initTestParameter always returns true, so only an empty case list keeps the test from
        // starting.
        if (initTestParameter() && mTestCaseList.size() > 0) {
            MmiLog.info(TAG, "initTestParameter is ok");
            startChargeTest();
        } else {
            MmiLog.error(TAG, "initTestParameter is failed");
        }
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // A second call, for example setTestFailed after an earlier stop, returns here without
        // touching the observer or the handler.
        if (mIsNeedStop) {
            MmiLog.warn(TAG, "Test item has been stopped");
            return;
        }
        mIsNeedStop = true;
        mTestCount = 0;
        mSmartHolderObserver.stopObserving();
        // Drops any pending retry so no further chip read runs after the stop.
        mHandler.removeMessages(MSG_CHECK_CHARGE_TEST_RESULT);
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Pressing power fails only the running case, with an error code specific to that
        // accessory.
        switch (mCurrentTestItem) {
            case STYLUS_WIRELESS_CHARGE:
                setTestFailed(MmiErrorCode.STYLUS_WIRELESS_CHARGE_POWER_KEY_IS_PRESSED,
                        getString(R.string.press_power_key_failed));
            break;
            case KEYPAD_WIRELESS_CHARGE:
                setTestFailed(MmiErrorCode.KEYPAD_WIRELESS_CHARGE_POWER_KEY_IS_PRESSED,
                        getString(R.string.press_power_key_failed));
            break;
            default:
                MmiLog.error(TAG, "not support this accessory type");
            break;
        }
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // isTestFinished becomes true when checkChargeTestResult records a success; until then a
        // toast is shown instead of advancing.
        if (MmiItemManager.isTestFinished()) {
            mCurrentTestIndex = getTestCase(NEXT_TEST_CASE);
            MmiLog.info(TAG, "mCurrentAccessoryId: ", mCurrentTestIndex);
            // CHARGE_ID_ERROR means no later case remains, so the observer is stopped and the
            // activity ends with RESULT_OK.
            if (mCurrentTestIndex == CHARGE_ID_ERROR) {
                stopTestItem();
                setResult(RESULT_OK);
                finish();
            } else {
                // Removes the old retry loop before the next case starts, so it cannot read
                // against the new case.
                mHandler.removeMessages(MSG_CHECK_CHARGE_TEST_RESULT);
                startChargeTest();
            }
        } else {
            showUncompletedToast();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        MmiLog.info(TAG, "onKeyDown, keyCode: ", keyCode);
        // Repeats are consumed without action, so holding a key steps back only once.
        if (event == null || event.getRepeatCount() > 0) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mCurrentTestItem = getTestCase(PREVIOUS_TEST_CASE);
            MmiLog.info(TAG, "mCurrentAccessoryId: ", mCurrentTestItem);
            if (mCurrentTestItem != CHARGE_ID_ERROR) {
                mHandler.removeMessages(MSG_CHECK_CHARGE_TEST_RESULT);
                startChargeTest();
                return true;
            } else {
                MmiLog.info(TAG, "charge test finished, go to the previous test");
                stopTestItem();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean initTestParameter() {
        MmiLog.info(TAG, "initTestParameter");
        mTestCaseList.clear();
        mCurrentDeviceArray.clear();
        if (MmiItemManager.isExistTestItem(getString(R.string.stylus_wireless_charge_test))) {
            mTestCaseList.add(STYLUS_WIRELESS_CHARGE);
            mCurrentDeviceArray.put(STYLUS_WIRELESS_CHARGE, STYLUS_DEVICE_NO);
        }
        if (MmiItemManager.isExistTestItem(getString(R.string.keypad_wireless_charge_test))) {
            mTestCaseList.add(KEYPAD_WIRELESS_CHARGE);
            mCurrentDeviceArray.put(KEYPAD_WIRELESS_CHARGE, KEYPAD_DEVICE_NO);
        }
        // When isFromPreviousTest is true the run begins at the first case; otherwise it begins at
        // the last, e.g. index 1 (keypad) when both cases exist.
        if (MmiItemManager.isFromPreviousTest()) {
            mCurrentTestIndex = CURRENT_TEST_CASE;
        } else {
            mCurrentTestIndex = mTestCaseList.size() - 1;
        }
        MmiLog.info(TAG, "mCurrentTestIndex: ", mCurrentTestIndex);
        return true;
    }

    private void startChargeTest() {
        MmiLog.info(TAG, "startChargeTest");
        mIsNeedStop = false;
        mTestCount = 0;
        // The observer is stopped before the shared state is reset, and the reset holds the same
        // monitor that onUEvent locks. This keeps a late event for the old case from being counted
        // against the new one.
        mSmartHolderObserver.stopObserving();
        synchronized (mSmartHolderObserver) {
            mCurrentTestItem = mTestCaseList.get(mCurrentTestIndex);
            mDeviceNumber = 0;
            mIsValidDevice = false;
        }
        updateLayout();
        clearAccessoryWirelessChargeTestResult();
        // Started only after the reset, so a case counts only connect events that arrive from now
        // on.
        mSmartHolderObserver.startObserving(HN_CONNECT_STATE_INFO);
    }

    private void updateLayout() {
        // The layout is inflated again for every case, so the views and the click listener are
        // replaced each time.
        setContentView(R.layout.accessory_wireless_charge_test);
        mTextView = findViewById(R.id.wireless_reverse_test_hint);
        if (mTextView == null) {
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return;
        }
        mTestButton = findViewById(R.id.test_button);
        if (mTestButton == null) {
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return;
        }
        mTestButton.setText(R.string.click_to_start);
        mTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MmiLog.info(TAG, "button is clicked");
                // The first check runs at once; the button is then disabled and turned red so a
                // second click cannot start a parallel loop.
                mHandler.sendEmptyMessage(MSG_CHECK_CHARGE_TEST_RESULT);
                updateButton(true);
            }
        });
    }

    private void updateHintText(String text) {
        if (mTextView == null) {
            MmiLog.error(TAG, "updateHintText failed, TextView is null");
            return;
        }
        MmiLog.info(TAG, "updateHintText, text: ", text);
        mTextView.setText(text);
    }

    private void updateButton(boolean isToCheck) {
        if (mTestButton == null) {
            MmiLog.error(TAG, "updateButton failed, Button is null");
            return;
        }
        if (isToCheck) {
            mTestButton.setEnabled(false);
            mTestButton.setBackgroundColor(Color.RED);
        } else {
            mTestButton.setEnabled(true);
            mTestButton.setBackgroundColor(Color.GREEN);
        }
    }

    private final UEventObserver mSmartHolderObserver = new UEventObserver() {
        @Override
        public void onUEvent(UEventObserver.UEvent event) {
            if (event == null) {
                MmiLog.error(TAG, "onUEvent is null");
                return;
            }
            String deviceNo = event.get(HN_DEVICE_NO);
            String deviceState = event.get(HN_DEVICE_STATE);
            synchronized (this) {
                // An event without DEVICENO keeps the previous number; an unparseable number
                // becomes -1, which matches no case.
                if (!TextUtils.isEmpty(deviceNo)) {
                    mDeviceNumber = MmiCommonUtil.parseInt(deviceNo, -1);
                }
                MmiLog.info(TAG, "onUEvent: get event: ", event.toString(), " deviceNo: ",
                        mDeviceNumber);
                // Validity is only ever set here, never cleared, so a later disconnect event does
                // not undo it within the same case.
                if (mDeviceNumber == mCurrentDeviceArray.get(mCurrentTestItem)
                    && HN_DEVICE_STATE_CONNECT.equals(deviceState)) {
                    mIsValidDevice = true;
                }
            }
        }
    };

    private void checkChargeTestResult() {
        if (mCurrentTestItem == CHARGE_ID_ERROR) {
            MmiLog.error(TAG, "Invalid accessory id");
            return;
        }
        // The node is chosen by case id, e.g. case 1 (keypad) reads the wireless_tx_test node.
        String chipValue = MmiNativeManager.getPowerState(mCheckChargeNodes[mCurrentTestItem]);
        if (TextUtils.isEmpty(chipValue)) {
            MmiLog.error(TAG, "checkChargeTestResult failed for NULL result");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, chipValue);
            return;
        }
        MmiLog.info(TAG, "checkChargeTestResult, chipValue: ", chipValue);
        // An unparseable value becomes -1, which never equals a success code and so counts as a
        // miss.
        int chipResult = MmiCommonUtil.parseInt(chipValue.trim(), -1);
        // Both the chip value and a connect event for the right accessory are required; either
        // alone just schedules another read.
        if (chipResult == mSuccessCodes[mCurrentTestItem] && mIsValidDevice) {
            MmiLog.info(TAG, "Wireless reverse charge test success, itemId: ", mCurrentTestItem);
            MmiItemManager.setTestFinished();
            startNextTestItem();
        } else if (++mTestCount <= MAX_TRY_COUNT) {
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_CHARGE_TEST_RESULT,
                    CHECK_CHARGER_RESULT_DELAY_TIME);
        } else {
            MmiLog.error(TAG, "Wireless reverse charge test overtime, itemId: ", mCurrentTestItem);
            setTestFailed(MmiErrorCode.WIRELESS_REVERSE_CHARGE_TEST_OVERTIME, chipValue);
        }
    }

    private void clearAccessoryWirelessChargeTestResult() {
        MmiLog.info(TAG, "clearAccessoryWirelessChargeTestResult, mCurrentTestId: ",
                mCurrentTestIndex);
        switch (mCurrentTestItem) {
            case STYLUS_WIRELESS_CHARGE:
                updateHintText(getString(R.string.stylus_wireless_charge_test));
                setTitle(R.string.stylus_wireless_charge_test);
                // Clears the stored result so the outcome of an earlier case does not carry over.
                MmiItemManager.clearTestResult(this);
            break;
            case KEYPAD_WIRELESS_CHARGE:
                updateHintText(getString(R.string.keypad_wireless_charge_test));
                setTitle(R.string.keypad_wireless_charge_test);
                MmiItemManager.clearTestResult(this);
            break;
            default:
                MmiLog.error(TAG, "Not support this accessory type");
                setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            break;
        }
    }

    private int getTestCase(int typeCase) {
        // An empty list yields CHARGE_ID_ERROR for every request type.
        if (MmiCommonUtil.isListEmpty(mTestCaseList)) {
            MmiLog.error(TAG, "getTestCase failed, ths list is empty");
            return CHARGE_ID_ERROR;
        }
        int caseSum = mTestCaseList.size();
        MmiLog.info(TAG, "getTestCase, type: ", typeCase, " caseSum: ", caseSum);
        switch (typeCase) {
            case CURRENT_TEST_CASE:
                return mTestCaseList.get(mCurrentTestIndex);
            case PREVIOUS_TEST_CASE:
                // Moves the index only when a case exists, e.g. list [0, 1] at index 1 moves to
                // index 0 and returns 0; at index 0 it returns -1 and the index stays put.
                if (mCurrentTestIndex > 0) {
                    mCurrentTestIndex--;
                    return mTestCaseList.get(mCurrentTestIndex);
                } else {
                    return CHARGE_ID_ERROR;
                }
            case NEXT_TEST_CASE:
                // With list [0, 1] at index 0 this moves to 1 and returns 1; at index 1 it returns
                // -1 without moving.
                if (mCurrentTestIndex < caseSum - 1) {
                    mCurrentTestIndex++;
                    return mTestCaseList.get(mCurrentTestIndex);
                } else {
                    return CHARGE_ID_ERROR;
                }
            default:
                MmiLog.error(TAG, "type is not supported, just return charge id error");
                return CHARGE_ID_ERROR;
        }
    }

    private void setTestFailed(int errorCode, CharSequence errorInfo) {
        MmiLog.error(TAG, "setTestFailed, errorCode: ", errorCode, " errorInfo: ", errorInfo);
        // Stops the observer and pending reads before the failure is reported.
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode, errorInfo);
    }
}
