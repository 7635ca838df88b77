package standin;

import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the screen WebSocket server, on loopback: it takes any /api/ws/screen/&lt;deviceId&gt;
 * path and relays each text frame from one connection to the other connections on the same path
 * (a TV and its phones).
 */
public class ScreenServer extends WebSocketServer {
    private static final String PATH = "/api/ws/screen/";

    public ScreenServer() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
    }

    /** Base URL the plugin's config takes; the device id follows it. */
    public String baseUrl(String scheme) {
        return scheme + "://127.0.0.1:" + getPort() + PATH;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();
        if (!path.startsWith(PATH)) {
            conn.close(1008, "unknown path");
            return;
        }
        int query = path.indexOf('?');
        conn.setAttachment(query < 0 ? path : path.substring(0, query));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        for (WebSocket other : getConnections()) {
            if (other != conn && other.isOpen() && conn.getAttachment().equals(other.getAttachment())) {
                other.send(message);
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
    }
}
