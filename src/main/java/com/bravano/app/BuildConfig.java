package com.bravano.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.bravano.app.debug";
  public static final String BUILD_TYPE = "debug";
  public static final String API_BASE_URL = "https://portal.example/api/v1/";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "0.2.7";
}
