/*
 * Defines a Binder IPC contract with two calls, each taking a string key and a string list that
 * travels both ways. Stub is the server side: onTransact checks the interface token, unpacks the
 * arguments, calls the concrete method and writes the possibly changed list back. Proxy is the
 * client side: it packs the same arguments under the same descriptor and transaction code, then
 * copies the returned list into the caller's list. asInterface chooses between a local Stub and a
 * Proxy, and Default supplies do-nothing behaviour.
 */
package com.evbetia.player.app.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface PlayerApiServiceA extends IInterface {
    void getPlayerInfo(String key, List<String> list) throws RemoteException;

    void invokeCommand(String key, List<String> list) throws RemoteException;

    public static abstract class Stub extends Binder implements PlayerApiServiceA {
        /**
         * The proxy writes this as the interface token and the server checks it with
         * enforceInterface, so both ends must use exactly this string; asInterface also looks it
         * up locally.
         */
        private static final String DESCRIPTOR = "com.evbetia.player.app.services.PlayerApiServiceA";
        /**
         * The proxy passes these codes to transact, and onTransact switches on the same
         * constants.
         */
        static final int TRANSACTION_getPlayerInfo = 1;
        static final int TRANSACTION_invokeCommand = 2;

        private static class Proxy implements PlayerApiServiceA {
            /**
             * Static, so every proxy in the process shares it; setDefaultImpl sets it at most
             * once, and it is used only when a transaction is not handled remotely.
             */
            public static PlayerApiServiceA sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void getPlayerInfo(String key, List<String> infoList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeStringList(infoList);
                    // The reply is read when transact reports the call as handled or when no
                    // default implementation is registered; otherwise the call is repeated on the
                    // registered default implementation with the same arguments.
                    if (this.mRemote.transact(TRANSACTION_getPlayerInfo, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        // Rethrows any exception the server wrote into the reply, before any data
                        // is read.
                        _reply.readException();
                        // The list is in-out: the server's version replaces the contents of the
                        // caller's list.
                        _reply.readStringList(infoList);
                        return;
                    }
                    Stub.getDefaultImpl().getPlayerInfo(key, infoList);
                } finally {
                    // Both parcels came from the pool through obtain and go back in finally, even
                    // when the call throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void invokeCommand(String key, List<String> params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeStringList(params);
                    if (this.mRemote.transact(TRANSACTION_invokeCommand, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        _reply.readStringList(params);
                        return;
                    }
                    Stub.getDefaultImpl().invokeCommand(key, params);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PlayerApiServiceA asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the Stub registered itself under this descriptor, so the object
            // is returned directly and calls skip marshalling; a remote binder gives null here and
            // is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof PlayerApiServiceA)) {
                return new Proxy(obj);
            }
            return (PlayerApiServiceA) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String _arg0;
            List<String> _arg1;
            switch (code) {
                case TRANSACTION_getPlayerInfo:
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = data.readString();
                    // The server receives a freshly built list, and whatever the implementation
                    // puts in it is sent back below.
                    _arg1 = data.createStringArrayList();
                    getPlayerInfo(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeStringList(_arg1);
                    return true;
                case TRANSACTION_invokeCommand:
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = data.readString();
                    _arg1 = data.createStringArrayList();
                    invokeCommand(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeStringList(_arg1);
                    return true;
                // Answers the Binder framework's interface query with the descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static boolean setDefaultImpl(PlayerApiServiceA impl) {
            // Only the first non-null implementation is accepted; later calls and null return
            // false and leave the current one in place.
            if (Proxy.sDefaultImpl != null || impl == null) {
                return false;
            }
            Proxy.sDefaultImpl = impl;
            return true;
        }

        public static PlayerApiServiceA getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    public static class Default implements PlayerApiServiceA {
        public IBinder asBinder() {
            return null;
        }

        public void getPlayerInfo(String key, List<String> list) throws RemoteException {
        }

        public void invokeCommand(String key, List<String> list) throws RemoteException {
        }
    }
}
