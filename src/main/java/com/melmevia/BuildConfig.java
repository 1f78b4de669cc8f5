package com.melmevia;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.melmevia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleplay";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "1.0.26";
  public static final String API_DOMAIN = "https://api.shop.example";
  public static final String APP_CHANNEL_ID = "channel_000";
  public static final String APP_HOST = "shop.example";
  public static final String APP_SHORT_NAME = "pinko";
  public static final String API_DOMAIN_S = "https://api.shop.example";
  public static final String API_DOMAIN_T = "http://api-test.shop.example";
  public static final int PUBLISH_FLAG = 0;
}
