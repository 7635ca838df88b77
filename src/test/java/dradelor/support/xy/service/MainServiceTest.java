/*
 * Exercises MainService through its Messenger, using a fresh ServiceHarness per test. The tests
 * check that App starts the service by its declared name, that payloads arrive with their seq,
 * that a second start replays from the given lastSeq and a later sync reports a resync, and that a
 * rebuild has a cooldown before stop ends the connection.
 */
package dradelor.support.xy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket.WsProtocol;

import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DeviceInfoServer;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private Intent started;
    private ServiceHarness harness;

    @Before
    public void setUp() throws Exception {
        // peek leaves the intent in place, because the harness constructor consumes the same
        // intent with getNextStartedService right after.
        started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        harness = new ServiceHarness();
    }

    @After
    public void tearDown() throws Exception {
        harness.close();
    }

    @Test
    public void appStartsMainServiceByItsDeclaredName() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        assertEquals("ixvatra.plugin.websocket.general", app.getPackageName());
        assertEquals("dradelor.support.xy.service.MainService", started.getComponent().getClassName());
        assertEquals(app.getPackageName(), started.getComponent().getPackageName());
    }

    @Test
    public void startRelaysPayloadsWithTheirSeq() throws Exception {
        harness.startOpen(0);
        // The first MSG_STATE the client sees is connecting, before any open.
        assertEquals("connecting", harness.snapshots().get(0).optString("state"));
        WebSocketClient phone = harness.phone();
        phone.send("{\"n\":1}");
        phone.send("{\"n\":2}");
        Waits.await("two payloads", () -> harness.client.of(WsProtocol.MSG_MESSAGE).size() == 2);
        List<Bundle> payloads = harness.client.of(WsProtocol.MSG_MESSAGE);
        // The first payload after a start from lastSeq 0 is expected to carry seq 1.
        assertEquals(1, payloads.get(0).getLong("seq"));
        assertEquals("{\"n\":1}", payloads.get(0).getString("payload"));
        assertEquals(2, payloads.get(1).getLong("seq"));
        assertFalse(payloads.get(1).getBoolean("replay"));
        assertEquals("open", harness.state());
        // The tvCode comes through an asynchronous path: trackGeneration starts the device info
        // sync, the manager gets setTvCode, and the value shows up in a later MSG_SNAPSHOT. The
        // test therefore waits for it instead of asserting at once.
        Waits.await("tvCode from the device info sync", () -> harness.client.of(WsProtocol.MSG_SNAPSHOT)
                .toString().contains("\"tvCode\":\"" + DeviceInfoServer.tvCodeOf("tv1") + "\""));
    }

    @Test
    public void syncReplaysAfterTheStartsLastSeqAndResyncsAfterOverflow() throws Exception {
        harness.startOpen(0);
        WebSocketClient phone = harness.phone();
        for (int i = 1; i <= 3; i++) {
            phone.send("p" + i);
        }
        Waits.await("three payloads", () -> harness.client.of(WsProtocol.MSG_MESSAGE).size() == 3);
        // Clearing the record means that only messages caused by the second start are counted
        // below.
        harness.client.messages.clear();
        // A second start with the same config keeps the connection and syncs from its lastSeq.
        harness.send(WsProtocol.MSG_START, harness.config().toJson(), 2);
        Waits.await("replay", () -> !harness.client.of(WsProtocol.MSG_MESSAGE).isEmpty());
        List<Bundle> replayed = harness.client.of(WsProtocol.MSG_MESSAGE);
        // With lastSeq 2 after three payloads, exactly seq 3 is expected, flagged as a replay, and
        // the snapshot is expected to report attach rather than a new connection.
        assertEquals(1, replayed.size());
        assertEquals(3, replayed.get(0).getLong("seq"));
        assertTrue(replayed.get(0).getBoolean("replay"));
        assertTrue(harness.snapshot().optBoolean("attach"));
        assertTrue(harness.client.of(WsProtocol.MSG_RESYNC).isEmpty());

        // Sends p4 through p205, which is 202 more payloads; together with the one replayed
        // message, that gives the awaited count of 203.
        for (int i = 4; i <= 205; i++) {
            phone.send("p" + i);
        }
        Waits.await("205 payloads", () -> harness.client.of(WsProtocol.MSG_MESSAGE).size() == 1 + 202);
        // receive() ignores lastSeq for MSG_SYNC. The test expects that, after 205 payloads, seqs
        // up to 5 are no longer held, so the sync reports fromSeq 3 and droppedThroughSeq 5.
        harness.send(WsProtocol.MSG_SYNC, null, 0);
        Waits.await("resync", () -> !harness.client.of(WsProtocol.MSG_RESYNC).isEmpty());
        Bundle resync = harness.client.of(WsProtocol.MSG_RESYNC).get(0);
        assertEquals(3, resync.getLong("fromSeq"));
        assertEquals(5, resync.getLong("droppedThroughSeq"));
    }

    @Test
    public void rebuildHasACooldownAndStopEndsTheConnection() throws Exception {
        harness.startOpen(0);
        int firstSocket = harness.snapshot().optInt("socketId");
        harness.send(WsProtocol.MSG_REBUILD, null, 0);
        // A rebuild is complete once the state is open_no_payload on a socket id different from
        // the first one.
        Waits.await("rebuilt", () -> "open_no_payload".equals(harness.state())
                && harness.snapshot().optInt("socketId") != firstSocket);
        int states = harness.client.of(WsProtocol.MSG_STATE).size();
        harness.send(WsProtocol.MSG_REBUILD, null, 0);
        // After a second rebuild right away and a fully idled main looper, no new MSG_STATE may
        // appear, which shows the cooldown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(states, harness.client.of(WsProtocol.MSG_STATE).size());

        harness.send(WsProtocol.MSG_STOP, null, 0);
        Waits.await("stopped", () -> "stopped".equals(harness.state()));
        // The reason is the literal that receive() passes to manager.stop for MSG_STOP.
        assertEquals("client_stop", harness.snapshot().optString("reason"));
    }
}
