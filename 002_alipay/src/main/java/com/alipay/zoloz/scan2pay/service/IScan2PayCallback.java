/*
 * Carries scan results and errors across a Binder boundary, from the remote scan service back to
 * the host. Stub takes incoming transactions, checks their interface token and dispatches them to
 * the six methods. Proxy packs a call into a Parcel and sends it to a remote Stub, which must use
 * the same transaction codes and the same argument order. Four methods are one-way and return at
 * once; the two sync variants block until the receiver replies with a boolean.
 */
package com.alipay.zoloz.scan2pay.service;

import android.os.IBinder;
import android.os.RemoteException;

public interface IScan2PayCallback extends android.os.IInterface {

    public void onResult(java.lang.String barcode) throws android.os.RemoteException;

    public void onError(java.lang.String msg) throws android.os.RemoteException;

    /**
     * In ZolozScan the sync variants return true only when a host callback was set and got the
     * barcode, and false when the result was dropped.
     */
    public boolean onSyncResult(java.lang.String barcode) throws android.os.RemoteException;

    public void onResultV2(java.lang.String barcode, java.lang.String ext) throws android.os.RemoteException;

    public void onErrorV2(java.lang.String zcode, java.lang.String msg) throws android.os.RemoteException;

    public boolean onSyncResultV2(java.lang.String barcode, java.lang.String ext) throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements com.alipay.zoloz.scan2pay.service.IScan2PayCallback {

        /**
         * Codes are set by hand and do not follow the declaration order (onErrorV2 is 3,
         * onResultV2 is 5), so sender and receiver must agree on these exact numbers.
         */
        static final int    TRANSACTION_onResult       = 1;
        static final int    TRANSACTION_onError        = 2;
        static final int    TRANSACTION_onErrorV2      = 3;
        static final int    TRANSACTION_onSyncResult   = 4;
        static final int    TRANSACTION_onResultV2     = 5;
        static final int    TRANSACTION_onSyncResultV2 = 6;

        /**
         * Proxy writes this token at the head of each call and Stub checks it there; it is also
         * the key that queryLocalInterface looks up.
         */
        private static final java.lang.String DESCRIPTOR = "com.alipay.zoloz.scan2pay.service.IScan2PayCallback";

        /**
         * Attaching itself under DESCRIPTOR lets asInterface hand back this object directly when
         * caller and callee share a process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null; a Binder from the same process gives the local object, so calls skip
         * parceling; any other Binder is wrapped in a Proxy.
         */
        public static com.alipay.zoloz.scan2pay.service.IScan2PayCallback asInterface(android.os.IBinder obj) {

            if ((obj == null)) {
                return null;
            }

            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            if (((iin != null) && (iin instanceof com.alipay.zoloz.scan2pay.service.IScan2PayCallback))) {
                return ((com.alipay.zoloz.scan2pay.service.IScan2PayCallback) iin);
            }

            return new com.alipay.zoloz.scan2pay.service.IScan2PayCallback.Stub.Proxy(obj);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Unpacks the arguments in the order Proxy wrote them and returns true once a code is
         * handled.
         */
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                                                                                                       throws android.os.RemoteException {

            switch (code) {
                // Answers the framework's descriptor query with this interface's token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                /**
                 * onResult
                 */
                case TRANSACTION_onResult: {
                    // Rejects a parcel whose leading token is not DESCRIPTOR before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    // One-way calls from Proxy pass no reply parcel, so nothing is written back
                    // here.
                    this.onResult(_arg0);
                    return true;
                }

                /**
                 * onError
                 */
                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.onError(_arg0);
                    return true;
                }

                /**
                 * onErrorV2
                 */
                case TRANSACTION_onErrorV2: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    // Reads zcode then msg, the same order Proxy's onErrorV2 writes them.
                    this.onErrorV2(_arg0, _arg1);
                    return true;
                }

                /**
                 * onSyncResult
                 */
                case TRANSACTION_onSyncResult: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    boolean _result = this.onSyncResult(_arg0);
                    // The no-exception header must come first, because Proxy calls readException
                    // before readInt.
                    reply.writeNoException();
                    // The boolean travels as an int: true is written as 1 and false as 0.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }

                /**
                 * onResultV2
                 */
                case TRANSACTION_onResultV2: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    this.onResultV2(_arg0, _arg1);
                    return true;
                }

                /**
                 * onSyncResultV2
                 */
                case TRANSACTION_onSyncResultV2: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    boolean _result = this.onSyncResultV2(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
            }

            // Codes not matched above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side that turns each interface call into a transaction on the remote Binder.
         */
        private static class Proxy implements com.alipay.zoloz.scan2pay.service.IScan2PayCallback {

            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote){
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onResult(java.lang.String barcode) throws android.os.RemoteException {

                android.os.Parcel _data = android.os.Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(barcode);
                    // FLAG_ONEWAY returns without waiting for the receiver, so there is no reply
                    // parcel and no remote result or exception comes back.
                    mRemote.transact(Stub.TRANSACTION_onResult, _data, null,
                        android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally, so the pooled parcel is returned even when transact
                    // throws.
                    _data.recycle();
                }
            }

            public void onError(java.lang.String msg) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(msg);
                    mRemote.transact(Stub.TRANSACTION_onError, _data, null,
                        android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onErrorV2(java.lang.String zcode, java.lang.String msg)
                                                                               throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(zcode);
                    _data.writeString(msg);
                    mRemote.transact(Stub.TRANSACTION_onErrorV2, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public boolean onSyncResult(java.lang.String barcode) throws android.os.RemoteException {

                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(barcode);
                    // Flag 0 makes this a blocking call that waits for the receiver's reply.
                    mRemote.transact(Stub.TRANSACTION_onSyncResult, _data, _reply, 0);
                    // Rethrows an exception the receiver reported; otherwise the int follows.
                    _reply.readException();
                    // Any non-zero int means true: a reply of 1 gives true and 0 gives false.
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void onResultV2(String barcode, String ext) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(barcode);
                    // barcode must come before ext, because Stub reads _arg0 and then _arg1 in
                    // that order.
                    _data.writeString(ext);

                    mRemote.transact(Stub.TRANSACTION_onResultV2, _data, null,
                        android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public boolean onSyncResultV2(String barcode, String ext)
                                                                     throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(barcode);
                    _data.writeString(ext);
                    // Like onSyncResult, this blocks until the receiver has run its method and
                    // written the int result.
                    mRemote.transact(Stub.TRANSACTION_onSyncResultV2, _data, _reply, 0);
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

}
