/*
 * Lists the connection states, each with the lowercase string that WsSnapshot.toJson writes.
 * isConnected counts both open states as connected.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket;

public enum WsState {
    IDLE("idle"),
    CONNECTING("connecting"),
    OPEN("open"),
    OPEN_NO_PAYLOAD("open_no_payload"),
    RECONNECTING("reconnecting"),
    UNAVAILABLE("unavailable"),
    STOPPED("stopped");

    public final String value;

    WsState(String value) {
        this.value = value;
    }

    public boolean isConnected() {
        return this == OPEN || this == OPEN_NO_PAYLOAD;
    }
}
