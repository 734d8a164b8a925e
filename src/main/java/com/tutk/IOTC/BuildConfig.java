package com.tutk.IOTC;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tutk.IOTC";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "v3_1_5_9_dynamic";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "17.10.17";
}
