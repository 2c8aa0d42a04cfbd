package com.alrevex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alrevex.enter";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "xz";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "1.5.7";
}
