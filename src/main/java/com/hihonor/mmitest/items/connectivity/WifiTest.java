/*
 * Factory test activity that passes once a Wi-Fi scan shows access points. When entered within a
 * test sequence, it clears the previous result, binds three hint views, resets the wlan version
 * check count, and requires Wi-Fi to be enabled or enabling. It then posts START_WIFI_TEST to
 * mHandler; entered otherwise, it only shows the stored result. Each message runs startWiFiTest,
 * which re-reads scan results once per second while updating the attempt number and countdown,
 * until an AP is found. At that point the item is marked finished and the next item starts.
 * stopTestItem removes pending messages, which ends polling, and mIsShouldStopTest makes that
 * cleanup run once.
 */
package com.hihonor.mmitest.items.connectivity;

import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiCommonUtil.MmiWifiScanResult;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.List;

/**
 * main test item for wifi test
 */
public class WifiTest extends BaseActivity {
    private static final String TAG = "WifiTest";
    /**
     * Property key; when the feature is supported, both a 5 GHz and a 2.4 GHz AP must be present.
     */
    private static final String FEATURE_WIFI_5G = "ro.mmi.support_wifi_5g";
    /**
     * Number of one-second polls shown as one attempt in the try counter and countdown.
     */
    private static final int COUNT_DOWN_TIME = 30;
    /**
     * The band bounds are compared exclusively. For example, 2412 passes the 2.4 GHz check and
     * 5180 passes the 5 GHz check, while exactly 2400 or 5000 would fail.
     */
    private static final int MIN_FREQ_FOR_WIFI_5G = 5000;
    private static final int MAX_FREQ_FOR_WIFI_5G = 6000;
    private static final int MIN_FREQ_FOR_WIFI_2P4G = 2400;
    private static final int MAX_FREQ_FOR_WIFI_2P4G = 2500;
    /**
     * With a limit of 0, a single failed wlan version check fails the test.
     */
    private static final int MAX_COUNT_WLAN_VERSION_CHECK_FAILED = 0;

