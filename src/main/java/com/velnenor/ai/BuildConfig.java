package com.velnenor.ai;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.transyncai.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "normal";
  public static final int VERSION_CODE = 208000;
  public static final String VERSION_NAME = "2.8.0";
  public static final String CHANNEL = "normal";
}
