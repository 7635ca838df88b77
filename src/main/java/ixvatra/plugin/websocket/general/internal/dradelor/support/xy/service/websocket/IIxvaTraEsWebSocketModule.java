/*
 * Declares a WebSocket module in which callers open a connection by URL and then address it by an
 * integer socket id for sending text, bytes or pings, checking its state and destroying it.
 * Connection events reach the caller through the listener, and the string constants give fixed
 * error-type labels.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket;

public interface IIxvaTraEsWebSocketModule {
    String ERROR_DNS = "dns";
    String ERROR_TIMEOUT = "timeout";
    String ERROR_TLS_CERT_EXPIRED = "tls_cert_expired";
    String ERROR_TLS_HOSTNAME = "tls_hostname";
    String ERROR_TLS_PROTOCOL = "tls_protocol";
    String ERROR_TLS_UNKNOWN_CA = "tls_unknown_ca";
    String ERROR_REFUSED = "refused";
    String ERROR_UNKNOWN = "unknown";

    interface EventListener {
        void onConnect(int socketId);
        void onMessage(int socketId, String message);
        void onDisconnect(int socketId, int code, String reason);
        void onConnectError(int socketId, String type, String errorString);
        void onWebsocketPing();
        void onWebsocketPong(int socketId);
    }

    /**
     * connect returns nothing, so the socket id reaches the caller only through the listener
     * callbacks, starting with onConnect or onConnectError.
     */
    void connect(String url, EventListener listener);
    boolean isConnected(int socketId);
    void send(int socketId, String text);
    void send(int socketId, byte... data);
    void sendPing(int socketId);
    void destroy(int socketId);
}
