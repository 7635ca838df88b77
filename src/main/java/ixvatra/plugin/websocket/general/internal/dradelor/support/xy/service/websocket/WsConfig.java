/*
 * Holds WebSocket settings: a primary and a fallback base URL, a protocol version, ping, pong and
 * first-message timings, and backoff parameters, all public fields preset to defaults.
 * productionDefault sets only the two URLs. isValid, hasFallback and isProtocolMatched check those
 * URLs and the version. toJson and fromJson carry every field under its own key, missing keys read
 * back as the same defaults, and sameAs compares all ten fields.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket;

import org.json.JSONObject;

public class WsConfig {
    public static final int PROTOCOL_VERSION = 1;

    private static final long DEFAULT_PING_INTERVAL_MS = 10_000L;
    private static final long DEFAULT_PONG_TIMEOUT_MS = 15_000L;
    private static final long DEFAULT_EXPECT_FIRST_MESSAGE_MS = 5_000L;
    private static final long DEFAULT_BACKOFF_BASE_MS = 3_000L;
    private static final long DEFAULT_BACKOFF_MAX_MS = 30_000L;
    private static final double DEFAULT_BACKOFF_FACTOR = 1.6;
    private static final int DEFAULT_BACKOFF_JITTER_PERCENT = 20;

    public String baseUrl = "";
    public String fallbackBaseUrl = "";
    /**
     * Defaults to the compiled version, so a new config, or one parsed without protocolVersion,
     * passes isProtocolMatched.
     */
    public int protocolVersion = PROTOCOL_VERSION;
    public long pingIntervalMs = DEFAULT_PING_INTERVAL_MS;
    public long pongTimeoutMs = DEFAULT_PONG_TIMEOUT_MS;
    public long expectFirstMessageMs = DEFAULT_EXPECT_FIRST_MESSAGE_MS;
    public long backoffBaseMs = DEFAULT_BACKOFF_BASE_MS;
    public double backoffFactor = DEFAULT_BACKOFF_FACTOR;
    public long backoffMaxMs = DEFAULT_BACKOFF_MAX_MS;
    public int backoffJitterPercent = DEFAULT_BACKOFF_JITTER_PERCENT;

    /**
     * Only the URLs are replaced; timing and backoff fields keep their defaults, with the primary
     * on the wss scheme and the fallback on plain ws.
     */
    public static WsConfig productionDefault() {
        WsConfig config = new WsConfig();
        config.baseUrl = "wss://ws.example/api/ws/screen/";
        config.fallbackBaseUrl = "ws://ws.example/api/ws/screen/";
        return config;
    }

    public boolean isValid() {
        return baseUrl != null && baseUrl.startsWith("ws");
    }

    public boolean hasFallback() {
        return fallbackBaseUrl != null && fallbackBaseUrl.startsWith("ws");
    }

    public boolean isProtocolMatched() {
        return this.protocolVersion == PROTOCOL_VERSION;
    }

    public boolean sameAs(WsConfig other) {
        if (other == null) {
            return false;
        }
        // URLs are compared null-safely through the helper below, numbers by value, and every
        // field must match for true.
        return equals(baseUrl, other.baseUrl)
                && equals(fallbackBaseUrl, other.fallbackBaseUrl)
                && protocolVersion == other.protocolVersion
                && pingIntervalMs == other.pingIntervalMs
                && pongTimeoutMs == other.pongTimeoutMs
                && expectFirstMessageMs == other.expectFirstMessageMs
                && backoffBaseMs == other.backoffBaseMs
                && backoffFactor == other.backoffFactor
                && backoffMaxMs == other.backoffMaxMs
                && backoffJitterPercent == other.backoffJitterPercent;
    }

    /**
     * Two nulls count as equal; null against non-null does not.
     */
    private static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        // put can throw, for example on a non-finite backoffFactor; the exception is swallowed and
        // the JSON is returned with keys put before the failure, so later keys would be absent.
        try {
            json.put("baseUrl", baseUrl);
            json.put("fallbackBaseUrl", fallbackBaseUrl);
            json.put("protocolVersion", protocolVersion);
            json.put("pingIntervalMs", pingIntervalMs);
            json.put("pongTimeoutMs", pongTimeoutMs);
            json.put("expectFirstMessageMs", expectFirstMessageMs);
            json.put("backoffBaseMs", backoffBaseMs);
            json.put("backoffFactor", backoffFactor);
            json.put("backoffMaxMs", backoffMaxMs);
            json.put("backoffJitterPercent", backoffJitterPercent);
        } catch (Exception ignored) {
        }
        return json.toString();
    }

    public static WsConfig fromJson(String jsonText) {
        // Null or empty text yields null rather than a default config, so callers must check the
        // result.
        if (jsonText == null || jsonText.isEmpty()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(jsonText);
            WsConfig config = new WsConfig();
            // Each opt call returns the given default when the key is missing or cannot be
            // converted, matching the field initialisers.
            config.baseUrl = json.optString("baseUrl", "");
            config.fallbackBaseUrl = json.optString("fallbackBaseUrl", "");
            config.protocolVersion = json.optInt("protocolVersion", PROTOCOL_VERSION);
            config.pingIntervalMs = json.optLong("pingIntervalMs", DEFAULT_PING_INTERVAL_MS);
            config.pongTimeoutMs = json.optLong("pongTimeoutMs", DEFAULT_PONG_TIMEOUT_MS);
            config.expectFirstMessageMs = json.optLong("expectFirstMessageMs", DEFAULT_EXPECT_FIRST_MESSAGE_MS);
            config.backoffBaseMs = json.optLong("backoffBaseMs", DEFAULT_BACKOFF_BASE_MS);
            config.backoffFactor = json.optDouble("backoffFactor", DEFAULT_BACKOFF_FACTOR);
            config.backoffMaxMs = json.optLong("backoffMaxMs", DEFAULT_BACKOFF_MAX_MS);
            config.backoffJitterPercent = json.optInt("backoffJitterPercent", DEFAULT_BACKOFF_JITTER_PERCENT);
            return config;
        } catch (Exception ignored) {
            // Text that is not a JSON object makes the constructor throw, which also ends here
            // with null.
            return null;
        }
    }
}
