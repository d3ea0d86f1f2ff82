/*
 * Stand-in for the phone's storage volumes under Robolectric: Robolectric's own shadow lists no volume unless one
 * is added, and StorageManager.findVolumeByUuid asks the storage service, which Robolectric lacks. This one lists
 * the phone's primary shared storage first, then the volumes added (a USB disk or SD card put in), and finds a
 * volume's disk as vold does: a public volume of block major 179 (MMC) is on an SD card, any other on a USB disk.
 */
package com.hihonor.mmitest.host;

import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.os.storage.VolumeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * StorageManager that knows the disk of each storage volume.
 */
@Implements(StorageManager.class)
public class ShadowVendorStorageManager extends ShadowStorageManager {
    private static final String MMC_VOLUME_PREFIX = "public:179,";

    /**
     * The phone's volumes: its primary shared storage, then the ones put in.
     *
     * @return the storage volumes
     */
    @Implementation
    @Override
    public StorageVolume[] getVolumeList() {
        File path = Environment.getExternalStorageDirectory();
        List<StorageVolume> volumes = new ArrayList<>();
        volumes.add(new StorageVolume("emulated;0", path, path, "Internal shared storage", true, false, true,
                false, false, 0L, UserHandle.SYSTEM, null, null, Environment.MEDIA_MOUNTED));
        volumes.addAll(Arrays.asList(super.getVolumeList()));
        return volumes.toArray(new StorageVolume[0]);
    }

    /**
     * The volume of a file system UUID.
     *
     * @param fsUuid the file system UUID
     * @return the volume with its disk, or null when no storage volume has that UUID
     */
    @Implementation
    protected VolumeInfo findVolumeByUuid(String fsUuid) {
        for (StorageVolume volume : getVolumeList()) {
            if (fsUuid != null && fsUuid.equals(volume.getUuid())) {
                String id = volume.getId();
                boolean isSd = id.startsWith(MMC_VOLUME_PREFIX);
                DiskInfo disk = new DiskInfo("disk:" + id.substring(id.indexOf(':') + 1),
                        isSd ? DiskInfo.FLAG_SD : DiskInfo.FLAG_USB);
                VolumeInfo info = new VolumeInfo(id, VolumeInfo.TYPE_PUBLIC, disk, null);
                info.fsUuid = fsUuid;
                info.state = VolumeInfo.STATE_MOUNTED;
                info.path = volume.getPath();
                return info;
            }
        }
        return null;
    }
}
