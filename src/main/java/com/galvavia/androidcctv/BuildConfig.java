package com.galvavia.androidcctv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.galvavia.androidcctv.debug";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.9-debug";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_SUFFIX = "-debug";
}
