/*
 * Runs in the background to keep Bluetooth discovery going until a device is found, and records
 * the address of each found device through MmiCommonUtil. On creation it notes whether the adapter
 * was enabled, registers for found, state-changed and discovery-finished broadcasts, and checks
 * the adapter 2 seconds later. An enabled adapter starts scanning at once. A disabled one is
 * enabled, and scanning starts when STATE_ON arrives. Discovery that ends without a find is
 * restarted, and an adapter that turns off is enabled again. onDestroy unregisters the receiver
 * and sets the adapter back to its state at creation.
 */
package com.hihonor.mmitest.items.connectivity;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * Bluetooth test.
 *
 */
public class BluetoothTestService extends Service {
    private static final long CHECK_BT_STATE_DELAY_TIME = 2000;
    private static final int CHECK_TIMES_MAX = 0;
    private static final int CHECK_ADAPTER_STATE = 0;
    private static final String TAG = "BluetoothTestService";

    private int mCheckTimes = 0;
    /**
     * Adapter state noted at creation; onDestroy enables or disables the adapter to match it.
     */
    private boolean mIsBluetoothEnabled = false;
    /**
     * Set once the check finds the adapter off and asks for it to be enabled.
     */
    private boolean mIsBtStateChecked = false;
    /**
     * True after a device is found and discovery is cancelled. It stops ACTION_DISCOVERY_FINISHED
     * from restarting the scan, and startScanning clears it.
     */
    private boolean mIsBluetoothDiscovered = false;
    private BluetoothAdapter mBluetoothAdapter = null;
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
            if (msg.what == CHECK_ADAPTER_STATE) {
                checkAdapterStatus();
            } else {
                MmiLog.error(TAG, "handleMessage, do not support this message");
            }
        }
    };
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        /**
         * handle receive.
         *
         * @param context context
         * @param intent  intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                MmiLog.error(TAG, "onReceive, intent is null");
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                MmiLog.error(TAG, "onReceive, action is null");
                return;
            }
            MmiLog.info(TAG, "onReceive, action: ", action);
            switch (action) {
                case BluetoothDevice.ACTION_FOUND:
                    updateAddressList(intent);
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    // Discovery ends either on its own or because stopScanning cancelled it. Only
                    // the first case restarts scanning, since stopScanning sets
                    // mIsBluetoothDiscovered before cancelling.
                    if (!mIsBluetoothDiscovered) {
                        startScanning();
                    }
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra defaults to BluetoothAdapter.ERROR, which setBluetoothState
                    // only logs.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    setBluetoothState(state);
                    break;
                default:
                    MmiLog.warn(TAG, "onReceive, do not deal with this action");
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MmiLog.info(TAG, "onCreate");
        if (initParameters()) {
            MmiLog.info(TAG, "onCreate, initParameters ok");
        } else {
            MmiLog.error(TAG, "onCreate, initParameters fail");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MmiLog.info(TAG, "onDestroy");
        // The receiver is registered only when an adapter exists, so the same check guards
        // unregistering.
        if (mBluetoothAdapter != null) {
            unregisterReceiver(mReceiver);
        }
        mHandler.removeMessages(CHECK_ADAPTER_STATE);
        // Sets the adapter back to its state at creation, so an adapter that started off is
        // disabled again even if this service enabled it.
        setBluetoothAdapter(mIsBluetoothEnabled);
    }

    private boolean initParameters() {
        MmiLog.info(TAG, "initParameters");
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (isBluetoothAdapterNull()) {
            return false;
        }
        mIsBluetoothEnabled = isAdapterEnabled();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);
        mHandler.sendEmptyMessageDelayed(CHECK_ADAPTER_STATE, CHECK_BT_STATE_DELAY_TIME);
        return true;
    }

    private void checkAdapterStatus() {
        MmiLog.info(TAG, "checkAdapterStatus, mIsBtStateChecked: ", mIsBtStateChecked,
                ", mCheckTimes: ", mCheckTimes);
        if (isAdapterEnabled()) {
            if ((!mIsBtStateChecked) && (mCheckTimes < CHECK_TIMES_MAX)) {
                mCheckTimes = mCheckTimes + 1;
                mHandler.sendEmptyMessageDelayed(CHECK_ADAPTER_STATE, CHECK_BT_STATE_DELAY_TIME);
            }
            // An enabled adapter scans right away; a disabled one is enabled in the else branch,
            // and its scan waits for the STATE_ON broadcast handled in setBluetoothState.
            startScanning();
        } else {
            setBluetoothAdapter(true);
            mIsBtStateChecked = true;
        }
    }

    private boolean isAdapterEnabled() {
        // The short-circuit keeps isEnabled from being called on a null adapter, and a null
        // adapter counts as disabled.
        boolean isAdapterEnabled = (!isBluetoothAdapterNull()) && (mBluetoothAdapter.isEnabled());
        MmiLog.info(TAG, "isAdapterEnabled, isAdapterEnabled: ", isAdapterEnabled);
        return isAdapterEnabled;
    }

    private void startScanning() {
        // Clearing the flag first lets a later ACTION_DISCOVERY_FINISHED restart scanning, even
        // after an earlier find; a scan already in progress is left running.
        mIsBluetoothDiscovered = false;
        if (isBluetoothAdapterNull()) {
            return;
        }
        boolean isDiscovering = mBluetoothAdapter.isDiscovering();
        MmiLog.info(TAG, "startScanning, isDiscovering: ", isDiscovering);
        if (!isDiscovering) {
            boolean isSuccess = mBluetoothAdapter.startDiscovery();
            MmiLog.info(TAG, "startScanning, startDiscovery: ", isSuccess);
        }
    }

    private void stopScanning() {
        // Repeated ACTION_FOUND broadcasts cancel discovery only once, though updateAddressList
        // still records each device.
        if (mIsBluetoothDiscovered) {
            MmiLog.warn(TAG, "stopScanning, BluetoothAdapter.cancelDiscovery has been called before");
            return;
        }
        // The flag is set before cancelDiscovery, so the discovery-finished broadcast that follows
        // the cancel does not start a new scan.
        mIsBluetoothDiscovered = true;
        if (isBluetoothAdapterNull()) {
            return;
        }
        boolean isDiscovering = mBluetoothAdapter.isDiscovering();
        MmiLog.info(TAG, "stopScanning, isDiscovering: ", isDiscovering);
        if (isDiscovering) {
            boolean isSuccess = mBluetoothAdapter.cancelDiscovery();
            MmiLog.info(TAG, "stopScanning, cancelDiscovery: ", isSuccess);
        }
    }

    private void setBluetoothAdapter(boolean isEnable) {
        if (isBluetoothAdapterNull()) {
            return;
        }
        // The boolean only says whether the enable or disable request was accepted; the actual
        // change arrives later as ACTION_STATE_CHANGED.
        boolean isSuccess = (isEnable ? mBluetoothAdapter.enable() :  mBluetoothAdapter.disable());
        MmiLog.info(TAG, "setBluetoothAdapter, change bt adapter state, isEnable: ", isEnable,
                ", isSuccess: ", isSuccess);
    }

    private void updateAddressList(Intent intent) {
        MmiLog.info(TAG, "updateAddressList");
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            MmiLog.error(TAG, "updateAddressList, device is null");
            return;
        }
        // The address is stored with the device_address label in front and is recorded before
        // discovery is stopped.
        MmiCommonUtil.recordBtDevice(getString(R.string.device_address) + device.getAddress());
        stopScanning();
    }

    private void setBluetoothState(int state) {
        MmiLog.info(TAG, "setBluetoothState, state: ", state);
        // STATE_ON starts scanning and STATE_OFF asks for the adapter to be enabled again, which
        // keeps it on while the service runs; transitional states and ERROR are only logged.
        if (state == BluetoothAdapter.STATE_ON) {
            startScanning();
        } else if (state == BluetoothAdapter.STATE_OFF) {
            setBluetoothAdapter(true);
        } else {
            MmiLog.error(TAG, "setBluetoothState, Bluetooth Adapter state is not on or close,"
                    + " do nothing");
        }
    }

    private boolean isBluetoothAdapterNull() {
        if (mBluetoothAdapter == null) {
            MmiLog.error(TAG, "isBluetoothAdapterNull, mBluetoothAdapter is null");
            return true;
        }
        return false;
    }
}
