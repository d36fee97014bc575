package com.galbero.lib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.galbero.lib";
  public static final String BUILD_TYPE = "release";
  public static final boolean LOG_ENABLE = false;
  public static final boolean AB_KEY_ENABLE = true;
  public static final boolean BUGLY_ENABLE = true;
  public static final int VERSION_CODE = 102;
  public static final String VERSION_NAME = "00.01.03.00.05";
}
