/*
 * Relays one client's commands to a WebSocket connection manager and relays the manager's events
 * back to that client. A client binds with any action other than the two capability endpoints and
 * gets a Messenger; receive() turns MSG_START, MSG_STOP, MSG_REBUILD and MSG_SYNC into manager
 * calls. The manager answers through the callback, which sendToClient() forwards to the replyTo
 * Messenger saved from the last start or sync. State snapshots also go through trackGeneration(),
 * which tells the capability host when a socket opens or ends and then starts a device info sync
 * that feeds a tvCode back to the manager. The mirror playback bridge opens stream URLs through a
 * posted runnable, unless the page launch bridge has taken over.
 */
package dradelor.support.xy.service;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sunrain.toolkit.utils.log.L;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import dradelor.sdk.core.InitConfig;
import dradelor.sdk.support.runtime.device.DeviceIdManager;
import dradelor.ws.capability.host.LocalBinderHost;
import dradelor.ws.capability.host.WsCapabilityHost;
import ixvatra.plugin.websocket.general.internal.dradelor.sdk.support.plugin.hlog.PluginLogger;
import ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.MirrorPlaybackBridge;
import ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.PageLaunchBridge;
import ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.utils.IxvaTraDeviceInfoSyncUtils;
import ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.utils.KillSelfGateway;
import ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket.WsConfig;
import ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket.WsConnectionManager;
import ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket.WsProtocol;
import ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket.WsState;

/**
 * Keeps the one ms_ws connection for the client app and joins the capability host, the local
 * binder discovery, the mirror playback grant and the page launch bridge to it. Everything runs
 * on the main thread.
 */
public class MainService extends Service {
    /**
     * Main-looper handler for the posted playback runnable and the tvCode update, so both run on
     * the thread that receive() and the callbacks use.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Every client command arrives through this Messenger's handler; onBind returns its binder for
     * any intent that names neither capability endpoint.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            receive(message);
        }
    });
    private WsConnectionManager manager;
    private WsCapabilityHost capabilityHost;
    private MirrorPlaybackBridge mirrorBridge;
    private LocalBinderHost binderHost;
    private PageLaunchBridge pageLaunch;
    /**
     * The replyTo of the most recent MSG_START or MSG_SYNC; a later client replaces an earlier
     * one. While null, sendToClient drops every event.
     */
    private Messenger client;
    /** Socket id of the generation the capability host was told about, 0 when none. */
    private int connectedSocketId;
    /**
     * At most one stream open is queued at a time; start() cancels the previous one before posting
     * its own.
     */
    private Runnable pendingPlayback;

    /**
     * Supplies the manager's device id and channel; trackGeneration also passes the same id to the
     * capability host.
     */
    private final WsConnectionManager.Device device = new WsConnectionManager.Device() {
        @Override
        public String getDeviceId() {
            return DeviceIdManager.getInstance().getDeviceId();
        }

        @Override
        public String getChannelCode() {
            return InitConfig.getDefault().getChannel();
        }
    };

    private final WsConnectionManager.Callback callback = new WsConnectionManager.Callback() {
        @Override
        public void onState(String snapshotJson) {
            // Runs before the snapshot is forwarded, so the capability host learns of a new or
            // ended socket before the client sees that state.
            trackGeneration(snapshotJson);
            Bundle data = new Bundle();
            data.putString("snapshot", snapshotJson);
            sendToClient(WsProtocol.MSG_STATE, data);
        }

        @Override
        public void onSnapshot(String snapshotJson) {
            Bundle data = new Bundle();
            data.putString("snapshot", snapshotJson);
            sendToClient(WsProtocol.MSG_SNAPSHOT, data);
        }

        @Override
        public void onMessage(long seq, String payload) {
            sendPayload(seq, payload, false);
        }

        @Override
        public void onReplay(long seq, String payload) {
            sendPayload(seq, payload, true);
        }

        @Override
        public void onResync(long fromSeq, long droppedThroughSeq) {
            Bundle data = new Bundle();
            data.putLong("fromSeq", fromSeq);
            data.putLong("droppedThroughSeq", droppedThroughSeq);
            sendToClient(WsProtocol.MSG_RESYNC, data);
        }

        @Override
        public void onPong(int socketId) {
            L.logDF("ms_ws pong " + socketId);
        }

        @Override
        public boolean onCapabilityMessage(String payload) {
            // Hands the payload to the capability host and returns its dispatch result to the
            // manager; capabilityHost is assigned in onCreate right after the manager is built.
            return capabilityHost.dispatch(payload);
        }
    };

