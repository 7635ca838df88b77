package dradelor.support.xy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;


import com.github.kevinsawicki.http.HttpRequest;

import ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket.WsConfig;
import ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket.WsProtocol;

import java.net.URI;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.DeviceInfoServer;
import standin.ScreenServer;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private ScreenServer server;
    private DeviceInfoServer infoServer;
    private ServiceController<MainService> service;
    private final Waits.Recorder client = new Waits.Recorder();

    @Before
    public void setUp() throws Exception {
        System.setProperty("dradelor.deviceId", "tv1");
        server = new ScreenServer();
        server.start();
        infoServer = new DeviceInfoServer();
        HttpRequest.setConnectionFactory(infoServer.connectionFactory());
        Waits.await("server start", () -> server.getPort() > 0);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.destroy();
        }
        server.stop(1000);
        infoServer.stop();
        HttpRequest.setConnectionFactory(HttpRequest.ConnectionFactory.DEFAULT);
        System.clearProperty("dradelor.deviceId");
    }

    @Test
    public void appStartsMainServiceByItsDeclaredName() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        assertEquals("ixvatra.plugin.websocket.general", app.getPackageName());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("dradelor.support.xy.service.MainService", started.getComponent().getClassName());
        assertEquals(app.getPackageName(), started.getComponent().getPackageName());
    }

    @Test
    public void startRelaysPayloadsWithTheirSeq() throws Exception {
        Messenger messenger = bindAndStart(0);
        WebSocketClient phone = phone();
        phone.send("{\"n\":1}");
        phone.send("{\"n\":2}");
        Waits.await("two payloads", () -> client.of(WsProtocol.MSG_MESSAGE).size() == 2);
        List<Bundle> payloads = client.of(WsProtocol.MSG_MESSAGE);
        assertEquals(1, payloads.get(0).getLong("seq"));
        assertEquals("{\"n\":1}", payloads.get(0).getString("payload"));
        assertEquals(2, payloads.get(1).getLong("seq"));
        assertFalse(payloads.get(1).getBoolean("replay"));
        assertEquals("open", lastState());
        assertTrue(client.of(WsProtocol.MSG_STATE).toString().contains("open_no_payload"));
        Waits.await("tvCode", () -> client.of(WsProtocol.MSG_SNAPSHOT).toString()
                .contains(DeviceInfoServer.tvCodeOf("tv1")));
        phone.closeBlocking();
    }

    Messenger bindAndStart(long lastSeq) throws RemoteException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(MainService.class, intent).create();
        Messenger messenger = new Messenger(service.get().onBind(new Intent()));
        WsConfig config = new WsConfig();
        config.baseUrl = server.baseUrl("ws");
        send(messenger, WsProtocol.MSG_START, config.toJson(), lastSeq);
        Waits.await("open", () -> "open_no_payload".equals(lastState()));
        return messenger;
    }

    void send(Messenger messenger, int what, String config, long lastSeq) throws RemoteException {
        Message message = Message.obtain(null, what);
        message.getData().putString("config", config);
        message.getData().putLong("lastSeq", lastSeq);
        message.replyTo = client.messenger;
        messenger.send(message);
    }

    String lastState() {
        List<Bundle> states = client.of(WsProtocol.MSG_STATE);
        try {
            return states.isEmpty() ? "" : new JSONObject(states.get(states.size() - 1).getString("snapshot")).getString("state");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    WebSocketClient phone() throws Exception {
        WebSocketClient phone = new WebSocketClient(new URI(server.baseUrl("ws") + "tv1")) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        assertTrue(phone.connectBlocking());
        return phone;
    }
}
