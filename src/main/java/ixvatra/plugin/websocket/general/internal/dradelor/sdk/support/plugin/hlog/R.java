package ixvatra.plugin.websocket.general.internal.dradelor.sdk.support.plugin.hlog;

public final class R {
    private R() {}
}
