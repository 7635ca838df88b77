/*
 * Keeps one realtime WebSocket connection alive for the device and turns transport events into
 * state and message callbacks. start checks the config, moves the replay point, picks the endpoint
 * and connects. Socket events are posted onto the main-looper handler and dropped unless they
 * belong to the transport's current socket. A one-second tick, armed by connect and the reconnect
 * paths, drives connect timeouts, heartbeats, pong and first-payload checks, and retries. Every
 * state change goes through transition, which refreshes the shared snapshot and reports it through
 * Callback.onState. Payloads get a seq from the queue and go to onMessage; sync re-sends them
 * through onReplay.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sunrain.toolkit.utils.log.L;

import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * ms_ws realtime connection manager.
 *
 * All mutations are serialized on {@link #handler} (socket events and the 1 Hz tick share the
 * main looper). It owns the state machine, the backoff ladder, the local redo queue, the
 * heartbeat/pong guard, the first-payload guard, the wss: to ws: fallback and the snapshots.
 *
 * It does not decide business logic: every raw message is forwarded to the {@link Callback}.
 */
public class WsConnectionManager
{
    /** Callbacks, invoked on the manager's serial lane. */
    public interface Callback
    {
        /** State changed, payload is the full snapshot with {@code from} added. */
        void onState(String snapshotJson);

        /** Snapshot changed without a state transition (queued count, tvCode). */
        void onSnapshot(String snapshotJson);

        /** Live (new) payload. */
        void onMessage(long seq, String payload);

        /** Queued payload from the local redo queue. */
        void onReplay(long seq, String payload);

        /** Queue overflow dropped entries the caller asked for; must be resynced. */
        void onResync(long fromSeq, long droppedThroughSeq);

        /** Keepalive pong on the current socket. */
        void onPong(int socketId);

        /**
         * Capability message that must NOT enter the redo queue or the message stream.
         * Returns true when the message was consumed.
         */
        boolean onCapabilityMessage(String payload);
    }

    /**
     * Source of the device id and channel code used to build the connect URL; an empty id, or the
     * literal text "null", makes connect report UNAVAILABLE.
     */
    public interface Device
    {
        String getDeviceId();

        String getChannelCode();
    }

    /**
     * Beyond 200 stored payloads the queue evicts the oldest ones, and replay then reports the gap
     * through onResync.
     */
    private static final int QUEUE_CAPACITY = 200;
    private static final long TICK_MS = 1000L;
    private static final long CONNECT_TIMEOUT_MS = 10_000L;
    /** Reduced connect timeout for the secure endpoint. */
    private static final long SECURE_CONNECT_TIMEOUT_MS = 5_000L;
    /** Minimum interval between two rebuild requests. */
    private static final long REBUILD_COOLDOWN_MS = 60_000L;
    /**
     * From the fourth failure in a row, enterReconnecting marks the snapshot degraded and waits a
     * flat DEGRADED_RETRY_MS instead of the backoff ladder.
     */
    private static final int DEGRADED_AFTER_FAILURES = 4;
    private static final long DEGRADED_RETRY_MS = 60_000L;
    /**
     * A refusal on the secure endpoint switches to the fallback only on the second one.
     */
    private static final int FALLBACK_AFTER_REFUSED = 2;
    private static final String REASON_CONNECT_TIMEOUT = "connect_timeout";

    /**
     * Socket events and the tick both run on this handler, so the fields below are only touched
     * from the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ConnectivityManager connectivityManager;
    private final IxvaTraJavaWebSocketImpl transport = new IxvaTraJavaWebSocketImpl();
    private final Device device;
    private final Callback callback;

    private final WsMessageQueue queue = new WsMessageQueue(QUEUE_CAPACITY);
    private final WsSnapshot snapshot = new WsSnapshot();
    private final Random random = new Random();

    private WsConfig config;
    /**
     * Seq after which sync replays queued entries; start only ever raises it and replay does not
     * advance it.
     */
    private long replayAfterSeq = 0L;

