package com.hihonor.mmitest.host;

import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.os.storage.VolumeInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's storage under Robolectric: Robolectric's own shadow lists only the volumes a test adds,
 * and StorageManager.findVolumeByUuid asks a storage service that is not there. The phone has one removable SD card
 * (a folder in Robolectric's temp directory), listed after Robolectric's volumes and found on an SD disk, mounted
 * unless system property {@code hnmmi.sdcard} gives another state (e.g. "removed").
 */
@Implements(StorageManager.class)
public class ShadowPhoneStorage extends ShadowStorageManager {
    private static final String SD_CARD_UUID = "5D5D-CA4D";

    @Implementation
    @Override
    protected List<StorageVolume> getStorageVolumes() {
        List<StorageVolume> volumes = new ArrayList<>(super.getStorageVolumes());
        File path = RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard").toFile();
        volumes.add(new StorageVolume("public:179,1", path, path, "SD card", false, true, false, false, false, 0L,
                UserHandle.SYSTEM, null, SD_CARD_UUID, System.getProperty("hnmmi.sdcard", Environment.MEDIA_MOUNTED)));
        return volumes;
    }

    @Implementation
    protected VolumeInfo findVolumeByUuid(String fsUuid) {
        return SD_CARD_UUID.equals(fsUuid)
                ? new VolumeInfo("public:179,1", VolumeInfo.TYPE_PUBLIC, new DiskInfo("disk:179,0", DiskInfo.FLAG_SD), null)
                : null;
    }
}
