/*
 * Connects one host-owned WebSocket to plugin clients over Messenger IPC. The host calls
 * onConnected, onDisconnected, dispatch and close on the looper given to the constructor. Plugin
 * messages reach the same handler through a binder that checks the caller UID, so all state is
 * touched from one thread. Registration, routing and outbound sends are delegated to
 * WsCapabilityRouter. This class turns router callbacks into Messenger events and keeps one death
 * recipient per client binder. Those recipients are pruned after each router change so they match
 * the router's membership. generation and secureTransport record the latest connection and are
 * copied into events.
 */
package dradelor.ws.capability.host;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One host-owned bound WebSocket generation and its plugin capability registry.
 */
public final class WsCapabilityHost {
    public static final String BIND_ACTION = CapabilityProtocol.BIND_ACTION;
    private final Handler handler;
    private final WsCapabilityRouter router;
    private final IBinder binder;
    /**
     * Holds an entry only while the router reports the binder as registered;
     * pruneDeadRegistrations enforces this.
     */
    private final Map<IBinder, IBinder.DeathRecipient> deathRecipients = new HashMap<>();
    private final WsCapabilityLog logs;
    /**
     * Last value passed to onConnected. It is not reset on disconnect, so later log lines still
     * name it.
     */
    private long generation;
    private boolean secureTransport;
    /**
     * Once set it is never cleared: client messages and frames are dropped, and onConnected only
     * records state.
     */
    private boolean closed;

    /** Sends a text frame over the host-owned WebSocket. */
    public interface TextSender {
        boolean send(String text);
    }

    public WsCapabilityHost(Looper looper, String[] reservedOperations, TextSender sender) {
        this(looper, reservedOperations, sender, null);
    }