    /**
     * Zero means no ping has been sent yet, so the next open-state tick pings at once.
     */
    private long lastPingAt = 0L;
    /**
     * Zero disables the first-payload check.
     */
    private long payloadDeadlineAt = 0L;
    /**
     * Zero means no retry is scheduled; tick only reconnects on a non-zero time that has passed.
     */
    private long retryAtMs = 0L;
    /**
     * Zero makes the next backoff step start again at the base delay.
     */
    private long retryDelayMs = 0L;
    private int consecutiveFailures = 0;
    private long lastRebuildAt = 0L;

    // Endpoint selection state (connect reads currentBaseUrl).
    private String currentBaseUrl = "";
    /**
     * Selects the shorter connect timeout and is a precondition for switching to the fallback
     * endpoint.
     */
    private boolean secureTransport = true;
    private boolean endpointResolved = false;
    private boolean fallbackApplied = false;
    private int refusedCount = 0;
    /**
     * Keeps startTicking from posting a second tick chain.
     */
    private boolean ticking = false;

    public WsConnectionManager(Context context, Device device, Callback callback)
    {
        this.connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        this.device = device;
        this.callback = callback;
    }

    /**
     * Starts (or refreshes) the connection. {@code lastSeq} is clamped so it never exceeds the
     * queue's last sequence.
     */
    public void start(WsConfig config, long lastSeq)
    {
        // An invalid config clears the stored one and reports UNAVAILABLE, which also stops the
        // tick.
        if (config == null || !config.isValid())
        {
            this.config = null;
            transition(WsState.UNAVAILABLE, "config_missing");
            return;
        }

        if (!config.isProtocolMatched())
        {
            L.logWF("ms_ws protocol mismatch, expect 1 but " + config.protocolVersion);
            this.config = null;
            transition(WsState.UNAVAILABLE, "protocol_mismatch");
            return;
        }

        // The replay point only moves forward. Example: replay point 5 and queue last seq 10;
        // lastSeq 8 gives 8, while lastSeq 12 is clamped to 0 and the point stays 5.
        replayAfterSeq = Math.max(replayAfterSeq, clampLastSeq(lastSeq));

        // Both checks compare against the previous config, so they must run before it is replaced.
        boolean sameConfig = config.sameAs(this.config);
        boolean endpointChanged = this.config == null
            || !TextUtils.equals(config.baseUrl, this.config.baseUrl)
            || !TextUtils.equals(config.fallbackBaseUrl, this.config.fallbackBaseUrl);
        this.config = config;
        if (endpointChanged)
        {
            // An endpoint change re-runs endpoint selection.
            endpointResolved = false;
            fallbackApplied = false;
            refusedCount = 0;
        }

        // Resolving goes back to the primary base URL, so a fallback stays in force only until the
        // endpoint changes.
        if (!endpointResolved)
        {
            resolveEndpoint();
        }

        // The same config while connecting, open or reconnecting does not reconnect; the caller
        // only gets a fresh snapshot and replay.
        if (sameConfig && snapshot.state != WsState.IDLE && snapshot.state != WsState.STOPPED
            && snapshot.state != WsState.UNAVAILABLE)
        {
            L.logIF("ms_ws start ignored, state is " + snapshot.state.value);
            sync();
            return;
        }

        // A real start resets the backoff ladder and degraded flag before connecting.
        retryDelayMs = 0L;
        consecutiveFailures = 0;
        snapshot.degraded = false;
        connect("start");
    }

    public void stop(String reason)
    {
        L.logIF("ms_ws stop: " + reason);
        // The socket is closed first; STOPPED then stops the tick inside transition.
        closeSocket();
        transition(WsState.STOPPED, reason);
    }

    public void sync()
    {
        // Reports the current snapshot and an attach state event, then replays queued entries
        // unless stopped.
        pushSnapshot();
        emitAttach();
        if (snapshot.state == WsState.STOPPED)
        {
            return;
        }
        replay();
    }