    private final MirrorPlaybackBridge.Playback playback = new MirrorPlaybackBridge.Playback() {
        @Override
        public void start(final String url) {
            cancelPending();
            // The runnable clears the field before it opens the stream, so a later cancelPending
            // finds nothing left to remove.
            pendingPlayback = () -> {
                pendingPlayback = null;
                openStream(url);
            };
            // Posting instead of calling defers the open to a later main-loop turn, so a
            // cancelPending or a newer start before then drops this URL.
            handler.post(pendingPlayback);
        }

        @Override
        public void cancelPending() {
            if (pendingPlayback != null) {
                handler.removeCallbacks(pendingPlayback);
                pendingPlayback = null;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        PluginLogger.init(this);
        // The manager must exist before the capability host, because manager::trySendText
        // evaluates manager at this point and would throw on null.
        manager = new WsConnectionManager(this, device, callback);
        capabilityHost = new WsCapabilityHost(Looper.getMainLooper(), new String[0], manager::trySendText);
        mirrorBridge = new MirrorPlaybackBridge(playback);
        // Maps each bind action to the same binder that onBind returns for it, and hands the map
        // to the local binder host together with this class's name.
        Map<String, IBinder> endpoints = new HashMap<>();
        endpoints.put(WsCapabilityHost.BIND_ACTION, capabilityHost.getBinder());
        endpoints.put(MirrorPlaybackBridge.ACTION, mirrorBridge.binder());
        binderHost = new LocalBinderHost(this, MainService.class.getName(), endpoints, null);
        binderHost.start();
        pageLaunch = new PageLaunchBridge(this);
        pageLaunch.bind();
        // The keep-alive starts only when intercept returns true, but onDestroy stops it in every
        // case.
        if (KillSelfGateway.intercept(this)) {
            KillSelfGateway.startKeepAlive(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null intent or an intent without an action gets the Messenger binder; the test harness
        // binds with an empty Intent for this reason.
        String action = intent == null ? null : intent.getAction();
        if (WsCapabilityHost.BIND_ACTION.equals(action)) {
            return capabilityHost.getBinder();
        }
        if (MirrorPlaybackBridge.ACTION.equals(action)) {
            return mirrorBridge.binder();
        }
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // The bridges and the capability host close before the manager they send through is
        // released.
        mirrorBridge.close();
        binderHost.close();
        capabilityHost.close();
        pageLaunch.close();
        manager.release();
        KillSelfGateway.stopKeepAlive(this);
        super.onDestroy();
    }

    /**
     * Reads its arguments from the message Bundle. MSG_START takes "config" as JSON and "lastSeq",
     * which Bundle.getLong returns as 0 when it is absent. STOP and REBUILD leave the client
     * unchanged, and unknown codes are ignored.
     */
    private void receive(Message message) {
        Bundle data = message.getData();
        switch (message.what) {
            case WsProtocol.MSG_START:
                client = message.replyTo;
                // The tests expect a null config to end in state unavailable with reason
                // config_missing, and a protocolVersion of 2 to end in protocol_mismatch.
                manager.start(WsConfig.fromJson(data.getString("config")), data.getLong("lastSeq"));
                break;
            case WsProtocol.MSG_STOP:
                manager.stop("client_stop");
                break;
            case WsProtocol.MSG_REBUILD:
                manager.requestRebuild("client_rebuild");
                break;
            case WsProtocol.MSG_SYNC:
                // Updating the client here lets a Messenger that rebinds receive a fresh sync
                // without restarting the connection.
                client = message.replyTo;
                manager.sync();
                break;
            default:
                break;
        }
    }

    /**
     * Tells the capability host of each new socket generation and of its end, and syncs the
     * device info each time a connection opens.
     */
    private void trackGeneration(String snapshotJson) {
        // A snapshot that does not parse is ignored, and the generation tracking stays as it was.
        JSONObject snapshot;
        try {
            snapshot = new JSONObject(snapshotJson);
        } catch (Exception e) {
            return;
        }
        String state = snapshot.optString("state");
        // A missing socketId reads as 0, which equals the "none" value, so an open snapshot
        // without an id never reaches onConnected.
        int socketId = snapshot.optInt("socketId");
        if (WsState.OPEN.value.equals(state) || WsState.OPEN_NO_PAYLOAD.value.equals(state)) {
            // Only a change of socket id counts. For example, socket 3 in open_no_payload calls
            // onConnected(3), a later open on socket 3 does nothing, and socket 4 opening directly
            // calls onConnected(4) without an onDisconnected in between.
            if (socketId != connectedSocketId) {
                connectedSocketId = socketId;
                capabilityHost.onConnected(socketId, device.getDeviceId(), snapshot.optBoolean("secure"));
                syncDeviceInfo();
            }
        } else if (connectedSocketId != 0) {
            connectedSocketId = 0;
            capabilityHost.onDisconnected(snapshot.optString("reason"));
        }
    }

    private void syncDeviceInfo() {
        IxvaTraDeviceInfoSyncUtils.syncDeviceInfoAsync(new IxvaTraDeviceInfoSyncUtils.Callback() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject data = result.optJSONObject("data");
                // The tvCode is "" when the result has no data object. Posting keeps the manager
                // call on the main looper, like every other manager call in this class.
                final String tvCode = data == null ? "" : data.optString("tvCode");
                handler.post(() -> manager.setTvCode(tvCode));
            }

            @Override
            public void onError(String message) {
                L.logWF("ms_ws device info sync failed: " + message);
            }
        });
    }

    private void openStream(String url) {
        // No activity is started while the page launch bridge reports that it has taken over.
        if (pageLaunch.takenOver()) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // A Service context is not an Activity, so Android requires FLAG_ACTIVITY_NEW_TASK for
            // this startActivity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            L.logEF("p2p_playback no player", e);
        }
    }

    private void sendPayload(long seq, String payload, boolean replay) {
        Bundle data = new Bundle();
        data.putLong("seq", seq);
        data.putString("payload", payload);
        data.putBoolean("replay", replay);
        sendToClient(WsProtocol.MSG_MESSAGE, data);
    }

    private void sendToClient(int what, Bundle data) {
        // Events that arrive before any MSG_START or MSG_SYNC are dropped, not queued.
        if (client == null) {
            return;
        }
        Message message = Message.obtain(null, what);
        message.setData(data);
        try {
            client.send(message);
        } catch (RemoteException e) {
            // A failed send is only logged; the client Messenger is kept, so later events are
            // still attempted.
            L.logWF("ms_ws client unreachable: " + what);
        }
    }
}
