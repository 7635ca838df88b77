package ixvatra.plugin.websocket.general.internal.dradelor.sdk.support.plugin.hlog;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String LIBRARY_PACKAGE_NAME = "dradelor.sdk.support.plugin.hlog";
  public static final int ES_KIT_BUILD_TAG_COUNT = 2097;
  public static final String ES_KIT_BUILD_TAG_ID = "ffba7de6124e5eba8a07feae74c300adef92cfc4";
  public static final String ES_KIT_BUILD_TAG = "dev";
  public static final String ES_KIT_BUILD_TAG_TIME = "2026-07-31 14:29";
  public static final String ES_KIT_BUILD_TAG_CHANNEL = "";
}
