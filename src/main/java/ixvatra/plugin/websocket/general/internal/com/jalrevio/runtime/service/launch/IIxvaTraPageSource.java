/*
 * Defines a one-call Binder contract for asking to open a page, with a page and an extras string,
 * that returns an int. Stub decodes calls on the serving side, and Proxy encodes them on the
 * calling side. Both sides must use the same layout: the interface token, then the page, then the
 * extras, and in the reply an exception status followed by the int.
 */
package ixvatra.plugin.websocket.general.internal.com.jalrevio.runtime.service.launch;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The runtime's page source, as aidl makes it from
 * {@code interface IIxvaTraPageSource { int requestOpenPage(String page, String extras); }}.
 */
public interface IIxvaTraPageSource extends IInterface {
    int requestOpenPage(String page, String extras) throws RemoteException;

    abstract class Stub extends Binder implements IIxvaTraPageSource {
        private static final String DESCRIPTOR =
                "ixvatra.plugin.websocket.general.internal.com.jalrevio.runtime.service.launch.IIxvaTraPageSource";
        /**
         * Proxy and onTransact must agree on this code; any other code goes to Binder's default
         * handling.
         */
        static final int TRANSACTION_requestOpenPage = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface in asInterface return this
            // object directly to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null. In the same process it returns the Stub itself, so calls skip
         * parceling; otherwise it wraps the binder in a Proxy.
         */
        public static IIxvaTraPageSource asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IIxvaTraPageSource) {
                return (IIxvaTraPageSource) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_requestOpenPage) {
                // The parcel's token must equal DESCRIPTOR, or enforceInterface throws
                // SecurityException before anything is read.
                data.enforceInterface(DESCRIPTOR);
                int result = requestOpenPage(data.readString(), data.readString());
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IIxvaTraPageSource {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int requestOpenPage(String page, String extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(page);
                    data.writeString(extras);
                    // Flags 0 make the call synchronous, so the reply is filled when transact
                    // returns; readException rethrows a remote failure before the int is read.
                    remote.transact(TRANSACTION_requestOpenPage, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
