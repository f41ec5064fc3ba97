package com.ro.mapping.base;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "RP";
  public static final long BUILD_TIMESTAMP = 1756370160751L;
  public static final String LIBRARY_PACKAGE_NAME = "com.ro.mapping.base";
}