    public void requestRebuild(String reason)
    {
        // Calls within 60 s of the last accepted one are dropped. Example: accepted at t, a call
        // at t+30 s is ignored, one at t+61 s goes through.
        long now = System.currentTimeMillis();
        if (now - lastRebuildAt < REBUILD_COOLDOWN_MS)
        {
            L.logIF("ms_ws rebuild throttled: " + reason);
            return;
        }
        lastRebuildAt = now;

        retryDelayMs = 0L;
        consecutiveFailures = 0;
        snapshot.degraded = false;
        // The old socket is destroyed before connecting, so its late events fail the
        // current-socket check.
        closeSocket();
        connect(reason);
    }

    /** Returns the full snapshot JSON synchronously. */
    public String getSnapshotJson()
    {
        return snapshot.toJson().toString();
    }

    public void setTvCode(String tvCode)
    {
        snapshot.tvCode = tvCode == null ? "" : tvCode;
        pushSnapshot();
    }

    /** Sends raw text on the current socket. */
    public boolean trySendText(String json)
    {
        // socketId is 0 whenever no socket has opened; what the transport does with that is up to
        // it.
        return transport.trySendText(snapshot.socketId, json);
    }

    public int getSocketId()
    {
        return snapshot.socketId;
    }

    public void release()
    {
        // Stops the tick and socket without a state transition, so no callback is emitted.
        stopTicking();
        closeSocket();
    }

    private void connect(String reason)
    {
        if (config == null)
        {
            transition(WsState.UNAVAILABLE, "config_missing");
            return;
        }

        String deviceId = device.getDeviceId();
        // The literal text "null" counts as a missing device id.
        if (TextUtils.isEmpty(deviceId) || "null".equals(deviceId))
        {
            transition(WsState.UNAVAILABLE, "device_id_empty");
            return;
        }

        // Without a network no attempt is made; the state becomes RECONNECTING with reason
        // network_lost and the tick reconnects once the network returns.
        if (!hasNetwork())
        {
            markNetworkLost();
            return;
        }

        // Clears the previous attempt's socket, close data, tvCode and timers so the CONNECTING
        // snapshot carries nothing stale.
        retryAtMs = 0L;
        snapshot.nextRetryAtMs = 0L;
        snapshot.socketId = 0;
        snapshot.closeCode = 0;
        snapshot.closeReason = "";
        snapshot.tvCode = "";
        lastPingAt = 0L;
        payloadDeadlineAt = 0L;

        // transition records sinceMs, which tick compares against the connect timeout.
        transition(WsState.CONNECTING, reason);
        startTicking();
        // The device id is appended directly after the base URL, so any separator must already end
        // the base URL.
        String base = TextUtils.isEmpty(currentBaseUrl) ? config.baseUrl : currentBaseUrl;
        String url = base + deviceId + "?channelCode=" + safeChannel();
        L.logIF("ms_ws connect: " + url);
        transport.connect(url, socketListener);
    }

    private String safeChannel()
    {
        String channel = device.getChannelCode();
        return channel == null ? "" : channel;
    }

    /** Resolves the attempt endpoint from the config's base URL. */
    private void resolveEndpoint()
    {
        // The secure flag comes from the wss prefix of the chosen URL and is mirrored into the
        // snapshot.
        endpointResolved = true;
        currentBaseUrl = config == null ? "" : config.baseUrl;
        secureTransport = isSecureUrl(currentBaseUrl);
        snapshot.transport = transportOf(currentBaseUrl);
        snapshot.secure = secureTransport;
        L.logIF("ms_ws endpoint " + snapshot.transport + " " + currentBaseUrl);
    }

    private long connectTimeoutMs()
    {
        return secureTransport ? SECURE_CONNECT_TIMEOUT_MS : CONNECT_TIMEOUT_MS;
    }

