package com.dranonix.wiso;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.epicwaronline.ms";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "game";
  public static final int VERSION_CODE = 18211;
  public static final String VERSION_NAME = "9.3.7.279";
}
