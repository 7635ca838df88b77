/*
 * Drives MainService's capability binder end to end. A plugin Messenger registers an id with one
 * owned action and receives a CONNECTED notice carrying the socket generation and device id. The
 * test then checks that frames with that action reach only the plugin while other frames still
 * reach the ordinary websocket client. It also checks that frames the plugin sends are checked
 * against generation, JSON validity and registration. Replies arrive asynchronously in the
 * Recorder, so each step waits for them before asserting.
 */
package dradelor.ws.capability.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import dradelor.support.xy.service.ServiceHarness;
import dradelor.support.xy.service.Waits;

import ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket.WsProtocol;

import org.java_websocket.client.WebSocketClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A plugin on MainService's capability binder, over the stand-in screen server. */
@RunWith(RobolectricTestRunner.class)
public class CapabilityHostTest {
    private ServiceHarness harness;
    private final Waits.Recorder plugin = new Waits.Recorder();
    /**
     * Messenger over the binder that MainService returns for the capability bind action; every
     * request below goes through it.
     */
    private Messenger host;

    @Before
    public void setUp() throws Exception {
        harness = new ServiceHarness();
        host = new Messenger(harness.service.get().onBind(new Intent(WsCapabilityHost.BIND_ACTION)));
    }

    @After
    public void tearDown() throws Exception {
        harness.close();
    }

    /**
     * Adds the protocol version to the caller's Bundle in place and sets replyTo so the host knows
     * where to answer.
     */
    private void request(int what, Bundle data) throws Exception {
        Message message = Message.obtain(null, what);
        data.putInt(CapabilityProtocol.VERSION_KEY, CapabilityProtocol.VERSION);
        message.setData(data);
        message.replyTo = plugin.messenger;
        host.send(message);
    }

    /**
     * Sends one frame and waits for the SEND_RESULT whose REQUEST_ID matches, because results for
     * earlier ids stay in the recorder; a null ERROR in the returned Bundle means success.
     */
    private Bundle send(long requestId, long generation, String text) throws Exception {
        Bundle data = new Bundle();
        data.putLong(CapabilityProtocol.REQUEST_ID, requestId);
        data.putLong(CapabilityProtocol.GENERATION, generation);
        data.putString(CapabilityProtocol.TEXT, text);
        request(CapabilityProtocol.SEND, data);
        Waits.await("send result " + requestId, () -> plugin.of(CapabilityProtocol.SEND_RESULT).stream()
                .anyMatch(result -> result.getLong(CapabilityProtocol.REQUEST_ID) == requestId));
        return plugin.of(CapabilityProtocol.SEND_RESULT).stream()
                .filter(result -> result.getLong(CapabilityProtocol.REQUEST_ID) == requestId).findFirst().get();
    }

    @Test
    public void pluginRegistersReceivesOwnedFramesAndSends() throws Exception {
        harness.startOpen(0);
        Bundle register = new Bundle();
        register.putString(CapabilityProtocol.ID, "cast");
        register.putStringArray(CapabilityProtocol.ACTIONS, new String[] {"cast.play"});
        request(CapabilityProtocol.REGISTER, register);
        Waits.await("connected", () -> !plugin.of(CapabilityProtocol.CONNECTED).isEmpty());
        // A null ERROR in the first REGISTER_RESULT means registration was accepted.
        assertNull(plugin.of(CapabilityProtocol.REGISTER_RESULT).get(0).getString(CapabilityProtocol.ERROR));
        Bundle connected = plugin.of(CapabilityProtocol.CONNECTED).get(0);
        long generation = connected.getLong(CapabilityProtocol.GENERATION);
        // The generation handed to the plugin equals the socketId in the service snapshot, and
        // later sends must quote it.
        assertEquals(harness.snapshot().optInt("socketId"), generation);
        assertEquals("tv1", connected.getString(CapabilityProtocol.DEVICE_ID));

        WebSocketClient phone = harness.phone();
        // One frame with the owned action and one without: the first must go only to the plugin,
        // the second only to the ordinary client.
        phone.send("{\"action\":\"cast.play\",\"data\":{}}");
        phone.send("{\"action\":\"other\"}");
        Waits.await("frames", () -> !plugin.of(CapabilityProtocol.RECEIVE).isEmpty()
                && !harness.client.of(WsProtocol.MSG_MESSAGE).isEmpty());
        assertEquals("{\"action\":\"cast.play\",\"data\":{}}",
                plugin.of(CapabilityProtocol.RECEIVE).get(0).getString(CapabilityProtocol.TEXT));
        // A single MSG_MESSAGE confirms that the owned frame was not also passed to the client;
        // the unowned frame arrives with seq 1.
        assertEquals(1, harness.client.of(WsProtocol.MSG_MESSAGE).size());
        assertEquals("{\"action\":\"other\"}", harness.client.of(WsProtocol.MSG_MESSAGE).get(0).getString("payload"));
        assertEquals(1, harness.client.of(WsProtocol.MSG_MESSAGE).get(0).getLong("seq"));

        // Request 7 uses the live generation, so it succeeds and the phone receives exactly that
        // text.
        assertNull(send(7, generation, "{\"action\":\"cast.play\",\"n\":1}").getString(CapabilityProtocol.ERROR));
        Waits.await("phone gets the frame", () -> harness.phoneReceived.contains("{\"action\":\"cast.play\",\"n\":1}"));
        // A generation one above the live one is refused as STALE_CONNECTION, and text that is not
        // JSON is refused as INVALID_MESSAGE.
        assertEquals("STALE_CONNECTION", send(8, generation + 1, "{\"action\":\"cast.play\"}")
                .getString(CapabilityProtocol.ERROR));
        assertEquals("INVALID_MESSAGE", send(9, generation, "no json").getString(CapabilityProtocol.ERROR));

        // Once the same plugin Messenger unregisters, its sends are answered with NOT_REGISTERED.
        request(CapabilityProtocol.UNREGISTER, new Bundle());
        assertEquals("NOT_REGISTERED", send(10, generation, "{\"action\":\"cast.play\"}")
                .getString(CapabilityProtocol.ERROR));
    }
}
