/*
 * Lets same-UID code in the app find local endpoint binders by service class and endpoint id. A
 * client broadcasts a discovery intent that this host's non-exported receiver handles. If the
 * request names this host's serviceClass, the host replies OFFER with its gate binder. The client
 * then sends RESOLVE to the gate and gets CONNECTED carrying the endpoint binder. Each resolving
 * client holds a Lease in clients, keyed by its reply binder and linked to that binder's death;
 * RELEASE with the matching token or client death drops it, and close sends CLOSED to all. start,
 * close, the gate handler and death callbacks all run on the main thread, so the maps need no
 * locking.
 */
package dradelor.ws.capability.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Main-thread host that hands local endpoint binders to same-UID discovery requests.
 */
public final class LocalBinderHost implements AutoCloseable {
    private final Context context;
    private final String serviceClass;
    /**
     * A private copy made in the constructor, so later changes to the caller's map do not change
     * what RESOLVE can return.
     */
    private final Map<String, IBinder> endpoints;
    private final Messenger gate;
    /**
     * At most 128 entries, keyed by each client's replyTo binder; a client holds one lease at a
     * time.
     */
    private final Map<IBinder, Lease> clients = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WsCapabilityLog logs;
    /**
     * Both the broadcast receiver and the gate check this flag, so requests that are still queued
     * after close are dropped.
     */
    private boolean started;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ignored, Intent intent) {
            if (!started || !LocalBinderProtocol.ACTION.equals(intent.getAction())) {
                return;
            }
            try {
                Bundle request = intent.getExtras();
                // valid() checks the version and that service, endpoint and token are non-empty
                // and within bounds. Other hosts' service classes are ignored silently.
                if (request == null || !LocalBinderProtocol.valid(request)
                        || !serviceClass.equals(request.getString(LocalBinderProtocol.SERVICE))) {
                    return;
                }
                Messenger replyTo = request.getParcelable(LocalBinderProtocol.REPLY);
                if (replyTo == null) {
                    return;
                }
                // The reply starts as a copy of the request so the client can match its own token
                // and ids. The Messenger is removed before the gate binder is added.
                Bundle reply = new Bundle(request);
                reply.remove(LocalBinderProtocol.REPLY);
                reply.putBinder(LocalBinderProtocol.BINDER, gate.getBinder());
                LocalBinderProtocol.send(replyTo, LocalBinderProtocol.OFFER, reply, null);
            } catch (RuntimeException invalidRequest) {
                logs.event(Log.WARN, "discovery_invalid",
                        "type=" + invalidRequest.getClass().getSimpleName());
            }
        }
    };

    /**
     * Creates the main-thread discovery host.
     *
     * @param endpoints registered endpoint IBinders keyed by declared endpoint id
     */
    public LocalBinderHost(Context context, String serviceClass,
                           Map<String, IBinder> endpoints, WsCapabilityLogger logger) {
        this.context = context;
        this.serviceClass = serviceClass;
        this.endpoints = new HashMap<>(endpoints);
        this.logs = new WsCapabilityLog("binder_host", logger);
        // The gate handler runs on the main looper, and guardedMessenger refuses transactions from
        // other UIDs before they reach it.
        gate = LocalBinderProtocol.guardedMessenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                receive(message);
            }
        });
    }

    public void start() {
        requireMainThread();
        if (started) {
            return;
        }
        IntentFilter filter = new IntentFilter(LocalBinderProtocol.ACTION);
        // From Android 13 an export flag is required; RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        started = true;
        logs.event(Log.INFO, "discovery_started", "endpoints=" + endpoints.size());
    }

    private void receive(Message message) {
        // replyTo is both the lease key and the only way to answer, so messages without it are
        // ignored.
        if (!started || message.replyTo == null) {
            return;
        }
        try {
            Bundle data = message.getData();
            if (!LocalBinderProtocol.valid(data)
                    || !serviceClass.equals(data.getString(LocalBinderProtocol.SERVICE))) {
                return;
            }
            IBinder client = message.replyTo.getBinder();
            if (message.what == LocalBinderProtocol.RELEASE) {
                Lease lease = clients.get(client);
                // The token was already validated as non-null, so equals is safe. A RELEASE whose
                // token does not match the leased request is ignored.
                if (lease != null && lease.request.getString(LocalBinderProtocol.TOKEN)
                        .equals(data.getString(LocalBinderProtocol.TOKEN))) {
                    remove(client);
                }
                return;
            }
            if (message.what != LocalBinderProtocol.RESOLVE) {
                return;
            }
            IBinder endpoint = endpoints.get(data.getString(LocalBinderProtocol.ENDPOINT));
            // && binds tighter than ||, so this rejects an unknown endpoint, or a new client once
            // 128 leases exist. A client that already holds a lease may resolve again even at the
            // cap.
            if (endpoint == null || !clients.containsKey(client) && clients.size() >= 128) {
                return;
            }
            // Dropping any previous lease first undoes its death link, so a binder never carries
            // two recipients.
            remove(client);
            Lease lease = new Lease(message.replyTo, data);
            // Throws RemoteException if the client has already died; the catch below logs it and
            // no lease is stored.
            client.linkToDeath(lease, 0);
            clients.put(client, lease);
            Bundle reply = new Bundle(data);
            reply.putBinder(LocalBinderProtocol.BINDER, endpoint);
            // If CONNECTED cannot be delivered, the lease just stored is removed.
            if (!LocalBinderProtocol.send(message.replyTo, LocalBinderProtocol.CONNECTED,
                    reply, null)) {
                remove(client);
            }
        } catch (RemoteException | RuntimeException invalidMessage) {
            logs.event(Log.WARN, "discovery_rejected",
                    "type=" + invalidMessage.getClass().getSimpleName());
        }
    }

    private void remove(IBinder client) {
        Lease lease = clients.remove(client);
        if (lease != null) {
            client.unlinkToDeath(lease, 0);
        }
    }

    @Override
    public void close() {
        requireMainThread();
        if (!started) {
            return;
        }
        started = false;
        context.unregisterReceiver(receiver);
        // Each client gets CLOSED with its original request fields; send failures are ignored
        // because send only returns false.
        for (Lease lease : clients.values()) {
            LocalBinderProtocol.send(lease.reply, LocalBinderProtocol.CLOSED, lease.request, null);
            lease.reply.getBinder().unlinkToDeath(lease, 0);
        }
        clients.clear();
        logs.event(Log.INFO, "discovery_closed", "service=" + serviceClass);
    }

    private void requireMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Main thread required");
        }
    }

    private final class Lease implements IBinder.DeathRecipient {
        final Messenger reply;
        final Bundle request;

        Lease(Messenger reply, Bundle request) {
            this.reply = reply;
            this.request = new Bundle(request);
        }

        @Override
        public void binderDied() {
            // binderDied runs on a binder thread, so removal is posted to the main handler. The
            // identity check keeps a newer lease for the same binder from being removed by an old
            // recipient.
            handler.post(() -> {
                if (clients.get(reply.getBinder()) == this) {
                    remove(reply.getBinder());
                }
            });
        }
    }
}
