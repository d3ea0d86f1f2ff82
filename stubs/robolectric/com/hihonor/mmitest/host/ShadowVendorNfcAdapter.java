/*
 * Stand-in for the phone's NFC controller: Robolectric's NfcAdapter has no hardware unless a test says so,
 * and enable() and disable() send nothing. Here the phone has NFC (the feature and the controller), and enable() and disable() send
 * ACTION_ADAPTER_STATE_CHANGED, as the NFC service does. A tag held to the phone (dispatchTagDiscovered) also
 * goes to the activity that enabled foreground dispatch.
 */
package com.hihonor.mmitest.host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * An NFC controller that is present and reports its state changes.
 */
@Implements(NfcAdapter.class)
public class ShadowVendorNfcAdapter extends ShadowNfcAdapter {
    @Implementation
    protected static NfcAdapter getDefaultAdapter(Context context) {
        setNfcHardwareExists(true);
        Shadows.shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        return ShadowNfcAdapter.getDefaultAdapter(context);
    }

    @Implementation
    @Override
    protected boolean enable() {
        return super.enable() && stateChanged(NfcAdapter.STATE_ON);
    }

    @Implementation
    @Override
    protected boolean disable() {
        return super.disable() && stateChanged(NfcAdapter.STATE_OFF);
    }

    @Override
    public void dispatchTagDiscovered(Tag tag) {
        super.dispatchTagDiscovered(tag);
        PendingIntent dispatch = getIntent();
        if (dispatch == null) {
            return;
        }
        try {
            dispatch.send(RuntimeEnvironment.getApplication(), 0,
                    new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean stateChanged(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED).putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, state));
        return true;
    }
}
