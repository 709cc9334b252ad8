/*
 * Defines a Binder callback contract with one method taking an int and a string, plus the Stub and
 * Proxy pair that carries the call across processes. A caller wraps a received IBinder with
 * Stub.asInterface and gets either the local implementation or a Proxy that packs the arguments
 * into a Parcel. On the receiving side, Stub.onTransact checks the interface token, reads the
 * arguments back in the same order and calls the implementation. Both sides must agree on
 * DESCRIPTOR and the transaction code.
 */
package com.torrono.ott.base.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHostCallback extends IInterface {

    public void onCallback(int sid, String msg) throws RemoteException;

    abstract class Stub extends Binder implements IHostCallback {

        /**
         * Interface token that Proxy writes and onTransact enforces; if they differ,
         * enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "com.torrono.ott.base.common.IHostCallback";
        /**
         * The only custom transaction code; any other code falls through to Binder's default
         * handling in onTransact.
         */
        static final int TRANSACTION_onCallback = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // can return it directly to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IHostCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // If the binder lives in this process, the local object is returned and nothing is
            // packed; otherwise a Proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IHostCallback))) {
                return ((IHostCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the int and then the string, in the order Proxy writes them; changing
                    // the order on either side would corrupt the arguments.
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.onCallback(_arg0, _arg1);
                    // Marks success in the reply so that Proxy's readException returns normally.
                    reply.writeNoException();
                    return true;

            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHostCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onCallback(int sid, String msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sid);
                    _data.writeString(msg);
                    // Flags 0 make this a blocking two-way call, so the caller waits until the
                    // remote onCallback returns.
                    mRemote.transact(TRANSACTION_onCallback, _data, _reply, 0);
                    // Rethrows on this side any exception the remote side recorded in the reply.
                    _reply.readException();
                } finally {
                    // Parcels from obtain are pooled, and the finally block returns both even when
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

    }

}
