/*
 * Runs a Wi-Fi test in the background. It turns the adapter on if it is off, scans repeatedly and
 * hands each batch of scan results to MmiCommonUtil.recordWifiDevice. A receiver feeds Wi-Fi state
 * broadcasts into checkWifiState, which schedules scans on the main-thread handler. It also starts
 * polling /dev/wlanfty_ver once a second on a separate HandlerThread, for at most 20 reads,
 * updating counters in MmiCommonUtil. onCreate does the setup, and onDestroy stops the scan loop,
 * quits the thread and puts the adapter back in its starting on/off state.
 */
package com.hihonor.mmitest.items.connectivity;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiFileUtil;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.List;

/**
 * wifi test service
 *
 */
public class WifiTestService extends Service {
    private static final String TAG = "WifiTestService";

    /**
     * Name of the system property whose integer value sets the rescan period in milliseconds.
     */
    private static final String CONFIG_WIFI_SCAN_MAX_DELAY_TIME = "ro.mmi.max_scan_delay_time";

    private static final int MSG_START_SCAN = 0;

    private static final int MSG_ENABLE_ADAPTER = 1;

    private static final int MSG_DISABLE_ADAPTER = 2;

    private static final int MSG_CHECK_WLAN_VERSION = 3;

    /**
     * Passed as the default to MmiPropertyManager.getIntResult for MAX_SCAN_DELAY_TIME. With this
     * value startScan runs every 6000 ms, about ten scans a minute.
     */
    private static final int WIFI_SCAN_DELAY_TIME_MAX = 6000;

    // scan wifi device delay time
    private static final int MAX_SCAN_DELAY_TIME = MmiPropertyManager.getIntResult(
        CONFIG_WIFI_SCAN_MAX_DELAY_TIME, WIFI_SCAN_DELAY_TIME_MAX);

    /**
     * Null until initTestParameter gets the system service. Every adapter and scan call checks it
     * first.
     */
    private WifiManager mWifiManager = null;

    private IntentFilter mFilter = new IntentFilter();

    /**
     * Created and started in initTestParameter, and quit either in onDestroy or by itself after
     * its 20th version read.
     */
    private WlanVersionCheckThread mWlanVersionCheckThread = null;

    /**
     * Bound to the version-check thread's looper, with that thread as its callback, so
     * MSG_CHECK_WLAN_VERSION messages run off the main thread.
     */
    private Handler mWlanVersionCheckHandler = null;

    // initial wifi state
    private int mWifiState = 1;

