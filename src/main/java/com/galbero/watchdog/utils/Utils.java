/*
 * Helpers for a firmware update flow: removing the cached upgrade package, checking that a package
 * is readable and fits in free space, and deciding whether a server version is newer than the
 * local one.
 */
package com.galbero.watchdog.utils;

import android.os.StatFs;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class Utils {

    public static void deleteUpdateFile() {
        File file = new File("/cache/upgrade.zip");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Free space is the available blocks times the block size at path. For example, 1000 blocks of
     * 4096 bytes give 4,096,000 bytes, so a 5,000,000-byte file yields false. A missing file has
     * length 0 and yields true.
     */
    public static boolean hasEnoughSpace(File firmwareFile, String path) {
        StatFs statFs = new StatFs(path);
        long size = firmwareFile.length();
        long blockSize = statFs.getBlockSizeLong();
        long availableSize = statFs.getAvailableBlocksLong() * blockSize;
        return availableSize >= size;
    }

    public static boolean checkUpdateFile(File file) {
        if (file.exists()) {
            return file.canRead();
        }
        return false;
    }

    /**
     * 服务器版本号高于本地版本号时返回 true
     *
     * @param verNum    本地版本号
     * @param serverVer 服务器版本号
     */
    public static boolean compareVersion(String verNum, String serverVer) {
        Timber.d("localVersion = " + verNum + ", serverVersion = " + serverVer);
        try {
            if (serverVer == null || verNum == null) return false;
            String serverPx = ".*[a-zA-Z]+.*";
            Pattern serverPattern = Pattern.compile(serverPx);
            Matcher serverMatcher = serverPattern.matcher(serverVer);

            // A letter anywhere in the server version rejects it outright.
            if (serverMatcher.matches()) {
                Timber.d("升级平台版本号书写有误");
                return false;
            }
            String[] serverVersionArray = serverVer.split("\\.");
            String[] localVersionArray = verNum.split("\\.");

            // Parts are compared as integers, so 1.10 beats 1.9, and equal versions fall through
            // to false. A local version with fewer parts, or any non-numeric part, throws; the
            // exception is logged and the result is false.
            for (int i = 0; i < serverVersionArray.length; i++) {
                int localVersion = Integer.parseInt(localVersionArray[i]);
                int serverVersion = Integer.parseInt(serverVersionArray[i]);
                if (serverVersion > localVersion) {
                    return true;
                } else if (serverVersion < localVersion) {
                    return false;
                }
            }
        } catch (Exception e) {
            Timber.w(e);
        }
        return false;
    }
}
