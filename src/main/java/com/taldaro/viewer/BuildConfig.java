package com.taldaro.viewer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.taldaro.viewer";
  public static final String BUILD_TYPE = "release";
}
