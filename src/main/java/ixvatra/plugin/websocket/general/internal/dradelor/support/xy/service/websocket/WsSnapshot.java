/*
 * Holds the state, retry and fallback details of a WebSocket connection in public mutable fields.
 * toJson serializes them together with WsConfig.PROTOCOL_VERSION.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket;

import org.json.JSONObject;

/** 远端与自愈状态。 */
public class WsSnapshot {
    public WsState state = WsState.IDLE;
    public String reason = "";
    public int socketId = 0;
    public long sinceMs = 0;
    public long lastPongAt = 0;
    public long lastMessageAt = 0;
    public long lastSeq = 0;
    public int queued = 0;
    public int reconnectCount = 0;
    public long nextRetryAtMs = 0;
    public boolean degraded = false;
    public int closeCode = 0;
    public String closeReason = "";
    public String transport = "";
    public boolean secure = true;
    public long fallbackAt = 0;
    public String fallbackReason = "";
    public int fallbackCount = 0;
    public String tvCode = "";

    /**
     * closeReason, transport, fallbackReason and tvCode are written as "" when null. If a put
     * throws, the object is returned with the fields added up to that point.
     */
    public JSONObject toJson() {
        JSONObject v = new JSONObject();
        try {
            v.put("protocolVersion", WsConfig.PROTOCOL_VERSION);
            v.put("state", state.value);
            v.put("reason", reason);
            v.put("socketId", socketId);
            v.put("sinceMs", sinceMs);
            v.put("lastPongAt", lastPongAt);
            v.put("lastMessageAt", lastMessageAt);
            v.put("lastSeq", lastSeq);
            v.put("queued", queued);
            v.put("reconnectCount", reconnectCount);
            // The absolute retry time is sent as the delay remaining at the moment of
            // serialization.
            v.put("nextRetryInMs", nextRetryInMs());
            v.put("degraded", degraded);
            v.put("closeCode", closeCode);
            v.put("closeReason", closeReason == null ? "" : closeReason);
            v.put("transport", transport == null ? "" : transport);
            v.put("secure", secure);
            v.put("fallbackAt", fallbackAt);
            v.put("fallbackReason", fallbackReason == null ? "" : fallbackReason);
            v.put("fallbackCount", fallbackCount);
            v.put("tvCode", tvCode == null ? "" : tvCode);
        } catch (Exception ignored) {
        }
        return v;
    }

    /**
     * Returns 0 when no retry is set (nextRetryAtMs is 0 or less) or when it is already due. A
     * retry due 1500 ms from now gives 1500.
     */
    private long nextRetryInMs() {
        if (nextRetryAtMs <= 0) return 0;
        long value = nextRetryAtMs - System.currentTimeMillis();
        return value > 0 ? value : 0;
    }
}
