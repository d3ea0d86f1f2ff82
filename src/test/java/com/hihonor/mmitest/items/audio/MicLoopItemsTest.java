package com.hihonor.mmitest.items.audio;

import static org.junit.Assert.assertEquals;

import android.media.AudioSystem;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.hihonor.mmitest.MmiPhone;
import com.hihonor.mmitest.R;

import org.junit.Test;

/** The mic loop items: each mic records, plays the recording back, and the operator moves on. */
public class MicLoopItemsTest extends AudioItemsTestBase {
    private static final String MULTI_MIC = "Multi-Mic Test";

    private static final String HEADSET_MIC = "Headset Mic Test";

    /** The driver's mics (main, auxiliary) then the headset mic each record and play, and the item passes. */
    @Test
    public void eachMicRecordsAndPlaysBack() {
        open(MULTI_MIC);
        for (int mic = 0; mic < 2; mic++) {
            mPhone.click(R.id.test_button).advance(2500L).click(R.id.test_button).advance(2500L);
            mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN);
        }
        mPhone.headset(AudioSystem.DEVICE_OUT_WIRED_HEADSET, 1, 1);
        mPhone.press(KeyEvent.KEYCODE_HEADSETHOOK).advance(2500L).press(KeyEvent.KEYCODE_HEADSETHOOK).advance(2500L);
        mPhone.headset(AudioSystem.DEVICE_OUT_WIRED_HEADSET, 0, 0);
        assertPassed(MULTI_MIC);
        assertEquals(0, MmiPhone.item(HEADSET_MIC).getItemErrorCode()); // passed on the Multi-Mic screen
        assertEquals(0, MmiPhone.item(HEADSET_MIC).getItemState());
    }

    /** A call coming in while the main mic records fails the item with the main mic's call code. */
    @Test
    public void incomingCallFailsTheMic() {
        open(MULTI_MIC);
        mPhone.click(R.id.test_button).advance(500L);
        mPhone.call(TelephonyManager.CALL_STATE_RINGING);
        assertFailed(MULTI_MIC, 702043102);
    }

    /**
     * Code 2846 has no Multi-Mic item: each mic runs as its own item, names it in the title bar, and records its
     * own pass and its own power-key code.
     */
    @Test
    public void audioSimpleRunsEachMicAsItsOwnItem() {
        mPhone.dial("2846").advance(100L);
        for (int i = 0; i < 10 && mPhone.top().findViewById(R.id.test_button) == null; i++) { // to the main mic
            mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN).advance(1000L);
        }
        for (int mic = 0; mic < 2; mic++) { // main, then secondary main
            mPhone.click(R.id.test_button).advance(2500L).click(R.id.test_button).advance(2500L);
            mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN);
        }
        TextView titleBar = mPhone.top().findViewById(R.id.text_title);
        assertEquals("Auxiliary Mic Test", titleBar.getText().toString());
        mPhone.press(KeyEvent.KEYCODE_POWER);
        assertEquals(0, MmiPhone.item("Secondary Main Mic Test").getItemErrorCode());
        assertEquals(0, MmiPhone.item("Secondary Main Mic Test").getItemState());
        assertFailed("Auxiliary Mic Test", 702045101);
    }
}
