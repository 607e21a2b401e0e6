package com.alipay.iot.client;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alipay.iot.client";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 340200025;
  public static final String VERSION_NAME = "4.2.0";
  public static final String NETWORK_ENV = "Pre";
}