    public WsCapabilityHost(Looper looper, String[] reservedOperations, TextSender sender,
                            WsCapabilityLogger logger) {
        this.logs = new WsCapabilityLog("host", logger);
        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message message) {
                WsCapabilityHost.this.handleMessage(message);
            }
        };
        // The router writes outbound frames through the host's TextSender.
        router = new WsCapabilityRouter(reservedOperations, sender::send);
        IBinder delegate = new Messenger(handler).getBinder();
        // Same UID guard as the discovery gate. The null owner forces even in-process Messenger
        // calls through onTransact.
        binder = new Binder() {
            {
                attachInterface(null, "android.os.IMessenger");
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                if (Binder.getCallingUid() != android.os.Process.myUid()) {
                    // Logged before throwing, so rejected callers leave a trace with their UID.
                    logs.event(Log.WARN, "bind_rejected", "callingUid=" + Binder.getCallingUid());
                    throw new SecurityException("Capability endpoint requires host UID");
                }
                return delegate.transact(code, data, reply, flags);
            }
        };
    }

    /** Returns the same capability bridge for every generation of the host. */
    public IBinder getBinder() {
        return binder;
    }

    public void onConnected(long generation, String deviceId) {
        onConnected(generation, deviceId, false);
    }

    /**
     * secureTransport is stored before router.connected, because each Endpoint.connected reads the
     * field while building its CONNECTED event.
     */
    public void onConnected(long generation, String deviceId, boolean secureTransport) {
        requireHostThread();
        this.generation = generation;
        this.secureTransport = secureTransport;
        logs.event(Log.INFO, "ws_connected", "generation=" + generation);
        // After close the new generation is still recorded, but clients are not notified.
        if (!closed) {
            router.connected(generation, deviceId);
        }
        pruneDeadRegistrations();
    }

    public void onDisconnected(String reason) {
        requireHostThread();
        // Cleared before notifying, so any later CONNECTED built before the next onConnected
        // reports an insecure transport.
        this.secureTransport = false;
        logs.event(Log.WARN, "ws_disconnected",
                "generation=" + generation + " reason=" + WsCapabilityLog.code(reason));
        // A null reason reaches clients as WS_DISCONNECTED, while the log shows "-" for it.
        router.disconnected(reason == null ? "WS_DISCONNECTED" : reason);
        pruneDeadRegistrations();
    }

    /**
     * Returns true only if the router consumed the frame. A closed host, null text, non-JSON text
     * or a missing or non-string action returns false, so the caller can handle the frame itself.
     */
    public boolean dispatch(String text) {
        requireHostThread();
        if (closed) {
            return false;
        }
        String action = readAction(text);
        if (action == null) {
            return false;
        }
        boolean consumed = router.route(action, text);
        logs.event(Log.INFO, consumed ? "receive_consumed" : "receive_fallback",
                "generation=" + generation + " " + WsCapabilityLog.frame(text));
        // Pruning after each router call keeps death links in step with whatever membership the
        // router now reports.
        pruneDeadRegistrations();
        return consumed;
    }

    /** Invalidates the current generation and closes plugin-facing endpoints. */
    public void close() {
        requireHostThread();
        if (closed) {
            return;
        }
        logs.event(Log.INFO, "host_closed", "generation=" + generation);
        closed = true;
        router.close();
        pruneDeadRegistrations();
        // Drops queued client messages and posted death callbacks; anything arriving later stops
        // at the closed check.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Examples: {"action":"ping"} gives "ping", {"action":5} gives null, and text that is not JSON
     * gives null.
     */
    private String readAction(String text) {
        if (text == null) {
            return null;
        }
        try {
            Object value = new JSONObject(text).opt("action");
            return value instanceof String ? (String) value : null;
        } catch (Exception invalidJson) {
            return null;
        }
    }

    private void handleMessage(Message message) {
        // Without replyTo there is no one to answer and no binder to key the client by.
        if (closed || message.replyTo == null) {
            return;
        }
        Messenger client = message.replyTo;
        IBinder clientBinder = client.getBinder();
        try {
            Bundle data = message.getData();
            // A version mismatch is answered with REGISTER_RESULT and PROTOCOL_VERSION whatever
            // the message code, including SEND.
            if (data.getInt(CapabilityProtocol.VERSION_KEY) != CapabilityProtocol.VERSION) {
                reply(client, CapabilityProtocol.REGISTER_RESULT, 0, "PROTOCOL_VERSION");
                return;
            }
            switch (message.what) {
                case CapabilityProtocol.REGISTER:
                    register(clientBinder, client, data);
                    break;
                case CapabilityProtocol.UNREGISTER:
                    logs.event(Log.INFO, "unregister",
                            "capability=" + WsCapabilityLog.value(router.registeredId(clientBinder)));
                    // Unregistering, then pruning, also removes the client's death link.
                    router.unregister(clientBinder);
                    pruneDeadRegistrations();
                    break;
                case CapabilityProtocol.SEND:
                    long started = SystemClock.elapsedRealtime();
                    String text = data.getString(CapabilityProtocol.TEXT);
                    // Text over 65,536 chars is not parsed and is treated the same as text without
                    // a string action: INVALID_MESSAGE.
                    String action = text != null
                            && text.length() <= CapabilityProtocol.MAX_TEXT_CHARS
                            ? readAction(text) : null;
                    // The router returns null on acceptance or an error code; it receives the
                    // generation the client supplied along with the action and the frame.
                    String error = action == null
                            ? "INVALID_MESSAGE"
                            : router.send(clientBinder, data.getLong(CapabilityProtocol.GENERATION),
                            action, text);
                    logs.event(error == null ? Log.INFO : Log.WARN,
                            error == null ? "send_accepted" : "send_rejected",
                            "capability=" + WsCapabilityLog.value(router.registeredId(clientBinder))
                                    + " requestId=" + data.getLong(CapabilityProtocol.REQUEST_ID)
                                    + " generation=" + data.getLong(CapabilityProtocol.GENERATION)
                                    + " elapsedMs=" + (SystemClock.elapsedRealtime() - started)
                                    + " code=" + WsCapabilityLog.value(error)
                                    + " " + WsCapabilityLog.frame(text));
                    // The client's requestId is echoed so it can match this result to its SEND; a
                    // null error means the frame was accepted.
                    reply(client, CapabilityProtocol.SEND_RESULT,
                            data.getLong(CapabilityProtocol.REQUEST_ID), error);
                    break;
                default:
                    break;
            }
        } catch (RuntimeException invalidMessage) {
            logs.event(Log.WARN, "invalid_ipc",
                    "error=" + invalidMessage.getClass().getSimpleName());
            router.unregister(clientBinder);
            pruneDeadRegistrations();
            reply(client, CapabilityProtocol.REGISTER_RESULT, 0, "INVALID_IPC_MESSAGE");
        }
    }

    private void register(IBinder clientBinder, Messenger client, Bundle data) {
        // The death link is made only once per binder; re-registering reuses it.
        if (!deathRecipients.containsKey(clientBinder)) {
            // Death callbacks arrive on a binder thread, so the work is posted to keep router
            // access on the host looper.
            IBinder.DeathRecipient recipient = () -> handler.post(() -> {
                logs.event(Log.WARN, "client_died",
                        "capability=" + WsCapabilityLog.value(router.registeredId(clientBinder)));
                router.unregister(clientBinder);
                pruneDeadRegistrations();
            });
            try {
                clientBinder.linkToDeath(recipient, 0);
                deathRecipients.put(clientBinder, recipient);
            } catch (RemoteException alreadyDead) {
                logs.event(Log.WARN, "register_dead_client", "generation=" + generation);
                return;
            }
        }

        String error = router.register(clientBinder, data.getString(CapabilityProtocol.ID),
                data.getStringArray(CapabilityProtocol.ACTIONS),
                new WsCapabilityRouter.Endpoint() {
                    @Override
                    public void connected(long generation, String deviceId)
                            throws RemoteException {
                        Bundle event = new Bundle();
                        event.putLong(CapabilityProtocol.GENERATION, generation);
                        event.putString(CapabilityProtocol.DEVICE_ID, deviceId);
                        // Read at send time, so the value from the latest onConnected or
                        // onDisconnected is used.
                        event.putBoolean(CapabilityProtocol.SECURE_TRANSPORT,
                                WsCapabilityHost.this.secureTransport);
                        sendEvent(client, CapabilityProtocol.CONNECTED, event);
                    }

                    @Override
                    public void disconnected(long generation, String reason)
                            throws RemoteException {
                        Bundle event = new Bundle();
                        event.putLong(CapabilityProtocol.GENERATION, generation);
                        event.putString(CapabilityProtocol.ERROR, reason);
                        sendEvent(client, CapabilityProtocol.DISCONNECTED, event);
                    }

                    @Override
                    public void receive(String text, long generation) throws RemoteException {
                        Bundle event = new Bundle();
                        event.putLong(CapabilityProtocol.GENERATION, generation);
                        event.putString(CapabilityProtocol.TEXT, text);
                        sendEvent(client, CapabilityProtocol.RECEIVE, event);
                        logs.event(Log.INFO, "receive_delivered",
                                "capability=" + WsCapabilityLog.value(
                                        data.getString(CapabilityProtocol.ID))
                                        + " generation=" + generation + " "
                                        + WsCapabilityLog.frame(text));
                    }
        });

        logs.event(error == null ? Log.INFO : Log.WARN,
                error == null ? "registered" : "register_rejected",
                "capability=" + WsCapabilityLog.value(data.getString(CapabilityProtocol.ID))
                        + " generation=" + generation
                        + " code=" + WsCapabilityLog.value(error));
        // If the REGISTER_RESULT cannot be delivered, the router entry just created is removed.
        if (!reply(client, CapabilityProtocol.REGISTER_RESULT, 0, error)) {
            router.unregister(clientBinder);
        }
        if (error == null) {
            // Runs after the result is sent, so the client sees REGISTER_RESULT before anything
            // the router announces to it.
            router.announce(clientBinder);
        }
        // A rejected or undone registration loses its death link here.
        pruneDeadRegistrations();
    }

    /**
     * Returns false instead of throwing. Results for messages other than SEND use requestId 0.
     */
    private boolean reply(Messenger client, int what, long requestId, String error) {
        Bundle data = new Bundle();
        data.putLong(CapabilityProtocol.REQUEST_ID, requestId);
        data.putString(CapabilityProtocol.ERROR, error);
        try {
            sendEvent(client, what, data);
            return true;
        } catch (RemoteException remoteUnavailable) {
            return false;
        }
    }

    private void sendEvent(Messenger client, int what, Bundle data) throws RemoteException {
        Message event = Message.obtain(null, what);
        // Every outgoing event is stamped with the protocol version; this writes into the caller's
        // Bundle.
        data.putInt(CapabilityProtocol.VERSION_KEY, CapabilityProtocol.VERSION);
        event.setData(data);
        try {
            client.send(event);
        } catch (RemoteException remoteUnavailable) {
            logs.event(Log.WARN, "ipc_delivery_failed",
                    "what=" + what + " generation=" + generation
                            + " error=" + remoteUnavailable.getClass().getSimpleName());
            // Rethrown after logging so reply and the router can see the failure.
            throw remoteUnavailable;
        }
    }

    /** Keeps host-side registrations bounded to current router membership. */
    private void pruneDeadRegistrations() {
        // Iterates over a copy because entries are removed inside the loop.
        for (IBinder clientBinder : new ArrayList<>(deathRecipients.keySet())) {
            if (router.isRegistered(clientBinder)) {
                continue;
            }
            IBinder.DeathRecipient recipient = deathRecipients.remove(clientBinder);
            clientBinder.unlinkToDeath(recipient, 0);
        }
    }

    private void requireHostThread() {
        if (Looper.myLooper() != handler.getLooper()) {
            throw new IllegalStateException("Host looper required");
        }
    }
}
