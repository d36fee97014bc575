/*
 * Singleton that asks the utilcode Application's StorageManager for every storage volume and keeps
 * only the mounted ones as DiskInfo entries.
 */
package com.galbero.util;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.blankj.utilcode.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class DiskUtil {
    public static final DiskUtil INSTANCE = new DiskUtil();

    private DiskUtil() {
    }

    /**
     * The storage volumes that are mounted now, removable ones (USB disks, SD cards) among them.
     */
    public List<DiskInfo> getMountedDiskInfos() {
        List<DiskInfo> result = new ArrayList<>();
        StorageManager storageManager = (StorageManager) Utils.getApp().getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            // Volumes in any other state, such as unmounted or checking, are skipped. An empty
            // list means nothing is mounted.
            if (Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                result.add(new DiskInfo(volume.getPath(), volume.isRemovable()));
            }
        }
        return result;
    }
}