    /**
     * Built without an explicit looper, so it runs on the thread that creates the service (the
     * main thread). Scans and adapter toggles run there, never on the version-check thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }
            MmiLog.info(TAG, "handleMessage, message id: ", msg.what);
            switch (msg.what) {
                case MSG_START_SCAN:
                    startScan();
                    break;
                case MSG_ENABLE_ADAPTER:
                    setWifiEnableState(true);
                    break;
                case MSG_DISABLE_ADAPTER:
                    setWifiEnableState(false);
                    break;
                default:
                    MmiLog.error(TAG, "handleMessage ignore, do not support this message");
                    break;
            }
        }
    };

    /**
     * Scan-result broadcasts are fetched and recorded. State broadcasts go through the same
     * checkWifiState used at startup, so after MSG_ENABLE_ADAPTER turns the adapter on, the later
     * ENABLED broadcast is what starts scanning.
     */
    private BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                MmiLog.error(TAG, "onReceive fail, intent is null");
                return;
            }
            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                if (mWifiManager == null) {
                    MmiLog.error(TAG, "onReceive fail, mWifiManager is null");
                    return;
                }
                List<ScanResult> scanResults = mWifiManager.getScanResults();
                MmiCommonUtil.recordWifiDevice(scanResults);
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // If the extra is missing, the default WIFI_STATE_UNKNOWN falls into
                // checkWifiState's default branch and is only logged.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_UNKNOWN);
                MmiLog.info(TAG, "onReceive, state: ", state);
                checkWifiState(state);
            } else {
                MmiLog.error(TAG, "onReceive ignore, do not deal with this action");
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        MmiLog.info(TAG, "onCreate");
        wifiExtraInitilize();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MmiLog.info(TAG, "onDestroy");
        if (mWifiReceiver != null) {
            unregisterReceiver(mWifiReceiver);
        } else {
            MmiLog.error(TAG, "mWifiReceiver is null");
        }

        // Clearing pending scan and enable messages first keeps the main handler from rescanning
        // or turning the adapter back on after teardown. resetWifiState then applies the final
        // adapter state.
        mHandler.removeMessages(MSG_START_SCAN);
        mHandler.removeMessages(MSG_ENABLE_ADAPTER);
        mHandler.removeMessages(MSG_CHECK_WLAN_VERSION);
        if (mWlanVersionCheckThread != null) {
            mWlanVersionCheckThread.quit();
        }
        resetWifiState();
    }

    private void wifiExtraInitilize() {
        // The receiver is registered only when setup succeeds. On failure no broadcasts arrive, so
        // no scan loop starts.
        if (initTestParameter()) {
            MmiLog.info(TAG, "init test parameter success");
            registerReceiver();
            return;
        }
        MmiLog.error(TAG, "init test parameter fail");
    }

    /**
     * Starts the thread before calling getLooper, because HandlerThread.getLooper waits for a
     * started thread's looper and a handler needs it. Resets both version counters, then reads the
     * current adapter state and acts on it at once. That may queue an enable or start the scan and
     * version-check loops before the receiver is even registered.
     */
    private boolean initTestParameter() {
        MmiLog.info(TAG, "initTestParameter");
        mWlanVersionCheckThread = new WlanVersionCheckThread("MMIWifiTestThread");
        try {
            mWlanVersionCheckThread.start();
        } catch (IllegalThreadStateException e) {
            MmiLog.error(TAG, "initTestParameter fail, mWlanVersionCheckThread is in illegal state");
            return false;
        }
        mWlanVersionCheckHandler = new Handler(mWlanVersionCheckThread.getLooper(), mWlanVersionCheckThread);
        MmiCommonUtil.setWlanVersionCheckCount(0);
        MmiCommonUtil.setWlanVersionFailCount(0);
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (mWifiManager == null) {
            MmiLog.error(TAG, "initTestParameter fail, mWifiManager is null");
            return false;
        }
        // Saved so that resetWifiState can restore this starting state when the service is
        // destroyed.
        mWifiState = mWifiManager.getWifiState();
        checkWifiState(mWifiState);
        return true;
    }

    private void registerReceiver() {
        if (mFilter == null) {
            MmiLog.error(TAG, "registerReceiver fail, mFilter is null");
            return;
        }
        MmiLog.info(TAG, "registerReceiver");
        mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(mWifiReceiver, mFilter);
    }

    /**
     * Maps an adapter state to an action. DISABLED queues an enable request. ENABLED starts a scan
     * and a version check. ENABLING and every other state are only logged, because the ENABLED
     * broadcast that follows will trigger the work.
     */
    private void checkWifiState(int state) {
        MmiLog.info(TAG, "checkWifiState, state: ", state);
        switch (state) {
            case WifiManager.WIFI_STATE_ENABLING:
                MmiLog.info(TAG, "checkWifiState, wifi state is enabling");
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                // Removing a queued scan before sending a fresh one keeps only one scan message
                // pending. This matters because repeated ENABLED broadcasts would otherwise stack
                // up parallel rescan loops.
                if (mHandler.hasMessages(MSG_START_SCAN)) {
                    mHandler.removeMessages(MSG_START_SCAN);
                }
                mHandler.sendEmptyMessage(MSG_START_SCAN);
                if (mWlanVersionCheckHandler != null) {
                    // Each ENABLED event posts another check. checkWlanVersion also removes a
                    // queued check before rescheduling, so only one stays pending.
                    mWlanVersionCheckHandler.sendEmptyMessage(MSG_CHECK_WLAN_VERSION);
                }
                break;
            case WifiManager.WIFI_STATE_DISABLED:
                mHandler.sendEmptyMessage(MSG_ENABLE_ADAPTER);
                break;
            default:
                MmiLog.error(TAG, "checkWifiState ignore, invalid state");
                break;
        }
    }

    private void setWifiEnableState(boolean isEnable) {
        if (mWifiManager == null) {
            MmiLog.error(TAG, "setWifiEnableState fail, mWifiManager is null");
            return;
        }
        mWifiManager.setWifiEnabled(isEnable);
    }

    private void resetWifiState() {
        // Enabled or enabling at start means the adapter is left on. Any other starting state
        // turns it off. For example, if the test began with Wi-Fi disabled and the service enabled
        // it, onDestroy disables it again.
        boolean isWifiStateEnabled = (mWifiState == WifiManager.WIFI_STATE_ENABLED) || (mWifiState == WifiManager.WIFI_STATE_ENABLING);
        MmiLog.info(TAG, "resetWifiState, isWifiStateEnabled: ", isWifiStateEnabled);
        setWifiEnableState(isWifiStateEnabled);
    }

    /**
     * A self-rescheduling loop. Each call asks for a scan and queues the next one
     * MAX_SCAN_DELAY_TIME later, replacing any already queued. Results arrive asynchronously
     * through SCAN_RESULTS_AVAILABLE_ACTION.
     */
    private void startScan() {
        if (mWifiManager == null) {
            MmiLog.error(TAG, "startScan fail, mWifiManager is null");
            return;
        }
        MmiLog.info(TAG, "startScan");
        mWifiManager.startScan();
        if (mHandler.hasMessages(MSG_START_SCAN)) {
            mHandler.removeMessages(MSG_START_SCAN);
        }
        mHandler.sendEmptyMessageDelayed(MSG_START_SCAN, MAX_SCAN_DELAY_TIME);
    }

    /**
     * A HandlerThread that also acts as the Callback of mWlanVersionCheckHandler, so its
     * handleMessage runs on this thread's own looper.
     */
    private class WlanVersionCheckThread extends HandlerThread implements Handler.Callback {
        /**
         * Gap in milliseconds between version reads. With the cap of 20 in checkWlanVersion,
         * polling lasts about 20 seconds.
         */
        private static final long CHECK_WLAN_VERSION_DELAY_TIME = 1000;

        private WlanVersionCheckThread(String name) {
            super(name);
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return true;
            }
            MmiLog.info(TAG, "WlanVersionCheckThread, handle message id: ", msg.what);
            switch (msg.what) {
                case MSG_CHECK_WLAN_VERSION:
                    checkWlanVersion();
                    break;
                default:
                    break;
            }
            return true;
        }

        private void checkWlanVersion() {
            // Once the shared check count reaches 20, the thread quits its own looper. No further
            // checks are scheduled in this run, because initTestParameter is the only place the
            // count is reset.
            if (MmiCommonUtil.getWlanVersionCheckCount() >= 20) {
                MmiLog.info(TAG, "Check Wlan version has been over 20 times, do nothing");
                if (mWlanVersionCheckThread != null && mWlanVersionCheckThread.isAlive()) {
                    mWlanVersionCheckThread.quit();
                }
                return;
            }
            // The count rises before the read, so a read that returns nothing still uses one of
            // the 20 attempts.
            MmiCommonUtil.setWlanVersionCheckCount(MmiCommonUtil.getWlanVersionCheckCount() + 1);
            String wlanVersionState = MmiFileUtil.readFile("/dev/wlanfty_ver");
            MmiLog.info(TAG, "Wlan version state: ", wlanVersionState);
            // Any nonzero parsed value increments the fail counter. The counter is never reset
            // within a run.
            int version = MmiCommonUtil.parseInt(wlanVersionState, 0);
            if (version != 0) {
                MmiCommonUtil.setWlanVersionFailCount(MmiCommonUtil.getWlanVersionFailCount() + 1);
            }

            if (mWlanVersionCheckHandler == null) {
                MmiLog.error(TAG, "checkWlanVersion mWlanVersionCheckHandler is null");
                return;
            }

            // Replacing any queued check keeps a single pending poll, even when checkWifiState
            // posts an extra immediate check.
            if (mWlanVersionCheckHandler.hasMessages(MSG_CHECK_WLAN_VERSION)) {
                mWlanVersionCheckHandler.removeMessages(MSG_CHECK_WLAN_VERSION);
            }
            mWlanVersionCheckHandler.sendEmptyMessageDelayed(MSG_CHECK_WLAN_VERSION, CHECK_WLAN_VERSION_DELAY_TIME);
        }
    }
}
