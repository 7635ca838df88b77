package ixvatra.plugin.websocket.general.internal.dradelor.sdk.plugin;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ixvatra.plugin.websocket.general";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "plugin_xy_service";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String PLUGIN_CFG_FLAVOR = "plugin_xy_service";
    public static final String PLUGIN_CFG_NAME = "小柚websocket";
    public static final String PLUGIN_CFG_PACKAGE = "ixvatra.plugin.websocket.general";
    public static final String PLUGIN_CFG_VERSION = "1";
    public static final String PLUGIN_BUILD_GIT = "769ffbe";
    public static final String PLUGIN_BUILD_TIMESTAMP = "20261127105518";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String PLUGIN_CFG_PKG_ID = "0x40";
}
