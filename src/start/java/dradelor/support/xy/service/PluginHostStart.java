package dradelor.support.xy.service;

import android.os.Message;

import ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket.WsProtocol;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        ServiceHarness harness = new ServiceHarness();
        try {
            harness.startOpen(0);
            WebSocketClient phone = harness.phone();
            for (String line : lines) {
                phone.send(line);
            }
            Waits.await("the lines", () -> harness.client.of(WsProtocol.MSG_MESSAGE).size() == lines.length);
            for (Message message : harness.client.messages) {
                if (message.what == WsProtocol.MSG_STATE) {
                    JSONObject snapshot = new JSONObject(message.getData().getString("snapshot"));
                    System.out.println("MSG_STATE " + snapshot.getString("state") + " (" + snapshot.getString("reason") + ")");
                } else if (message.what == WsProtocol.MSG_MESSAGE) {
                    System.out.println("MSG_MESSAGE seq=" + message.getData().getLong("seq")
                            + " payload=" + message.getData().getString("payload"));
                }
            }
        } finally {
            harness.close();
        }
    }
}
