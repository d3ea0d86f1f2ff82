package com.hihonor.mmitest.items.audio;

import static org.junit.Assert.assertTrue;

import android.media.AudioSystem;
import android.view.KeyEvent;

import org.junit.Test;

/** The USB items: a USB headset's mic loop, and the USB host (OTG) disk check. */
public class UsbItemsTest extends AudioItemsTestBase {
    private static final String USB_MIC = "USB Headset Mic Test";

    private static final String USB_HOST = "USB Host Test";

    /**
     * The USB headset mic records and plays with the headset key, and unplugging the headset passes the item;
     * the power key fails it.
     */
    @Test
    public void usbHeadsetMicPassesOnUnplugFailsOnPowerKey() {
        mPhone.headset(AudioSystem.DEVICE_OUT_USB_HEADSET, 1, 1);
        open(USB_MIC);
        mPhone.press(KeyEvent.KEYCODE_HEADSETHOOK).advance(2500L).press(KeyEvent.KEYCODE_HEADSETHOOK).advance(2500L);
        mPhone.headset(AudioSystem.DEVICE_OUT_USB_HEADSET, 0, 0);
        assertPassed(USB_MIC);

        mPhone.headset(AudioSystem.DEVICE_OUT_USB_HEADSET, 1, 1);
        mPhone.tap(USB_MIC).press(KeyEvent.KEYCODE_POWER);
        assertFailed(USB_MIC, 702076101);
    }

    /**
     * A USB disk mounted over OTG passes once the HAL reports it, and ejecting it finishes the item; the power
     * key fails it.
     */
    @Test
    public void usbHostPassesWithUsbDiskFailsOnPowerKey() {
        open(USB_HOST);
        assertTrue(mPhone.usb(true).texts().contains("Test passed"));
        mPhone.usb(false);
        assertPassed(USB_HOST);

        mPhone.tap(USB_HOST).press(KeyEvent.KEYCODE_POWER);
        assertFailed(USB_HOST, 702070101);
    }
}