    private static final int START_WIFI_TEST = 0;
    private static final long CHECK_WIFI_TEST_RESULT_DELAY_TIME = 1000;
    private TextView mTextView = null;
    private TextView mTryTimes = null;
    private TextView mCountDown = null;
    /**
     * Set on the first stopTestItem call, so later calls return early.
     */
    private boolean mIsShouldStopTest = false;
    /**
     * Count of polls made so far without finding an AP; it drives the attempt and countdown text.
     */
    private int mCountDownTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only an entry from the test sequence runs a fresh scan; otherwise the stored result is
        // shown.
        if (MmiItemManager.isFromPreviousTest()) {
            MmiItemManager.clearTestResult(this);
            if (initTestParameter()) {
                MmiLog.info(TAG, "init test parameter success");
            } else {
                MmiLog.error(TAG, "init test parameter fail");
            }
        } else {
            showTestResult();
        }
    }

    @Override
    protected void stopTestItem() {
        if (mIsShouldStopTest) {
            MmiLog.warn(TAG, "stopTestItem ignore, item has been stopped");
            return;
        }
        mIsShouldStopTest = true;
        // Removing queued START_WIFI_TEST messages stops the polling loop.
        mHandler.removeMessages(START_WIFI_TEST);
        super.stopTestItem();
    }

    /**
     * Terminate the current test item according to the status of the power key
     */
    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        stopTestItem();
        MmiItemManager.setTestResult(this,
                MmiErrorCode.WIFI_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, WifiTest is finished.");
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    /**
     * wlan version check, initialization parameters when enter item test
     */
    private boolean initTestParameter() {
        MmiLog.info(TAG, "initTestParameter");
        setContentView(R.layout.list_info);
        mTextView = findViewById(R.id.text);
        if (mTextView == null) {
            MmiLog.error(TAG, "initTestParameter fail, mTextView is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        mTryTimes = findViewById(R.id.try_times);
        if (mTryTimes == null) {
            MmiLog.error(TAG, "initTestParameter fail, mTryTimes is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        mCountDown = findViewById(R.id.time_countdown);
        if (mCountDown == null) {
            MmiLog.error(TAG, "initTestParameter fail, mCountDown is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        // Sets the shared wlan version check count to 0 before polling begins.
        MmiCommonUtil.setWlanVersionCheckCount(0);
        WifiManager wifiManager = (WifiManager) this.getSystemService(WIFI_SERVICE);
        if (wifiManager == null) {
            MmiLog.error(TAG, "initTestParameter fail, wifiManager is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        int wifiState = wifiManager.getWifiState();
        MmiLog.info(TAG, "initTestParameter, wifiState: ", wifiState);
        // Only ENABLED or ENABLING is accepted. ENABLING is allowed because results are polled
        // repeatedly; any other state fails with a software error.
        if (!(wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING)) {
            MmiLog.error(TAG, "initTestParameter fail, wifi state error");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        // The first check runs as soon as the handler processes the message, without any delay.
        mHandler.sendEmptyMessage(START_WIFI_TEST);
        return true;
    }

    /**
     * startWiFiTest
     */
    private void startWiFiTest() {
        if (MmiCommonUtil.getWlanVersionFailCount() > MAX_COUNT_WLAN_VERSION_CHECK_FAILED) {
            MmiLog.error(TAG, "startWiFiTest fail, wlan version check failed");
            setTestFailed(MmiErrorCode.WIFI_WLAN_VERSION_CHECK_FAILED);
            return;
        }
        // Returning here does not reschedule, so polling ends without a result.
        if (mTextView == null || mTryTimes == null || mCountDown == null) {
            MmiLog.error(TAG, "startWiFiTest fail, some hint text views are null");
            return;
        }
        List<MmiWifiScanResult> resultsList = MmiCommonUtil.getWifiAddressSet();
        boolean isWifiFound = isWifiApFound(resultsList);
        MmiLog.info(TAG, "startWiFiTest, isWifiFound: ", isWifiFound);
        if (!isWifiFound) {
            MmiLog.info(TAG, "startWiFiTest, mCountDownTime: ", mCountDownTime);
            mTextView.setText(R.string.wifi_discoverying);
            // Worked values: at count 0 the try text shows 1; counts 1 to 29 show a countdown of
            // 29 down to 1; count 30 shows try 2. The countdown text is not updated on attempt
            // boundaries.
            if (mCountDownTime % COUNT_DOWN_TIME == 0) {
                // Substitutes "%s" in the resource text literally instead of formatting it.
                mTryTimes.setText(getString(R.string.try_times).replace("%s",
                        String.valueOf((mCountDownTime / COUNT_DOWN_TIME) + 1)));
            } else {
                mCountDown.setText(String.valueOf(COUNT_DOWN_TIME - (mCountDownTime % COUNT_DOWN_TIME)));
            }
            ++mCountDownTime;
            mHandler.sendEmptyMessageDelayed(START_WIFI_TEST, CHECK_WIFI_TEST_RESULT_DELAY_TIME);
            return;
        }
        // Marking the item finished first makes startNextTestItem see isTestFinished, so it closes
        // with RESULT_OK.
        MmiItemManager.setTestFinished();
        startNextTestItem();
    }

    /**
     * show test result
     */
    private void showTestResult() {
        MmiLog.info(TAG, "showTestResult");
        // The stored error code is looked up by this item's wifi_test display name.
        int errorCode = MmiItemManager.getErrorCode(getString(R.string.wifi_test));
        if (errorCode != 0) {
            MmiLog.error(TAG, "showTestResult, wifi test fail for error code: ", errorCode);
            MmiItemManager.setTestResult(this, errorCode);
        } else {
            setContentView(R.layout.test_pass);
            MmiItemManager.setTestFinished();
        }
    }

    /**
     * set test failed
     *
     * @param errorCode the error code
     */
    private void setTestFailed(int errorCode) {
        MmiLog.error(TAG, "setTestFailed, errorCode: ", errorCode);
        // Stopping first removes any pending poll, so no later scan can mark a failed item as
        // finished.
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode);
    }

    /**
     * Check if wifi ap exist in fix freq range
     *
     * @param list scan results list
     * @param min min freq value
     * @param max max freq value
     * @return true for yes;false for no;
     */
    private boolean existWifiApInFixFreqRange(List<MmiWifiScanResult> list, int min, int max) {
        if (MmiCommonUtil.isListEmpty(list)) {
            MmiLog.error(TAG, "existWifiApInFixFreqRange false, scan result list is empty");
            return false;
        }
        for (MmiWifiScanResult scanResult : list) {
            // Null entries are skipped, and the first match in range returns true.
            if (scanResult != null
                    && scanResult.frequency > min
                    && scanResult.frequency < max) {
                MmiLog.info(TAG, "existWifiApInFixFreqRange true, there is frequency in [",
                        min, ", ", max, "], ScanResult is ",  scanResult);
                return true;
            }
        }
        MmiLog.warn(TAG, "existWifiApInFixFreqRange false, there is frequency in [",
                min, ", ", max, "]");
        return false;
    }

    /**
     * check whether wifi AP is found
     *
     * @param list wifi scan result list
     * @return true if wifi ap found
     */
    private boolean isWifiApFound(List<MmiWifiScanResult> list) {
        if (MmiCommonUtil.isListEmpty(list)) {
            MmiLog.error(TAG, "isWifiApFound false, scan result list is null");
            return false;
        }
        // With 5G support, both bands are required. For example, a list holding only 2437 finds
        // 2.4 GHz but not 5 GHz, so polling continues.
        if (MmiPropertyManager.isFeatureSupported(FEATURE_WIFI_5G, false)) {
            MmiLog.info(TAG, "isWifiApFound, 5g wifi need to check");
            boolean isWifi5GApFound =
                    existWifiApInFixFreqRange(list, MIN_FREQ_FOR_WIFI_5G, MAX_FREQ_FOR_WIFI_5G);
            boolean isWifi2P4GApFound =
                    existWifiApInFixFreqRange(list, MIN_FREQ_FOR_WIFI_2P4G, MAX_FREQ_FOR_WIFI_2P4G);
            return isWifi5GApFound && isWifi2P4GApFound;
        }
        // Without 5G support, any non-empty list counts as found; since the empty case already
        // returned, this is true here.
        return list.size() > 0;
    }

    /**
     * Created with no Looper argument, so it uses the looper of the thread that builds the
     * activity. Therefore startWiFiTest and its view updates run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, message is null");
                return;
            }
            MmiLog.info(TAG, "handleMessage, message id: ", msg.what);
            // Message codes other than START_WIFI_TEST are logged and ignored.
            if (msg.what == START_WIFI_TEST) {
                startWiFiTest();
            }
        }
    };
}
