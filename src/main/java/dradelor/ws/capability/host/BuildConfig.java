package dradelor.ws.capability.host;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "dradelor.ws.capability.host";
  public static final String BUILD_TYPE = "debug";
}
