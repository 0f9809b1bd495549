package com.cynono.global;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cynono.global";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.81.0";
  public static final int VERSION_CODE = 2008100;
}
