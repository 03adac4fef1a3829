package com.hc.so;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean("true");
  public final static String LIBRARY_PACKAGE_NAME = "com.hc.so";
  public final static String BUILD_TYPE = "debug";
}
