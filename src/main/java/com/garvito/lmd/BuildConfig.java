package com.garvito.lmd;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garvito.lmd";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2211;
  public static final String VERSION_NAME = "v2.21.1";
}
