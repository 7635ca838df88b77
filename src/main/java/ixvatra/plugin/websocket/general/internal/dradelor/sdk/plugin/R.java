package ixvatra.plugin.websocket.general.internal.dradelor.sdk.plugin;

public final class R {
    private R() {
    }
}
