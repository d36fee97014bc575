/*
 * Immutable pair of a mounted volume's path and whether it is removable, as built by
 * DiskUtil.getMountedDiskInfos.
 */
package com.galbero.util;

public class DiskInfo {
    private final String path;
    private final boolean removable;

    public DiskInfo(String path, boolean removable) {
        this.path = path;
        this.removable = removable;
    }

    public String getPath() {
        return path;
    }

    public boolean isRemovable() {
        return removable;
    }
}
