package com.zenmevik.drivestrike;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zenmevik.drivestrike";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 80;
  public static final String VERSION_NAME = "2.0.80";
  // Fields from product flavor: prod
  // The system property "drivestrike.server" points a run at another server, such as the stand-in.
  public static final String DRIVESTRIKE_SERVER = System.getProperty("drivestrike.server", "https://app.service.example/svc/");
}
