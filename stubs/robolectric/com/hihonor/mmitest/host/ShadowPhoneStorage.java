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
 * unless system property {@code hnmmi.sdcard} gives another state (e.g. "removed"). Its volume list starts with
 * the primary shared storage. A volume's disk is found as vold names it: a public volume of block major 179 (MMC)
 * is on an SD card, any other (a USB drive a test adds, as put in on OTG) on a USB disk.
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
    @Override
    public StorageVolume[] getVolumeList() {
        File path = Environment.getExternalStorageDirectory();
        List<StorageVolume> volumes = new ArrayList<>();
        volumes.add(new StorageVolume("emulated;0", path, path, "Internal shared storage", true, false, true, false,
                false, 0L, UserHandle.SYSTEM, null, null, Environment.MEDIA_MOUNTED));
        volumes.addAll(getStorageVolumes());
        return volumes.toArray(new StorageVolume[0]);
    }

    @Implementation
    protected VolumeInfo findVolumeByUuid(String fsUuid) {
        for (StorageVolume volume : getStorageVolumes()) {
            if (fsUuid != null && fsUuid.equals(volume.getUuid())) {
                String major = volume.getId().substring(volume.getId().indexOf(':') + 1, volume.getId().indexOf(','));
                return new VolumeInfo(volume.getId(), VolumeInfo.TYPE_PUBLIC, new DiskInfo("disk:" + major + ",0",
                        "179".equals(major) ? DiskInfo.FLAG_SD : DiskInfo.FLAG_USB), null);
            }
        }
        return null;
    }
}