    /**
     * Whether a failure on the secure endpoint should switch to the fallback endpoint: TLS errors
     * and timeouts do at once, refusals after repeated occurrences; at most once per endpoint config.
     */
    private boolean shouldFallback(String reason)
    {
        // Fallback needs a secure current endpoint, a configured fallback URL and no fallback
        // already applied.
        if (fallbackApplied || !secureTransport || config == null || !config.hasFallback())
        {
            return false;
        }
        // TLS errors (reasons starting with tls_), transport timeouts and the tick's connect
        // timeout switch on the first occurrence.
        if (isTlsError(reason) || IIxvaTraEsWebSocketModule.ERROR_TIMEOUT.equals(reason)
            || REASON_CONNECT_TIMEOUT.equals(reason))
        {
            return true;
        }
        if (IIxvaTraEsWebSocketModule.ERROR_REFUSED.equals(reason))
        {
            // The pre-increment counts this refusal: the first gives 1 and returns false, the
            // second gives 2 and returns true.
            return ++refusedCount >= FALLBACK_AFTER_REFUSED;
        }
        return false;
    }

    private void applyFallback(String reason)
    {
        // This flag blocks further fallbacks until start sees a changed endpoint.
        fallbackApplied = true;
        secureTransport = false;
        refusedCount = 0;
        currentBaseUrl = config.fallbackBaseUrl;
        snapshot.transport = transportOf(currentBaseUrl);
        snapshot.secure = false;
        snapshot.fallbackAt = System.currentTimeMillis();
        snapshot.fallbackReason = reason;
        snapshot.fallbackCount++;
        // The backoff ladder is reset so the fallback endpoint is tried at once.
        retryDelayMs = 0L;
        consecutiveFailures = 0;
        snapshot.degraded = false;
        L.logWF("ms_ws fallback to " + snapshot.transport + ", cause " + reason);
        // Every reason that is not a TLS error, refusals included, is labelled fallback_timeout.
        connect(isTlsError(reason) ? "fallback_tls" : "fallback_timeout");
    }

    private static boolean isTlsError(String reason)
    {
        return reason != null && reason.startsWith("tls_");
    }

    private static boolean isSecureUrl(String url)
    {
        return url != null && url.startsWith("wss");
    }

    private static String transportOf(String url)
    {
        if (url == null || url.isEmpty())
        {
            return "";
        }
        // Any non-empty URL that does not start with wss is reported as ws.
        return isSecureUrl(url) ? "wss" : "ws";
    }

    private void enterReconnecting(String reason)
    {
        // Failures one to three use the backoff ladder; from the fourth the delay is the flat
        // degraded one.
        consecutiveFailures++;
        if (consecutiveFailures >= DEGRADED_AFTER_FAILURES)
        {
            snapshot.degraded = true;
        }

        long delay = snapshot.degraded ? DEGRADED_RETRY_MS : nextBackoffDelay();
        // The retry time is set before transition, which keeps it only for the RECONNECTING state.
        retryAtMs = System.currentTimeMillis() + delay;
        snapshot.nextRetryAtMs = retryAtMs;
        transition(WsState.RECONNECTING, reason);
        startTicking();
    }

    /**
     * Each call moves the ladder up one step. Example with base 3000, factor 1.6 and max 30000:
     * 3000, 4800, 7680, 12288, 19660, then 30000 because 31456 is capped.
     */
    private long nextBackoffDelay()
    {
        long base = config == null ? 3000L : config.backoffBaseMs;
        long max = config == null ? 30_000L : config.backoffMaxMs;
        double factor = config == null ? 1.6 : config.backoffFactor;

        if (retryDelayMs <= 0L)
        {
            retryDelayMs = base;
        }
        else
        {
            retryDelayMs = Math.min((long) (retryDelayMs * factor), max);
        }

        int jitterPercent = config == null ? 20 : config.backoffJitterPercent;
        // Ratio in [1 - p/100, 1 + p/100); with 20 % a 4800 ms step becomes anywhere from 3840 to
        // just under 5760 ms.
        double jitterRatio = 1.0 + ((random.nextDouble() * 2.0 - 1.0) * jitterPercent / 100.0);
        // The floor at zero covers jitter percentages above 100.
        return Math.max(0L, (long) (retryDelayMs * jitterRatio));
    }

