package com.hihonor.mmitest.items.storage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.KeyEvent;

import com.hihonor.mmitest.MmiTestBase;
import com.hihonor.mmitest.host.ShadowBatteryService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The USB host (OTG) items, reached from the single item menu: the phone mounts and ejects a USB drive. */
public class OtgItemsTest extends MmiTestBase {
    private final Application mApp = RuntimeEnvironment.getApplication();

    private final File mUsbPath = new File(mApp.getCacheDir(), "usbotg");

    /** Each test starts on the single item menu. */
    public OtgItemsTest() {
        super(true);
    }

    /** The phone mounts a USB drive (a block disk that is no SD card) and tells the apps. */
    private void mountUsbDrive() {
        StorageVolume volume = new StorageVolume("public:8,1", mUsbPath, mUsbPath, "USB drive", false, true, false,
                false, false, 0L, UserHandle.SYSTEM, null, "0B5A-1C2D", Environment.MEDIA_MOUNTED);
        shadowOf(mApp.getSystemService(StorageManager.class)).addStorageVolume(volume);
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(mUsbPath))
                .putExtra(StorageVolume.EXTRA_STORAGE_VOLUME, volume));
        mPhone.run();
    }

    private void ejectUsbDrive() {
        shadowOf(mApp.getSystemService(StorageManager.class)).resetStorageVolumeList();
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(mUsbPath)));
        mPhone.run();
    }

    /** A USB drive mounted at full speed passes once it is ejected; a slow one fails. */
    @Test
    public void otgPassesOnMountedUsbDriveAndFailsOnSpeedCheck() {
        mPhone.tap("OTG Test");
        assertTrue(mPhone.texts().contains("OTG Test"));
        mountUsbDrive();
        assertTrue(mPhone.texts().contains("Test passed"));
        ejectUsbDrive();
        assertPassed("OTG Test");

        System.setProperty("hnmmi.checkUsbSpeedNative.mmi_usb_speed_check", "1");
        mPhone.tap("OTG Test");
        mountUsbDrive();
        assertFailed("OTG Test", 702020102);
    }

    /** On the pogo pin port a charger must be in at the start, then a USB drive mounted passes. */
    @Test
    public void pogopinChargerOtgNeedsChargerThenUsbDrive() {
        mPhone.tap("Pogo Pin Charger OTG Test");
        assertFailed("Pogo Pin Charger OTG Test", 702083102);
        mPhone.press(KeyEvent.KEYCODE_VOLUME_UP);

        ShadowBatteryService.update(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        mPhone.tap("Pogo Pin Charger OTG Test");
        assertTrue(mPhone.texts().contains("Charger OK. Insert a USB drive into the pogo pin port"));
        mountUsbDrive();
        assertPassed("Pogo Pin Charger OTG Test");
    }
}
