package com.elrozo.android.kingdomrush.alliance;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elrozo.android.kingdomrush.alliance";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fall";
  public static final int VERSION_CODE = 10001800;
  public static final String VERSION_NAME = "11.45.14";
}
