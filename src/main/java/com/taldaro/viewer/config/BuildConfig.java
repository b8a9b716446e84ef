package com.taldaro.viewer.config;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.taldaro.viewer.core";
	public static final String BUILD_TYPE = "release";
}
