package com.hihonor.mmitest.items.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioSystem;
import android.view.KeyEvent;

import com.hihonor.mmitest.R;

import org.junit.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The headset items: FM radio (through the headset or inside the phone), wire control and NC headset. */
public class HeadsetItemsTest extends AudioItemsTestBase {
    private static final String FM = "FM Test";

    private static final String INNER_FM = "Inner FM Test";

    private static final String WIRE_CONTROL = "Headset Wire Control Test";

    private static final String NC_HEADSET = "Noise Cancelling Headset Test";

    /**
     * With the headset in, FM tunes the low then the high channel and passes; unplugging the headset then passes
     * the wire control item, which the power key fails.
     */
    @Test
    public void fmPassesThenWireControlPassesOnUnplug() {
        mPhone.headset(AudioSystem.DEVICE_OUT_WIRED_HEADSET, 1, 1);
        open(FM);
        assertTrue(mPhone.advance(1500L).texts().contains("8800"));
        mPhone.click(R.id.button_next).advance(1500L);
        assertTrue(mPhone.texts().contains("10700"));
        mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertPassed(FM);

        mPhone.tap(WIRE_CONTROL);
        mPhone.headset(AudioSystem.DEVICE_OUT_WIRED_HEADSET, 0, 0);
        assertPassed(WIRE_CONTROL);

        mPhone.tap(WIRE_CONTROL).press(KeyEvent.KEYCODE_POWER);
        assertFailed(WIRE_CONTROL, 702019101);
    }

    /** A tuner that does not turn on fails FM with its code, which stays after the opening countdown ends. */
    @Test
    public void fmFailsWhenTunerDoesNotTurnOn() {
        System.setProperty("hnmmi.FmReceiver.enable", "false");
        mPhone.headset(AudioSystem.DEVICE_OUT_WIRED_HEADSET, 1, 1);
        open(FM);
        mPhone.advance(12000L);
        assertFailed(FM, 702018103);
    }

    /**
     * An FM device that does not open fails FM; when the opening countdown ends the item stops, so a later unplug
     * shows no headset dialog.
     */
    @Test
    public void fmStopsAfterCountdownWhenDeviceDoesNotOpen() {
        System.setProperty("hnmmi.FmReceiver.open", "false");
        mPhone.headset(AudioSystem.DEVICE_OUT_WIRED_HEADSET, 1, 1);
        open(FM);
        mPhone.advance(12000L);
        mPhone.headset(AudioSystem.DEVICE_OUT_WIRED_HEADSET, 0, 0);
        assertFalse(mPhone.texts().contains(mPhone.top().getString(R.string.headset_removed)));
        assertFailed(FM, 702001001);
    }

    /** With no headset, the inner FM tunes its own channels and passes; the power key fails it. */
    @Test
    public void innerFmPassesWithoutHeadsetFailsOnPowerKey() {
        open(INNER_FM);
        assertTrue(mPhone.advance(1500L).texts().contains("8900"));
        mPhone.click(R.id.button_next).advance(1500L);
        assertTrue(mPhone.texts().contains("10600"));
        mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertPassed(INNER_FM);

        mPhone.tap(INNER_FM).advance(1500L).press(KeyEvent.KEYCODE_POWER);
        assertFailed(INNER_FM, 702018105);
    }

    /**
     * An NC headset that does not charge records its code while the test goes on; plugged in charging, its hook
     * pressed and unplugged, it passes.
     */
    @Test
    public void ncHeadsetPassesWhenChargingFailsWhenNot() {
        open(NC_HEADSET);
        mPhone.headset(AudioSystem.DEVICE_OUT_WIRED_HEADSET, 1, 1);
        assertFailed(NC_HEADSET, 702032102);

        mPhone.headset(AudioSystem.DEVICE_OUT_WIRED_HEADSET, 0, 0);
        System.setProperty("hnmmi.audio.charge_status", "0P");
        mPhone.headset(AudioSystem.DEVICE_OUT_WIRED_HEADSET, 1, 1);
        mPhone.press(KeyEvent.KEYCODE_HEADSETHOOK);
        mPhone.headset(AudioSystem.DEVICE_OUT_WIRED_HEADSET, 0, 0);
        assertPassed(NC_HEADSET);
    }

    /**
     * With three wire keys, a second volume-up press releases that key again and stays on the screen; the item
     * passes once the key is pressed again.
     */
    @Test
    public void ncHeadsetSecondVolumeUpReleasesTheKey() throws IOException {
        Path board = mPhone.copyConfig().toPath().resolve("ROBO_PHONE_STANDARD_PROPERTY.xml");
        Files.writeString(board, Files.readString(board).replace("</Properties>",
                "<Property key=\"ro.mmi.ncwire_control_key_list\" value=\"79,24,25\" support=\"ALL\"/></Properties>"));
        System.setProperty("hnmmi.audio.charge_status", "0P");
        open(NC_HEADSET);
        mPhone.headset(AudioSystem.DEVICE_OUT_WIRED_HEADSET, 1, 1);
        mPhone.press(KeyEvent.KEYCODE_HEADSETHOOK).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        mPhone.press(KeyEvent.KEYCODE_VOLUME_UP).press(KeyEvent.KEYCODE_VOLUME_UP);
        mPhone.headset(AudioSystem.DEVICE_OUT_WIRED_HEADSET, 0, 0);
        assertEquals(NcHeadsetTest.class, mPhone.top().getClass());
        mPhone.press(KeyEvent.KEYCODE_VOLUME_UP);
        assertPassed(NC_HEADSET);
    }
}
