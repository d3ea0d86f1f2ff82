package com.hihonor.mmitest.items.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.hihonor.mmitest.MmiPhone;
import com.hihonor.mmitest.MmiSingleItemMenu;
import com.hihonor.mmitest.MmiTestBase;
import com.hihonor.mmitest.model.MmiItem;

import org.robolectric.RuntimeEnvironment;

/**
 * Base of the audio item tests: opens an item from the single item menu, plugs headsets in and out as the phone
 * reports them, and checks what the app recorded.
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

    /** Asserts the item passed and finished, back on the menu. */
    protected void assertPassed(String title) {
        MmiItem item = MmiPhone.item(title);
        assertEquals(0, item.getItemErrorCode());
        assertEquals(0, item.getItemState());
        assertTrue(mPhone.top() instanceof MmiSingleItemMenu);
    }

    /** Asserts the item recorded that error code and shows it on the error screen. */
    protected void assertFailed(String title, int code) {
        MmiItem item = MmiPhone.item(title);
        assertEquals(code, item.getItemErrorCode());
        assertEquals(2, item.getItemState());
        assertTrue(mPhone.texts().toString(), mPhone.texts().contains("Error code: " + code));
    }
}
