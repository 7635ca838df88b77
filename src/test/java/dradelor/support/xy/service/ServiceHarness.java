/*
 * Builds MainService the way App starts it, with a screen server, a device info server, a
 * recording client and phones. The constructor takes the intent App queued, creates the service
 * through Robolectric, and binds with an empty Intent to get the command Messenger. send() puts
 * the recorder's Messenger as replyTo so that replies land in client, and snapshots(), snapshot()
 * and state() read the recorded MSG_STATE bundles. close() must run after each test.
 */
package dradelor.support.xy.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.github.kevinsawicki.http.HttpRequest;

import ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket.WsConfig;
import ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket.WsProtocol;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.DeviceInfoServer;
import standin.ScreenServer;

/** MainService as App starts it, with the stand-in servers, a recording client and phones. */
public final class ServiceHarness {
    public final ScreenServer server = new ScreenServer();
    public final DeviceInfoServer infoServer;
    public final Waits.Recorder client = new Waits.Recorder();
    /**
     * The list is synchronized because Java-WebSocket delivers onMessage on the client's own
     * thread, not the test thread.
     */
    public final List<String> phoneReceived = Collections.synchronizedList(new ArrayList<>());
    public final ServiceController<MainService> service;
    public final Messenger messenger;
    private final List<WebSocketClient> phones = new ArrayList<>();

    public ServiceHarness() throws Exception {
        // The property is set before the service is created; tv1 is also the path that phone()
        // connects on.
        System.setProperty("dradelor.deviceId", "tv1");
        server.start();
        infoServer = new DeviceInfoServer();
        // Routes HttpRequest connections, such as the device info sync, to infoServer until
        // close() restores the default factory.
        HttpRequest.setConnectionFactory(infoServer.connectionFactory());
        // config() and phone() build URLs from the server's port, so the harness waits until the
        // port is bound.
        Waits.await("server start", () -> server.getPort() > 0);
        // As on Android, unbindService does not call onServiceDisconnected.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // Consumes the intent App queued, so each harness expects a freshly started application.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(MainService.class, started).create();
        // An Intent without an action makes onBind return the Messenger binder rather than a
        // capability endpoint.
        messenger = new Messenger(service.get().onBind(new Intent()));
    }

    public WsConfig config() {
        WsConfig config = new WsConfig();
        config.baseUrl = server.baseUrl("ws");
        return config;
    }

    /** Sends MSG_START and waits until the connection is open. */
    public void startOpen(long lastSeq) throws RemoteException {
        // open_no_payload means the socket is open but no payload has arrived yet, which is the
        // first open state the tests expect.
        send(WsProtocol.MSG_START, config().toJson(), lastSeq);
        Waits.await("open", () -> "open_no_payload".equals(state()));
    }

    public void send(int what, String config, long lastSeq) throws RemoteException {
        Message message = Message.obtain(null, what);
        message.getData().putString("config", config);
        message.getData().putLong("lastSeq", lastSeq);
        // Every message carries replyTo, but receive() records it only for MSG_START and MSG_SYNC.
        message.replyTo = client.messenger;
        messenger.send(message);
    }

    /** The snapshots of every MSG_STATE the client got, in order. */
    public List<JSONObject> snapshots() {
        List<JSONObject> result = new ArrayList<>();
        try {
            for (Bundle data : client.of(WsProtocol.MSG_STATE)) {
                result.add(new JSONObject(data.getString("snapshot")));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return result;
    }

    public JSONObject snapshot() {
        List<JSONObject> all = snapshots();
        // Gives an empty object when no state has arrived, so state() returns "" instead of
        // throwing.
        return all.isEmpty() ? new JSONObject() : all.get(all.size() - 1);
    }

    public String state() {
        return snapshot().optString("state");
    }

    /** A phone on the TV's path that keeps what the server relays to it. */
    public WebSocketClient phone() throws Exception {
        // The path is the base URL plus tv1, the same device id the service registers with.
        WebSocketClient phone = new WebSocketClient(new URI(server.baseUrl("ws") + "tv1")) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                phoneReceived.add(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        // connectBlocking returns false when the handshake fails, which fails the test here.
        assertTrue(phone.connectBlocking());
        phones.add(phone);
        return phone;
    }

    public void close() throws Exception {
        // The service is destroyed first so the manager is released before the server stops. The
        // factory and property are then reset so that the next test starts from the defaults.
        service.destroy();
        for (WebSocketClient phone : phones) {
            phone.closeBlocking();
        }
        server.stop(1000);
        infoServer.stop();
        HttpRequest.setConnectionFactory(HttpRequest.ConnectionFactory.DEFAULT);
        System.clearProperty("dradelor.deviceId");
    }
}
