package dradelor.support.xy.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.github.kevinsawicki.http.HttpRequest;

import ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket.WsConfig;
import ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket.WsProtocol;

import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.DeviceInfoServer;
import standin.ScreenServer;

/**
 * The start: plays the host's part under Robolectric. The application App comes from the manifest,
 * MainService is created from the intent that App started, a client sends MSG_START for the
 * stand-in screen server, a phone sends the lines given in -Dlines (comma separated), and each
 * MSG_STATE and MSG_MESSAGE the client receives is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostStart {
    @Test
    public void run() throws Exception {
        String[] lines = System.getProperty("lines", "hello,world").split(",");
        System.setProperty("dradelor.deviceId", System.getProperty("deviceId", "tv-demo"));
        ScreenServer server = new ScreenServer();
        server.start();
        DeviceInfoServer infoServer = new DeviceInfoServer();
        HttpRequest.setConnectionFactory(infoServer.connectionFactory());
        Waits.await("screen server", () -> server.getPort() > 0);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<MainService> service = Robolectric.buildService(MainService.class, started).create();
        AtomicReference<String> state = new AtomicReference<>("");
        AtomicInteger received = new AtomicInteger();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                try {
                    if (message.what == WsProtocol.MSG_STATE) {
                        JSONObject snapshot = new JSONObject(message.getData().getString("snapshot"));
                        state.set(snapshot.getString("state"));
                        System.out.println("MSG_STATE " + state.get() + " (" + snapshot.getString("reason") + ")");
                    } else if (message.what == WsProtocol.MSG_MESSAGE) {
                        received.incrementAndGet();
                        System.out.println("MSG_MESSAGE seq=" + message.getData().getLong("seq")
                                + " payload=" + message.getData().getString("payload"));
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });

        WsConfig config = new WsConfig();
        config.baseUrl = server.baseUrl("ws");
        Message start = Message.obtain(null, WsProtocol.MSG_START);
        start.getData().putString("config", config.toJson());
        start.getData().putLong("lastSeq", 0);
        start.replyTo = client;
        new Messenger(service.get().onBind(new Intent())).send(start);
        Waits.await("connection", () -> "open_no_payload".equals(state.get()));

        WebSocketClient phone = new WebSocketClient(new URI(server.baseUrl("ws") + System.getProperty("dradelor.deviceId"))) {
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
        phone.connectBlocking();
        for (String line : lines) {
            phone.send(line);
        }
        Waits.await("the lines", () -> received.get() == lines.length);
        phone.closeBlocking();
        service.destroy();
        server.stop(1000);
        infoServer.stop();
    }
}
