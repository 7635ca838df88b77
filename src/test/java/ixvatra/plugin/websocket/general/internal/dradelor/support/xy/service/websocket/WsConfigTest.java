/*
 * Tests WsConfig. productionDefault is expected to give a valid wss base URL with a ws fallback. A
 * config is expected to survive a toJson and fromJson round trip, as judged by sameAs. Fields
 * missing from the JSON take their defaults, while text that cannot be parsed gives null.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WsConfigTest {
    @Test
    public void productionDefaultIsSecureWithPlainFallback() {
        WsConfig config = WsConfig.productionDefault();
        assertTrue(config.baseUrl.startsWith("wss://"));
        assertTrue(config.hasFallback());
        assertTrue(config.fallbackBaseUrl.startsWith("ws://"));
        assertTrue(config.isValid());
        assertFalse(new WsConfig().isValid());
    }

    @Test
    public void jsonRoundTripAndDefaults() {
        WsConfig config = WsConfig.productionDefault();
        // Two fields are changed from their defaults, so the round trip carries values other than
        // the defaults and sameAs has a difference to find against productionDefault.
        config.backoffFactor = 2.5;
        config.pongTimeoutMs = 7;
        assertTrue(config.sameAs(WsConfig.fromJson(config.toJson())));
        assertFalse(config.sameAs(WsConfig.productionDefault()));
        WsConfig partial = WsConfig.fromJson("{\"baseUrl\":\"ws://h/\"}");
        // pongTimeoutMs is absent from this JSON, so it takes the 15,000 ms default, and a missing
        // protocolVersion still counts as matched.
        assertEquals(15_000L, partial.pongTimeoutMs);
        assertTrue(partial.isProtocolMatched());
        // A config with an http scheme is expected to be invalid.
        assertFalse(WsConfig.fromJson("{\"baseUrl\":\"http://h/\"}").isValid());
        assertNull(WsConfig.fromJson("not json"));
        assertNull(WsConfig.fromJson(""));
        // An explicit protocolVersion of 2 is expected not to match the version this code
        // supports.
        assertFalse(WsConfig.fromJson("{\"baseUrl\":\"ws://h/\",\"protocolVersion\":2}").isProtocolMatched());
    }
}
