package com.hihonor.mmitest.items.audio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioSystem;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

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
        plug(AudioSystem.DEVICE_OUT_USB_HEADSET, 1, 1);
        open(USB_MIC);
        mPhone.press(KeyEvent.KEYCODE_HEADSETHOOK).advance(2500L).press(KeyEvent.KEYCODE_HEADSETHOOK).advance(2500L);
        plug(AudioSystem.DEVICE_OUT_USB_HEADSET, 0, 0);
        assertPassed(USB_MIC);

        plug(AudioSystem.DEVICE_OUT_USB_HEADSET, 1, 1);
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
        File path = new File("/storage/1234-ABCD");
        StorageVolume disk = new StorageVolume("public:8,1", path, path, "USB drive", false, true, false, false,
                false, 0L, UserHandle.SYSTEM, null, "1234-ABCD", Environment.MEDIA_MOUNTED);
        shadowOf((StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE))
                .addStorageVolume(disk);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.fromFile(path)).putExtra(StorageVolume.EXTRA_STORAGE_VOLUME, disk));
        assertTrue(mPhone.run().texts().contains("Test passed"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT,
                Uri.fromFile(path)).putExtra(StorageVolume.EXTRA_STORAGE_VOLUME, disk));
        mPhone.run();
        assertPassed(USB_HOST);

        mPhone.tap(USB_HOST).press(KeyEvent.KEYCODE_POWER);
        assertFailed(USB_HOST, 702070101);
    }
}
