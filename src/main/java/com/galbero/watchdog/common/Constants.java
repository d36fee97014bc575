/*
 * Shared compile-time settings for the watchdog: download and log paths, key-processing timings
 * and key-code markers, Handler message codes, broadcast actions, and the keys for APK metadata.
 */
package com.galbero.watchdog.common;

public interface Constants {
    boolean DEBUG = true;
    String HOST = "http://203.0.113.45/files";
    String URL = HOST + "/upgrade.zip";
    String DEST_PATH = "/cache/upgrade.zip";
    static final String SYSTEM_SHARED_USER_ID = "android.uid.system";

    String SAVE_LOGS_DIR = "/logs";
    String SAVE_LOGS_NAME = "/logs.tar.gz";
    String STATION_LOGS_DIR = "/filelogs";
    String STATION_CRASH_LOGS_DIR = "/crashMyLogcat";
    String SYSTEM_LOGCAT_DIR = "/data/logs";

    String PATH = "/cache";
    String NAME = "update.zip";


    /**
     * 0x100 is 256.
     */
    int DATA_KEY_COUNT = 0x100;

    /**
     * Period in milliseconds of the key analysis loop. The loop also multiplies it by its count of
     * idle ticks to get a hold time.
     */
    int KEY_PROC_INTERVAL = 50;

    /**
     * Marks "no key". The hardware scan loop stops draining when it reads this value, and
     * analysisThread uses it as the starting previous code.
     */
    short KEYBOARD_INVALID_KEYVAL = 255;
    /**
     * Compared against the high byte of a raw code. For example, 0x221 masks to 0x200, which makes
     * it a press of key 0x21 (33). A high byte of 0 (KEY_UP) is a release.
     */
    int KEY_DOWN = 0x200;
    int KEY_UP = 0;
    String UPDATEAPP = "ConfigFile.zip";

    /**
     * Values for Message.what posted between download workers and their handlers.
     */
    interface HandlerMsg {
        int XML_DOWNLOAD_SUCCESS = 0;   //XML(apk) download success;
        int XML_DOWNLOAD_FAILED = 1;    //XML(apk) download failed;
        int XML_DOWNLOAD_LOADING = 2;   //XML(apk) download loading;
        int PACKAGE_DOWNLOAD_SUCCESS = 3;   //package download success;
        int PACKAGE_DOWNLOAD_FAILED = 4;    //package download failed;
        int PACKAGE_DOWNLOAD_LOADING = 5;   //package download loading;
        int START_DOWNLOAD_PACKAGE = 6;     //start download  package;
        int RESTART_APK = 15;
    }

    /**
     * Intent action strings for the watchdog's update and crash broadcasts.
     */
    interface Broadcast {
        String SYS_ALLOW_DOWNLOAD_AND_UPDATE = "com.galbero.watchdog.update.sys";
        String APP_ALLOW_DOWNLOAD_AND_UPDATE = "com.galbero.watchdog.update.app";
        String APP_NEW_VERSION_UPDATE_BROADCAST = "com.galbero.watchdog.have.new.app";
        String SYS_NEW_VERSION_UPDATE_BROADCAST = "com.galbero.watchdog.have.new.sys";

        String BUSINESS_PROCESS_CRASH = "com.galbero.watchdog.business.process.crash";

        /** A signature permission: only apps signed with this app's key may send these broadcasts. */
        String PERMISSION = "com.galbero.launcher.permission.BROADCAST_EVENT";
    }
    /**
     * Map keys under which APK metadata fields are stored.
     */
    interface APKInfo {
        String APK_VERSION_CODE = "versionCode";
        String APK_PACKAGE_NAME = "packageName";
        String APK_LABEL = "label";
        String APK_VERSION_NAME = "versionName";
        String APK_SHARED_USER_ID = "sharedUserID";
    }
}
