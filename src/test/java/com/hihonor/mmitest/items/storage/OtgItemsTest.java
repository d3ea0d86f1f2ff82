package com.hihonor.mmitest.items.storage;

import static org.junit.Assert.assertTrue;

import android.os.BatteryManager;
import android.view.KeyEvent;

import com.hihonor.mmitest.MmiTestBase;

import org.junit.Test;

/** The USB host (OTG) items, reached from the single item menu: the phone mounts and ejects a USB drive. */
public class OtgItemsTest extends MmiTestBase {
    /** Each test starts on the single item menu. */
    public OtgItemsTest() {
        super(true);
    }

    /** A USB drive mounted at full speed passes once it is ejected; a slow one fails. */
    @Test
    public void otgPassesOnMountedUsbDriveAndFailsOnSpeedCheck() {
        mPhone.tap("OTG Test");
        assertTrue(mPhone.texts().contains("OTG Test"));
        mPhone.usb(true);
        assertTrue(mPhone.texts().contains("Test passed"));
        mPhone.usb(false);
        assertPassed("OTG Test");

        System.setProperty("hnmmi.checkUsbSpeedNative.mmi_usb_speed_check", "1");
        mPhone.tap("OTG Test");
        mPhone.usb(true);
        assertFailed("OTG Test", 702020102);
    }

    /** On the pogo pin port a charger must be in at the start, then a USB drive mounted passes. */
    @Test
    public void pogopinChargerOtgNeedsChargerThenUsbDrive() {
        mPhone.tap("Pogo Pin Charger OTG Test");
        assertFailed("Pogo Pin Charger OTG Test", 702083102);
        mPhone.press(KeyEvent.KEYCODE_VOLUME_UP);

        mPhone.battery(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        mPhone.tap("Pogo Pin Charger OTG Test");
        assertTrue(mPhone.texts().contains("Charger OK. Insert a USB drive into the pogo pin port"));
        mPhone.usb(true);
        assertPassed("Pogo Pin Charger OTG Test");
    }
}
