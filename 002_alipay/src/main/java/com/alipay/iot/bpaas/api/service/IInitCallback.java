/*
 * A hand-written Binder interface, in the shape of AIDL output, that delivers the success or
 * failure of initialization across processes. Stub is the receiving side: a subclass implements
 * the two methods, and onTransact unpacks each incoming transaction into a call. Proxy is the
 * sending side: it writes the interface token and arguments and sends one-way transactions. Both
 * sides must agree on DESCRIPTOR, the transaction numbers and the order of arguments.
 */
package com.alipay.iot.bpaas.api.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 *
 * 初始化结果回调
 *
 **/
public interface IInitCallback extends IInterface {
    void onSuccess() throws RemoteException;
    void onFail(String eCode, String message) throws RemoteException;

    abstract class Stub extends Binder implements IInitCallback {

        /**
         * Proxy writes this as the interface token and onTransact checks it with enforceInterface.
         * A peer with a different string has its transactions rejected.
         */
        private static final String DESCRIPTOR = "com.alipay.iot.bpaas.api.service.IInitCallback";

        /**
         * Transaction codes by position: onSuccess is FIRST_CALL_TRANSACTION and onFail is the
         * next one. Reordering them breaks peers that are already deployed.
         */
        static final int TRANSACTION_onSuccess = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_onFail = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * attachInterface lets queryLocalInterface hand this object back when the caller is in the
         * same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder from the same process resolves to the Stub itself, so
         * calls are direct. Any other binder is wrapped in a Proxy that marshals each call.
         */
        public static IInitCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IInitCallback) {
                return ((IInitCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION answers descriptor queries. Unknown codes fall through to
            // Binder's default handling.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onSuccess: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onSuccess();
                    return true;
                }
                case TRANSACTION_onFail: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the two strings in the order Proxy.onFail writes them: sub-code first,
                    // then message.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    this.onFail(_arg0, _arg1);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IInitCallback {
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
            public void onSuccess() throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // FLAG_ONEWAY makes transact return without waiting for the receiver, so no
                    // reply parcel is needed.
                    mRemote.transact(TRANSACTION_onSuccess, _data, null, FLAG_ONEWAY);
                } finally {
                    // In the finally block, the parcel goes back to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }

            @Override
            public void onFail(String subCode, String error) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(subCode);
                    _data.writeString(error);
                    mRemote.transact(TRANSACTION_onFail, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
