package com.soldalia.simplecollage;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.soldalia.simplecollage";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.2";
  public static final int VERSION_CODE = 4;
  public static final String UPDATE_URL = "https://updates.example/simpleimage/version.json";
  public static final boolean UPDATES_ENABLED = true;
}
