/*
 * Singleton that reads the package to launch from utilcode's default SharedPreferences and
 * resolves it to that package's launcher Intent. When no value is stored, it falls back to the
 * built-in package name.
 */
package com.galbero.util;

import android.content.Intent;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;

/**
 * The app that the launcher and the watchdog start: the one stored by
 * IGuardService.setPackageName, else the main app.
 */
public class PackageUtil {
    public static final PackageUtil INSTANCE = new PackageUtil();

    private static final String KEY_LAUNCH_PACKAGE_NAME = "launch_package_name";
    private static final String DEFAULT_PACKAGE_NAME = "com.galbero.webcontrol";

    private PackageUtil() {
    }

    public String getLaunchAppPackageName() {
        // A stored value wins even if that package is not installed, and then getLaunchAppIntent
        // returns null.
        return SPUtils.getInstance().getString(KEY_LAUNCH_PACKAGE_NAME, DEFAULT_PACKAGE_NAME);
    }

    /**
     * Null when that app is not installed.
     */
    public Intent getLaunchAppIntent() {
        return Utils.getApp().getPackageManager().getLaunchIntentForPackage(getLaunchAppPackageName());
    }
}
