package com.pelnoza.bletagtools;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.pelnoza.bletagtools";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.9";
  // Field from default config.
  public static final int VERSION_CODE = 134;
}
