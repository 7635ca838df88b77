/*
 * Discovery action, message codes and Bundle keys, plus helpers used by LocalBinderHost: a
 * Messenger whose binder refuses other UIDs, a send that reports failure as false, and request
 * validation.
 */
package dradelor.ws.capability.host;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Broadcast-based local plugin discovery protocol.
 */
final class LocalBinderProtocol {
    static final String ACTION = "dradelor.plugin.BINDER_DISCOVER";
    static final int VERSION = 1;
    static final int OFFER = 1;
    static final int RESOLVE = 2;
    static final int CONNECTED = 3;
    static final int CLOSED = 4;
    static final int RELEASE = 5;
    static final String SERVICE = "service";
    static final String ENDPOINT = "endpoint";
    static final String TOKEN = "token";
    static final String REPLY = "reply";
    static final String BINDER = "binder";

    /**
     * Wraps target's Messenger binder in one that checks the caller UID on every transaction.
     * attachInterface with a null owner makes queryLocalInterface return null, so in-process
     * callers also go through onTransact and its check.
     */
    static Messenger guardedMessenger(Handler target) {
        IBinder delegate = new Messenger(target).getBinder();
        return new Messenger(new Binder() {
            {
                attachInterface(null, "android.os.IMessenger");
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                if (Binder.getCallingUid() != android.os.Process.myUid()) {
                    throw new SecurityException("Plugin discovery requires host UID");
                }
                return delegate.transact(code, data, reply, flags);
            }
        });
    }

    static boolean send(Messenger target, int what, Bundle request, Messenger replyTo) {
        Message message = Message.obtain(null, what);
        // The request is copied into the message, so the caller can keep changing or reusing its
        // Bundle.
        Bundle data = new Bundle(request);
        message.setData(data);
        message.replyTo = replyTo;
        try {
            target.send(message);
            return true;
        } catch (RemoteException | RuntimeException sendFailed) {
            return false;
        }
    }

    static boolean valid(Bundle data) {
        // For example, version 1 with service and endpoint of 1 to 256 chars and a token of 1 to
        // 64 chars passes; a 65-char token or a missing endpoint fails.
        return data.getInt("version") == VERSION
                && bounded(data.getString(SERVICE), 256)
                && bounded(data.getString(ENDPOINT), 256)
                && bounded(data.getString(TOKEN), 64);
    }

    private static boolean bounded(String value, int maximum) {
        return value != null && !value.isEmpty() && value.length() <= maximum;
    }

    private LocalBinderProtocol() {
    }
}
