/*
 * Stand-in for the Bluetooth radio's broadcasts: Robolectric's BluetoothAdapter changes its state and
 * discovery flag but sends nothing. Here enable() and disable() send ACTION_STATE_CHANGED, and
 * startDiscovery() finds the one device near the phone (ACTION_FOUND), as a phone's radio does.
 */
package com.hihonor.mmitest.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Sends the radio's broadcasts.
 */
@Implements(BluetoothAdapter.class)
public class ShadowVendorBluetoothAdapter extends ShadowBluetoothAdapter {
    /** The address of the device near the phone. */
    public static final String NEARBY_DEVICE = "00:11:22:33:44:55";

    @RealObject
    private BluetoothAdapter mRealAdapter;

    @Implementation
    @Override
    protected boolean enable() {
        return super.enable() && stateChanged(BluetoothAdapter.STATE_ON);
    }

    @Implementation
    @Override
    protected boolean disable() {
        return super.disable() && stateChanged(BluetoothAdapter.STATE_OFF);
    }

    @Implementation
    @Override
    protected boolean startDiscovery() {
        if (!super.startDiscovery()) {
            return false;
        }
        BluetoothDevice device = mRealAdapter.getRemoteDevice(NEARBY_DEVICE);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        return true;
    }

    private static boolean stateChanged(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        return true;
    }
}
