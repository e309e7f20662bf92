/*
 * Defines a Binder IPC contract with four calls: register or unregister a RemoteMessageCallback,
 * refresh state, and stop a download by file name. On the calling side, Stub.asInterface gives
 * either the local object itself or a Proxy. The Proxy writes each call into a Parcel and sends it
 * under a transaction code. On the serving side, Stub.onTransact reads the same layout back,
 * checks the interface token and dispatches to the abstract methods the service implements.
 * Proxy.transact and onTransact must agree on every code and on the order of written values.
 */
package com.draredor.serivce;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteService extends IInterface {

    static abstract class Stub extends Binder implements IRemoteService {
        /**
         * The same string is the interface token written first in every request, the token checked
         * by enforceInterface, and the key for queryLocalInterface, so both sides must use it
         * unchanged.
         */
        private static final String DESCRIPTOR = "com.draredor.serivce.IRemoteService";

        /**
         * Each code must match between Proxy.transact and onTransact; 1 equals
         * IBinder.FIRST_CALL_TRANSACTION, the first code open to user calls.
         */
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_unregisterCallback = 2;
        static final int TRANSACTION_refreshState = 3;
        static final int TRANSACTION_stopDownloadFile = 4;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process returns it directly and calls skip Parcel marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteService asInterface(IBinder obj) {
            // A null binder gives a null interface rather than a Proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRemoteService))) {
                return ((IRemoteService) iin);
            }
            // No matching local object was found, so the binder belongs to another process and
            // every call must be marshalled.
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is the framework's descriptor query; it carries no token,
                // so none is enforced.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a binder and is wrapped again here, so the service
                    // holds an interface to the caller's callback object.
                    this.registerCallback(RemoteMessageCallback.Stub.asInterface(data.readStrongBinder()));
                    // The Proxy calls readException first on every reply, so each handled code
                    // writes this header before returning true.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterCallback(RemoteMessageCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_refreshState: {
                    data.enforceInterface(DESCRIPTOR);
                    this.refreshState();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopDownloadFile: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stopDownloadFile(data.readString());
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed above go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRemoteService {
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

            public void registerCallback(RemoteMessageCallback cb) throws RemoteException {
                transact(Stub.TRANSACTION_registerCallback, cb, null);
            }

            public void unregisterCallback(RemoteMessageCallback cb) throws RemoteException {
                transact(Stub.TRANSACTION_unregisterCallback, cb, null);
            }

            public void refreshState() throws RemoteException {
                transact(Stub.TRANSACTION_refreshState, null, null);
            }

            public void stopDownloadFile(java.lang.String fileName) throws RemoteException {
                transact(Stub.TRANSACTION_stopDownloadFile, null, fileName);
            }

            /**
             * One helper serves all four calls, and the payload after the token depends on the
             * code. stopDownloadFile writes only the file name and refreshState writes nothing.
             * The two callback calls write the callback's binder, or null when cb is null. This
             * layout must match the reads in onTransact.
             */
            private void transact(int code, RemoteMessageCallback cb, java.lang.String fileName)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (code == Stub.TRANSACTION_stopDownloadFile) {
                        _data.writeString(fileName);
                    } else if (code != Stub.TRANSACTION_refreshState) {
                        _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    }
                    // Flags 0 makes the call synchronous: it blocks until the remote onTransact
                    // returns.
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows an exception the remote side wrote into the reply, so a failure
                    // there surfaces as this call's exception.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void registerCallback(RemoteMessageCallback cb) throws RemoteException;

    void unregisterCallback(RemoteMessageCallback cb) throws RemoteException;

    void refreshState() throws RemoteException;

    void stopDownloadFile(java.lang.String fileName) throws RemoteException;
}
