/*
 * Packs a typed, named request into a Bundle and hands it to the service's synchronous call
 * method. Builder collects the type, method, app id, an extra Bundle and free string or binder
 * entries. build then writes the reserved keys __type__, __method__, __appId__ and __extra__, plus
 * a wall-clock timestamp, into that same Bundle. An IpcCaller sends that one Bundle each time it
 * is used.
 */
package com.alipay.iot.bpaas.api.ipc.impl;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.alipay.iot.bpaas.api.IBPaaSService2;
import com.alipay.iot.bpaas.api.log.Log;

public final class IpcCaller {

    private static final String TAG = "IpcCaller";

    /**
     * This is the same object the Builder filled. Sending twice sends identical contents,
     * including the timestamp taken at build time.
     */
    private final Bundle mBundle;

    private IpcCaller(Bundle bundle) {
        mBundle = bundle;
    }

    public Bundle sendWithoutThrow(IBPaaSService2 iBPaaSService2) {
        try {
            return iBPaaSService2.call(mBundle);
        } catch (RemoteException e) {
            Log.e(TAG,e);
        }

        return null;
    }

    /**
     * Unlike sendWithoutThrow, every failure reaches the caller; CallIpcFuture uses this variant.
     */
    public Bundle send(IBPaaSService2 iBPaaSService2) throws Throwable {
        return iBPaaSService2.call(mBundle);
    }

    public static final class Builder {

        public static Builder create(CallType type, String method) {
            return new Builder().setType(type).setMethod(method);
        }

        /**
         * Created once per Builder and handed straight to the IpcCaller, so put calls made after
         * build also change what that caller sends.
         */
        private final Bundle bundle;

        private CallType type;

        private String method;

        private String appId;

        private Bundle extra;

        public Builder() {
            bundle = new Bundle();
        }

        public Builder setType(CallType type) {
            this.type = type;
            return this;
        }

        public Builder setMethod(String method) {
            this.method = method;
            return this;
        }

        public Builder setExtra(Bundle extra) {
            this.extra = extra;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder put(String key, String value) {
            // A null key is ignored, while a null value is stored under its key.
            if (key != null) {
                bundle.putString(key, value);
            }

            return this;
        }

        public Builder put(String key, IBinder value) {
            if (key != null) {
                bundle.putBinder(key, value);
            }

            return this;
        }

        public IpcCaller build() {
            // A null type is sent as TYPE_UNKNOWN, that is, value 0.
            bundle.putInt("__type__", type == null ? CallType.TYPE_UNKNOWN.getValue() : type.getValue() );
            // The reserved keys are written last, so they override put entries with the same name.
            // When method is null, an earlier put under "__method__" survives.
            if (method != null) {
                bundle.putString("__method__", method);
            }
            if (appId != null) {
                bundle.putString("__appId__", appId);
            }
            if (extra != null) {
                bundle.putBundle("__extra__", extra);
            }

            // Taken at build time in milliseconds since the epoch, not at send time.
            bundle.putLong("bpaasStartTimestamp", System.currentTimeMillis());

            return new IpcCaller(bundle);
        }
    }

}
