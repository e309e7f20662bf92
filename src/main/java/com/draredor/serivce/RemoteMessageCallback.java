/*
 * Binder plumbing for a single callback, updateProcess(name, value). On the service side Proxy
 * writes the interface token, the name and the int into a Parcel and calls transact. In the
 * receiving process Stub.onTransact reads them in the same order and calls the local
 * updateProcess. asInterface returns the local object when the binder lives in the same process,
 * otherwise a Proxy.
 */
package com.draredor.serivce;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteMessageCallback extends IInterface {

    static abstract class Stub extends Binder implements RemoteMessageCallback {
        /**
         * Token both sides must agree on; enforceInterface rejects a parcel carrying a different
         * one.
         */
        private static final String DESCRIPTOR = "com.draredor.serivce.RemoteMessageCallback";

        /**
         * Equal to IBinder.FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_updateProcess = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static RemoteMessageCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof RemoteMessageCallback))) {
                return ((RemoteMessageCallback) iin);
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_updateProcess: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    this.updateProcess(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements RemoteMessageCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void updateProcess(java.lang.String fileName, int seek)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Write order (token, string, int) must match the read order in onTransact.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(fileName);
                    _data.writeInt(seek);
                    // Flags 0 make the call synchronous: the caller blocks until the client
                    // returns, and readException rethrows a remote exception.
                    mRemote.transact(Stub.TRANSACTION_updateProcess, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    // Parcels come from a pool and are returned in finally, even when transact
                    // fails.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * seek holds either a progress percentage or one of the service's status codes.
     */
    void updateProcess(java.lang.String filename, int seek)
            throws RemoteException;
}