    private void closeSocket()
    {
        // The transport's id is used rather than the snapshot's, so a socket that is still
        // connecting, with a snapshot id of 0, is destroyed too.
        int socketId = transport.getCurrentSocketId();
        if (socketId != 0)
        {
            transport.destroy(socketId);
        }
        snapshot.socketId = 0;
    }

    /* ------------------------------- 1 Hz tick -------------------------------- */

    private void tick()
    {
        long now = System.currentTimeMillis();
        switch (snapshot.state)
        {
            case CONNECTING:
                // sinceMs is when CONNECTING began; the limit is 5 s for wss and 10 s otherwise,
                // checked at one-second resolution.
                if (now - snapshot.sinceMs > connectTimeoutMs())
                {
                    L.logWF("ms_ws connect timeout");
                    closeSocket();
                    handleTransportFailure(REASON_CONNECT_TIMEOUT, "connect timeout");
                }
                break;

            case OPEN:
            case OPEN_NO_PAYLOAD:
                if (!hasNetwork())
                {
                    L.logIF("ms_ws network lost while connected");
                    closeSocket();
                    markNetworkLost();
                    break;
                }
                // A pong-timeout rebuild leaves the RECONNECTING state, so the payload check after
                // it then returns early.
                sendHeartbeatIfNeeded(now);
                checkPongTimeout(now);
                checkPayloadDeadline(now);
                break;

            case RECONNECTING:
                if (!hasNetwork())
                {
                    markNetworkLost();
                    break;
                }
                // When the network is back after a loss, reconnect at once with a fresh ladder
                // instead of waiting for retryAtMs.
                if ("network_lost".equals(snapshot.reason))
                {
                    L.logIF("ms_ws network back");
                    retryDelayMs = 0L;
                    consecutiveFailures = 0;
                    snapshot.degraded = false;
                    connect("network_back");
                    break;
                }
                if (retryAtMs > 0L && now >= retryAtMs)
                {
                    connect("retry");
                }
                break;

            case IDLE:
            case UNAVAILABLE:
            case STOPPED:
            default:
                break;
        }
    }

    private void markNetworkLost()
    {
        retryAtMs = 0L;
        snapshot.nextRetryAtMs = 0L;
        // While offline, every tick lands here; this stops repeated state events for the same
        // loss.
        if (snapshot.state == WsState.RECONNECTING && "network_lost".equals(snapshot.reason))
        {
            return;
        }
        transition(WsState.RECONNECTING, "network_lost");
        startTicking();
    }

    private void sendHeartbeatIfNeeded(long now)
    {
        long interval = config == null ? 10_000L : config.pingIntervalMs;
        // handleOpen sets lastPingAt to the open time, so the first ping goes out one interval
        // after opening.
        if (lastPingAt != 0L && now - lastPingAt < interval)
        {
            return;
        }
        lastPingAt = now;
        transport.sendPing(snapshot.socketId);
    }

    private void checkPongTimeout(long now)
    {
        long timeout = config == null ? 15_000L : config.pongTimeoutMs;
        // Whichever is newer of the last pong and the entry into the current state. Example:
        // timeout 15000, pong at 0, state since 2000; at 17001 the age is 15001 and the socket is
        // rebuilt.
        long baseline = Math.max(snapshot.lastPongAt, snapshot.sinceMs);
        if (now - baseline <= timeout)
        {
            return;
        }
        L.logWF("ms_ws pong timeout, baseline age " + (now - baseline));
        rebuild("pong_timeout");
    }

    private void checkPayloadDeadline(long now)
    {
        // Only applies while waiting for the first payload after open.
        if (snapshot.state != WsState.OPEN_NO_PAYLOAD || payloadDeadlineAt == 0L)
        {
            return;
        }
        if (now < payloadDeadlineAt)
        {
            return;
        }
        L.logWF("ms_ws first payload timeout");
        rebuild("payload_timeout");
    }

