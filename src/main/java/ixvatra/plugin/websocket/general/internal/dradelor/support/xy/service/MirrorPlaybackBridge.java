/*
 * Exposes a Messenger-style binder that lets a caller running under this app's own UID claim a
 * single playback session, give it a local RTSP stream address and release it. Messages are
 * handled on the main looper by receive. It requires a reply Messenger and version 1, then
 * switches on what: 1 is accepted as a probe, 2 claims ownership with an id, 3 starts playback for
 * the owner and 4 releases. The owner id, client Messenger, death link and playing flag form one
 * session that clear resets as a whole. Every message that has a replyTo gets an ack carrying an
 * accepted flag.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import com.sunrain.toolkit.utils.log.L;

import java.net.URI;

/** Host-trusted local mirror playback grant. */
public final class MirrorPlaybackBridge {
    public static final String ACTION = "dradelor.support.xy.service.P2P_PLAYBACK";
    private final Handler handler;
    private final Playback playback;
    private final IBinder binder;
    private String owner = "";
    private Messenger client;
    private IBinder.DeathRecipient death;
    private boolean playing;
    private boolean closed;

    public interface Playback {
        void start(String url) throws Exception;
        void cancelPending();
    }

    public MirrorPlaybackBridge(Playback playback) {
        this.playback = playback;
        handler = new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message message) { receive(message); }
        };
        final IBinder delegate = new Messenger(handler).getBinder();
        binder = new Binder() {
            {
                // Registering the IMessenger descriptor makes this binder look like a Messenger's
                // to callers, while onTransact below adds the UID check before passing the call to
                // the real Messenger binder.
                attachInterface(null, "android.os.IMessenger");
            }
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // A transaction from any other UID is refused before it reaches the handler.
                if (Binder.getCallingUid() != android.os.Process.myUid()) throw new SecurityException("Host UID required");
                return delegate.transact(code, data, reply, flags);
            }
        };
    }

    public IBinder binder() { return binder; }

    private void receive(Message message) {
        boolean accepted = false;
        // A missing id becomes an empty string, which fails the pattern, so usable ids are 1 to 96
        // letters, digits, underscores or hyphens.
        String attemptId = message.getData().getString("owner", "");
        try {
            if (!closed && message.replyTo != null && message.getData().getInt("version") == 1) {
                if (message.what == 1) accepted = true;
                else if (!attemptId.matches("[A-Za-z0-9_-]{1,96}")) accepted = false;
                else if (message.what == 2 && owner.isEmpty()) {
                    owner = attemptId;
                    client = message.replyTo;
                    String current = owner;
                    // Both the death callback and the timeout capture the owner id at claim time
                    // and release only if that id still owns the session, so a stale callback
                    // after a release and a new claim leaves the new session alone.
                    death = () -> handler.post(() -> { if (current.equals(owner)) release(); });
                    client.getBinder().linkToDeath(death, 0);
                    // The owner has 90 seconds to start playback; if it is still not playing by
                    // then, the claim is released.
                    handler.postDelayed(() -> { if (current.equals(owner) && !playing) release(); }, 90_000);
                    accepted = true;
                } else if (message.what == 4 && !attemptId.equals(owner)) accepted = true;
                else if (attemptId.equals(owner) && client.getBinder().equals(message.replyTo.getBinder())) {
                    if (message.what == 3) {
                        String value = message.getData().getString("url", "");
                        URI uri = new URI(value);
                        if (!"rtsp".equals(uri.getScheme()) || !"127.0.0.1".equals(uri.getHost())
                                || uri.getPort() < 1 || uri.getPort() > 65535
                                || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
                                || !uri.getPath().matches("/live/p2p_[a-f0-9]{32}")) {
                            throw new IllegalArgumentException("Invalid local stream");
                        }
                        // Repeated start messages while playing are accepted but do not restart
                        // playback.
                        if (!playing) { playing = true; playback.start(value); }
                        accepted = true;
                    } else if (message.what == 4) { release(); accepted = true; }
                }
            }
        } catch (Exception e) {
            L.logWF("p2p_playback operation=" + message.what + " error=" + e.getClass().getSimpleName());
            // A failure from the owner, such as a bad URL or a start that throws, ends the
            // session; failures from other callers leave it intact.
            if (attemptId.equals(owner)) release();
        } finally {
            L.logIF("p2p_playback operation=" + message.what + " accepted=" + accepted
                    + " attemptId=" + (attemptId.matches("[A-Za-z0-9_-]{1,96}") ? attemptId : "invalid"));
            if (message.replyTo != null) {
                // The ack reuses the request's what and arg1, so the caller can match it to the
                // request it sent.
                Message ack = Message.obtain(null, message.what);
                ack.arg1 = message.arg1;
                Bundle data = new Bundle();
                data.putBoolean("accepted", accepted); ack.setData(data);
                try { message.replyTo.send(ack); } catch (RemoteException ignored) {}
            }
        }
    }

    /**
     * Notifies the current owner with message 5 carrying its id, then cancels and clears; send
     * failures are ignored, so local cleanup still happens.
     */
    public void replaced() {
        if (owner.isEmpty()) return;
        Message event = Message.obtain(null, 5);
        Bundle data = new Bundle();
        data.putString("owner", owner);
        event.setData(data);
        try { client.send(event); } catch (RemoteException ignored) {}
        playback.cancelPending();
        clear();
    }

    private void release() { playback.cancelPending(); clear(); }

    private void clear() {
        // Unlinking is skipped when nothing is linked, for example after an earlier clear.
        if (client != null && death != null) client.getBinder().unlinkToDeath(death, 0);
        owner = "";
        client = null;
        death = null;
        playing = false;
    }

    /**
     * After this, receive skips every command branch but still acks each message with accepted
     * false.
     */
    public void close() { closed = true; release(); }
}
