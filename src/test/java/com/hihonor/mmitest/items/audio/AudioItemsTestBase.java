package com.hihonor.mmitest.items.audio;

import android.content.Intent;

import com.hihonor.mmitest.MmiTestBase;

import org.robolectric.RuntimeEnvironment;

/**
 * Base of the audio item tests: opens an item from the single item menu and plugs headsets in and out as the
 * phone reports them.
 */
public abstract class AudioItemsTestBase extends MmiTestBase {
    /** Opens the single item menu and taps the item of that title. */
    protected void open(String title) {
        mPhone.dial("121314").advance(1000L).tap(title);
    }

    /**
     * Plugs a headset in or out: AudioSystem reports the device and the system sends the sticky plug broadcast.
     *
     * @param device the AudioSystem.DEVICE_OUT_* type
     * @param state 1 plugged in, 0 out
     * @param microphone 1 when the headset has a microphone
     */
    protected void plug(int device, int state, int microphone) {
        System.setProperty("hnmmi.getDeviceConnectionState." + device, String.valueOf(state));
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", state).putExtra("microphone", microphone));
        mPhone.run();
    }

}
