package com.galbero.launcher;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.galbero.launcher";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 102;
    public static final String VERSION_NAME = "00.01.07";
    public static final boolean BUGLY_ENABLE = true;
}
