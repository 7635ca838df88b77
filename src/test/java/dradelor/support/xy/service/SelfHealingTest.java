/*
 * Checks the connection's self-healing by moving Robolectric's main-looper clock and reading the
 * MSG_STATE snapshots the recording client collected. It covers retry backoff and degradation, the
 * payload and pong timeouts, network loss, the fallback from a secure to a plain endpoint, and
 * starts that cannot proceed. awaitState counts matching snapshots across the whole run, so counts
 * keep growing within a test.
 */
package dradelor.support.xy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket.WsConfig;
import ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket.WsProtocol;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The manager's package is instrumented so that its clock is Robolectric's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket")
public class SelfHealingTest {
    private ServiceHarness harness;

    @Before
    public void setUp() throws Exception {
        harness = new ServiceHarness();
    }

    @After
    public void tearDown() throws Exception {
        harness.close();
    }

    /**
     * Binds a free port and closes it again, so the URL most likely points at a port with nothing
     * listening, and connecting to it is refused.
     */
    private static String closedBaseUrl(String scheme) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return scheme + "://127.0.0.1:" + socket.getLocalPort() + "/api/ws/screen/";
        }
    }

    /**
     * Runs every main-looper task that falls due within ms of Robolectric time, including the
     * manager's retry and timeout timers.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for the count-th snapshot in the given state and returns it. */
    private JSONObject awaitState(String state, int count) {
        // Cleared on each poll because snapshots() rebuilds the full list each time; count is
        // 1-based, so 2 means the second matching snapshot.
        List<JSONObject> found = new ArrayList<>();
        Waits.await(count + " x " + state, () -> {
            found.clear();
            for (JSONObject snapshot : harness.snapshots()) {
                if (state.equals(snapshot.optString("state"))) {
                    found.add(snapshot);
                }
            }
            return found.size() >= count;
        });
        return found.get(count - 1);
    }

    private void start(WsConfig config) throws Exception {
        harness.send(WsProtocol.MSG_START, config.toJson(), 0);
    }

    @Test
    public void backoffGrowsWithJitterThenDegradesAfterFourFailures() throws Exception {
        WsConfig config = harness.config();
        config.baseUrl = closedBaseUrl("ws");
        start(config);
        // Each range is a centre ±20%: 3000 gives 2400..3600, 4800 gives 3840..5760, and 7680
        // gives 6144..9216. Each centre is the previous one × 1.6.
        long[][] bounds = {{2400, 3600}, {3840, 5760}, {6144, 9216}};
        for (int i = 0; i < bounds.length; i++) {
            long[] bound = bounds[i];
            JSONObject snapshot = awaitState("reconnecting", i + 1);
            assertEquals("refused", snapshot.optString("reason"));
            assertFalse(snapshot.optBoolean("degraded"));
            long delay = snapshot.optLong("nextRetryInMs");
            assertTrue(delay + " in " + bound[0] + ".." + bound[1], delay >= bound[0] && delay <= bound[1]);
            // The extra 1000 ms makes the jittered retry surely due; each retry is then expected
            // as the next connecting snapshot.
            advance(delay + 1000);
            awaitState("connecting", i + 2);
        }
        // The fourth refusal is expected to switch to degraded mode with a fixed 60000 ms delay
        // instead of the next growth step.
        JSONObject degraded = awaitState("reconnecting", 4);
        assertTrue(degraded.optBoolean("degraded"));
        assertEquals(60_000, degraded.optLong("nextRetryInMs"));
    }

    @Test
    public void missingPayloadAndMissingPongRebuild() throws Exception {
        WsConfig config = harness.config();
        config.pingIntervalMs = 600_000;
        start(config);
        awaitState("open_no_payload", 1);
        // With no payload for 6000 ms after opening, the connection is expected to drop with
        // payload_timeout and move to reconnecting.
        advance(6000);
        assertEquals("payload_timeout", harness.snapshot().optString("reason"));
        assertEquals("reconnecting", harness.state());

        advance(harness.snapshot().optLong("nextRetryInMs") + 1000);
        awaitState("open_no_payload", 2);
        harness.phone().send("first");
        // The first payload from a phone moves the state from open_no_payload to open.
        awaitState("open", 1);
        // The state is still open at 14 s and has dropped with pong_timeout by 16 s, which puts
        // the expected pong deadline between the two.
        advance(14_000);
        assertEquals("open", harness.state());
        advance(2000);
        assertEquals("pong_timeout", harness.snapshot().optString("reason"));
    }

    @Test
    public void networkLostAndBack() throws Exception {
        harness.startOpen(0);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network info is kept so that it can be restored later in the test.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Removing the active network is expected to produce network_lost within a second;
        // restoring it produces network_back and then a second open.
        shadowOf(cm).setActiveNetworkInfo(null);
        advance(1000);
        assertEquals("network_lost", harness.snapshot().optString("reason"));
        assertEquals("reconnecting", harness.state());
        shadowOf(cm).setActiveNetworkInfo(network);
        advance(1000);
        assertEquals("network_back", harness.snapshot().optString("reason"));
        awaitState("open_no_payload", 2);
    }

    @Test
    public void secureEndpointFallsBackToPlain() throws Exception {
        WsConfig config = harness.config();
        // Both URLs point at the same plain server, so the wss attempt is expected to fail in TLS.
        // The connection then opens over ws, with a fallbackReason starting with "tls_" and secure
        // false.
        config.baseUrl = harness.server.baseUrl("wss");
        config.fallbackBaseUrl = harness.server.baseUrl("ws");
        start(config);
        JSONObject open = awaitState("open_no_payload", 1);
        assertTrue(open.optString("fallbackReason").startsWith("tls_"));
        assertEquals("ws", open.optString("transport"));
        assertFalse(open.optBoolean("secure"));

        // With the secure port closed, the first attempt is refused, and after the retry the
        // connection is expected to open over the fallback with fallbackReason refused.
        config.baseUrl = closedBaseUrl("wss");
        start(config);
        JSONObject refused = awaitState("reconnecting", 1);
        assertEquals("refused", refused.optString("reason"));
        advance(refused.optLong("nextRetryInMs") + 1000);
        open = awaitState("open_no_payload", 2);
        assertEquals("refused", open.optString("fallbackReason"));
        assertEquals("ws", open.optString("transport"));
    }

    @Test
    public void unusableConfigOrDeviceIdIsUnavailable() throws Exception {
        // A null config string is expected to give config_missing as the first unavailable
        // snapshot; the later starts give the second and third.
        harness.send(WsProtocol.MSG_START, null, 0);
        assertEquals("config_missing", awaitState("unavailable", 1).optString("reason"));
        WsConfig config = harness.config();
        config.protocolVersion = 2;
        start(config);
        assertEquals("protocol_mismatch", awaitState("unavailable", 2).optString("reason"));
        // The harness sets this property to tv1. The test expects an empty value to make the start
        // end in device_id_empty, and restoring tv1 lets the next start open.
        System.setProperty("dradelor.deviceId", "");
        start(harness.config());
        assertEquals("device_id_empty", awaitState("unavailable", 3).optString("reason"));
        System.setProperty("dradelor.deviceId", "tv1");
        start(harness.config());
        awaitState("open_no_payload", 1);
    }
}
