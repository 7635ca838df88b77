/*
 * Keeps at most one WebSocket client, addressed by an integer socket id. connect closes and
 * forgets every earlier client, then issues the next id and makes it current. The other methods
 * look a client up by that id and skip the work when none is stored. Every method is synchronized
 * on the instance, so the SparseArray and currentSocketId change only under that lock.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket;

import android.util.Log;
import android.util.SparseArray;

import com.sunrain.toolkit.utils.log.L;

import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

public class IxvaTraJavaWebSocketImpl implements IIxvaTraEsWebSocketModule {

    /**
     * Ids start at 1, which leaves 0 to mean "no current socket"; isCurrentSocket relies on this.
     */
    private final AtomicInteger mSocketIds = new AtomicInteger(0);
    private final SparseArray<IxvaTraWebSocketClient> mClients;
    private int currentSocketId;

    public IxvaTraJavaWebSocketImpl() {
        mClients = new SparseArray<>();
    }

    @Override
    public synchronized void connect(String url, EventListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("EventListener不能为空");
        }
        // safeClose detaches each old listener first, so replaced sockets report nothing more to
        // the caller.
        for (int i = 0; i < mClients.size(); i++) {
            final IxvaTraWebSocketClient client = mClients.valueAt(i);
            if (client != null) {
                client.safeClose();
            }
        }
        mClients.clear();
        final int socketId = mSocketIds.incrementAndGet();
        currentSocketId = socketId;
        try {
            // A malformed URL or a failure to start lands in the catch and is reported under the
            // new id, which stays current. Later outcomes arrive through the listener callbacks.
            final IxvaTraWebSocketClient client = new IxvaTraWebSocketClient(new URI(url));
            client.updateInfo(socketId, listener);
            mClients.put(socketId, client);
            client.connect();
        } catch (Exception e) {
            listener.onConnectError(socketId, ERROR_UNKNOWN, String.valueOf(e.getMessage()));
        }
    }

    @Override
    public synchronized void destroy(int socketId) {
        // A stale id leaves the current one untouched.
        if (socketId == currentSocketId) {
            currentSocketId = 0;
        }
        IxvaTraWebSocketClient client = mClients.get(socketId);
        if (client != null) {
            client.safeClose();
            mClients.remove(socketId);
        }
    }

    @Override
    public synchronized boolean isConnected(int socketId) {
        IxvaTraWebSocketClient client = mClients.get(socketId);
        return client != null && client.isOpen();
    }

    public synchronized boolean isCurrentSocket(int socketId) {
        return socketId != 0 && socketId == currentSocketId;
    }

    public synchronized int getCurrentSocketId() {
        return currentSocketId;
    }

    public synchronized boolean trySendText(int socketId, String text) {
        IxvaTraWebSocketClient client = mClients.get(socketId);
        // Unlike send, this refuses ids that are not current and reports the outcome. A
        // RuntimeException from the library becomes false and is logged by its class name only.
        if (!isCurrentSocket(socketId) || client == null || !client.isOpen()) {
            return false;
        }
        try {
            client.send(text);
            return true;
        } catch (RuntimeException failure) {
            L.logWF("ms_ws capability send failed: " + failure.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * These do not check the current id. Writes to a missing or closed client are dropped without
     * notice.
     */
    @Override
    public synchronized void send(int socketId, String text) {
        IxvaTraWebSocketClient client = this.mClients.get(socketId);
        if (client != null && client.isOpen()) {
            client.send(text);
        }
    }

    @Override
    public synchronized void send(int socketId, byte... data) {
        IxvaTraWebSocketClient client = this.mClients.get(socketId);
        if (client != null && client.isOpen()) {
            client.send(data);
        }
    }

    @Override
    public synchronized void sendPing(int socketId) {
        IxvaTraWebSocketClient client = this.mClients.get(socketId);
        if (client != null && client.isOpen()) {
            Log.i("--==>", "sendPing");
            client.sendPing();
        } else {
            Log.i("--==>", "sendPing error");
        }
    }

    /**
     * The client stays stored with its listener attached, so the close that follows is still
     * forwarded as onDisconnect.
     */
    public synchronized void closeConnection(int socketId, int code, String reason) {
        IxvaTraWebSocketClient client = mClients.get(socketId);
        if (client != null) {
            client.closeConnection(code, reason);
        }
    }
}