    /**
     * Unlike requestRebuild, this is not throttled and counts as a failure on the backoff ladder.
     */
    private void rebuild(String reason)
    {
        closeSocket();
        enterReconnecting(reason);
    }

    private boolean hasNetwork()
    {
        try
        {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
        catch (Exception e)
        {
            // Do not call a network active just because the query failed.
            L.logWF("ms_ws getActiveNetworkInfo", e);
            return false;
        }
    }

    /* ----------------------------- socket events ------------------------------ */

    private final IIxvaTraEsWebSocketModule.EventListener socketListener = new IIxvaTraEsWebSocketModule.EventListener()
    {
        @Override
        public void onConnect(final int socketId)
        {
            // Each event is moved onto the handler and ignored unless its socket is still the
            // transport's current one.
            handler.post(() ->
            {
                if (transport.isCurrentSocket(socketId))
                {
                    handleOpen(socketId);
                }
            });
        }

        @Override
        public void onConnectError(final int socketId, final String errno, final String message)
        {
            handler.post(() ->
            {
                if (transport.isCurrentSocket(socketId))
                {
                    handleConnectError(errno, message);
                }
            });
        }

        @Override
        public void onDisconnect(final int socketId, final int code, final String reason)
        {
            handler.post(() ->
            {
                if (transport.isCurrentSocket(socketId))
                {
                    handleDisconnect(code, reason);
                }
            });
        }

        @Override
        public void onMessage(final int socketId, final String msg)
        {
            handler.post(() ->
            {
                if (transport.isCurrentSocket(socketId))
                {
                    handleSocketMessage(msg);
                }
            });
        }

        @Override
        public void onWebsocketPing()
        {
        }

        @Override
        public void onWebsocketPong(final int socketId)
        {
            handler.post(() ->
            {
                if (!transport.isCurrentSocket(socketId))
                {
                    return;
                }
                // This time feeds checkPongTimeout.
                snapshot.lastPongAt = System.currentTimeMillis();
                callback.onPong(socketId);
            });
        }
    };

    private void handleSocketMessage(String msg)
    {
        long now = System.currentTimeMillis();
        snapshot.lastMessageAt = now;
        // Any first message, capability messages included, promotes to OPEN and resets the failure
        // ladder.
        if (snapshot.state == WsState.OPEN_NO_PAYLOAD)
        {
            payloadDeadlineAt = 0L;
            consecutiveFailures = 0;
            retryDelayMs = 0L;
            snapshot.degraded = false;
            transition(WsState.OPEN, "first_payload");
        }

        if (callback.onCapabilityMessage(msg))
        {
            // Capability message: never enters the redo queue.
            pushSnapshot();
            return;
        }

        // The snapshot is refreshed before onMessage so the listener sees the new seq and queue
        // count.
        long seq = queue.append(msg);
        snapshot.queued = queue.size();
        snapshot.lastSeq = seq;
        pushSnapshot();
        callback.onMessage(seq, msg);
    }

    private void replay()
    {
        long lastSeq = queue.getLastSeq();
        if (lastSeq <= replayAfterSeq)
        {
            return;
        }
        // Example: replay point 10, capacity 200, last seq 250, so seqs up to 50 were evicted;
        // onResync(11, 50) is sent, then entries 51 to 250 are replayed.
        if (queue.isDropped(replayAfterSeq))
        {
            callback.onResync(replayAfterSeq + 1L, queue.getDroppedThrough());
        }
        List<WsMessageQueue.Entry> entries = queue.after(replayAfterSeq);
        L.logIF("ms_ws replay " + entries.size() + " from " + replayAfterSeq);
        for (WsMessageQueue.Entry entry : entries)
        {
            callback.onReplay(entry.seq, entry.payload);
        }
    }

    private long clampLastSeq(long lastSeq)
    {
        if (lastSeq <= 0L)
        {
            return 0L;
        }
        // A seq the queue hasn't produced yet is treated as 0.
        return lastSeq <= queue.getLastSeq() ? lastSeq : 0L;
    }

    private void handleOpen(int socketId)
    {
        long now = System.currentTimeMillis();
        snapshot.socketId = socketId;
        // Opening counts as a pong so the pong timeout starts from now.
        snapshot.lastPongAt = now;
        refusedCount = 0;
        // Stay in OPEN_NO_PAYLOAD until the first payload arrives.
        lastPingAt = now;
        // The first payload must arrive within expectFirstMessageMs, 5000 ms without a config.
        payloadDeadlineAt = now + (config == null ? 5000L : config.expectFirstMessageMs);
        transition(WsState.OPEN_NO_PAYLOAD, "connect_ok");
    }

    private void handleConnectError(String errno, String message)
    {
        L.logWF("ms_ws connect error: " + errno + " " + message);
        // closeReason is kept for the snapshot; the error number decides fallback versus
        // reconnect.
        snapshot.closeReason = message == null ? "" : message;
        closeSocket();
        handleTransportFailure(errno, message);
    }

    /** Shared handling of connect errors and connect timeouts: fall back or reconnect. */
    private void handleTransportFailure(String reason, String detail)
    {
        if (shouldFallback(reason))
        {
            applyFallback(reason);
            return;
        }
        L.logWF("ms_ws give up endpoint, reason " + reason);
        enterReconnecting(reason);
    }

    private void handleDisconnect(int code, String reason)
    {
        L.logWF("ms_ws disconnect code=" + code + " reason=" + reason);
        snapshot.closeCode = code;
        snapshot.closeReason = reason == null ? "" : reason;
        closeSocket();
        // Any disconnect, even after payloads, counts as a failure on the backoff ladder.
        enterReconnecting("socket_closed");
    }

    /* --------------------------------- helpers -------------------------------- */

    private void transition(WsState to, String reason)
    {
        WsState from = snapshot.state;
        snapshot.state = to;
        snapshot.reason = reason;
        snapshot.sinceMs = System.currentTimeMillis();
        // Every transition refreshes queue count and last seq so each state event carries current
        // numbers.
        snapshot.queued = queue.size();
        snapshot.lastSeq = queue.getLastSeq();
        // Only RECONNECTING keeps a scheduled retry; every other state clears it.
        if (to != WsState.RECONNECTING)
        {
            retryAtMs = 0L;
            snapshot.nextRetryAtMs = 0L;
        }
        // CONNECTING and OPEN states rely on the tick started by connect or enterReconnecting.
        if (to == WsState.STOPPED || to == WsState.UNAVAILABLE || to == WsState.IDLE)
        {
            stopTicking();
        }
        JSONObject payload = snapshot.toJson();
        // If adding from fails, the snapshot is sent without it.
        try
        {
            payload.put("from", from.value);
        }
        catch (Exception ignore)
        {
        }
        L.logIF("ms_ws state " + from.value + " -> " + to.value + " (" + reason + ")");
        callback.onState(payload.toString());
    }

    private void pushSnapshot()
    {
        callback.onSnapshot(snapshot.toJson().toString());
    }

    private void emitAttach()
    {
        // Attach events report from equal to the current state, plus the replay point, so a
        // listener can rebuild its view without a transition.
        JSONObject payload = snapshot.toJson();
        try
        {
            payload.put("from", snapshot.state.value);
            payload.put("attach", true);
            payload.put("replayFrom", replayAfterSeq);
        }
        catch (Exception ignore)
        {
        }
        callback.onState(payload.toString());
    }

    private void startTicking()
    {
        // Calls while ticking are no-ops, so there is only ever one pending tick.
        if (ticking)
        {
            return;
        }
        ticking = true;
        handler.postDelayed(tickRunnable, TICK_MS);
    }

    private void stopTicking()
    {
        ticking = false;
        handler.removeCallbacks(tickRunnable);
    }

    private final Runnable tickRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // A tick that moves to a terminal state stops ticking inside tick; checking the flag
            // again stops the runnable from posting itself again.
            if (!ticking)
            {
                return;
            }
            tick();
            if (ticking)
            {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };
}
