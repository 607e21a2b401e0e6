/*
 * Asks the service to stop one service code for an app, sending params and extInfo, and completes
 * with the returned BPaaSResponse. Replies come through an IServiceCallback stub whose onResponse
 * notifies the send callback first and then sets the result. Unlike start and invoke, this future
 * drops events from the service and keeps no request count. Logs use the class's simple name as
 * the tag.
 */
package com.alipay.iot.bpaas.api.ipc.impl;

import android.os.Bundle;
import android.os.Handler;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.SystemClock;

import com.alipay.iot.bpaas.api.IBPaaSService2;
import com.alipay.iot.bpaas.api.ipc.IpcFuture;
import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.alipay.iot.bpaas.api.service.IServiceCallback;

public class StopServiceIpcFuture extends IpcFuture<BPaaSResponse> {

    /**
     * Derived from the class object, so the tag always matches the class name.
     */
    private static final String TAG = StopServiceIpcFuture.class.getSimpleName();

    public final String appId;
    public final String serviceCode;

    public final Bundle params;
    public final Bundle extInfo;

    public StopServiceIpcFuture(String appId, String serviceCode, Bundle params, Bundle extInfo, Handler handler, FutureListener<BPaaSResponse> listener) {
        super(null, handler, listener);

        this.appId = appId;
        this.serviceCode = serviceCode;
        this.params = params;
        this.extInfo = extInfo;
    }

    @Override
    public void send(IInterface iInterface, SendCallback callback) throws Throwable {
        if (iInterface instanceof IBPaaSService2) {

            // The callback captures this to log the milliseconds until the stop response arrives.
            final long start = SystemClock.elapsedRealtime();

            ((IBPaaSService2) iInterface).stopBPaaSService(
                    appId, serviceCode, params, extInfo, new IServiceCallback.Stub() {

                        @Override
                        public void onResponse(BPaaSResponse response) throws RemoteException {
                            Log.d(TAG, "send response, use time:" + (SystemClock.elapsedRealtime() - start));

                            if (callback != null) {
                                callback.onResponse(StopServiceIpcFuture.this);
                            }

                            // Every response is wrapped as a success, whatever result code it
                            // carries.
                            StopServiceIpcFuture.this.setResult(createSuccessResponse(response));
                        }

                        @Override
                        public void onEvent(String eventName, String event, Bundle bundle) throws RemoteException {
                        }
                    });
        } else {
            // No IPC happens on this path; only the send callback hears back, and this branch sets
            // no result.
            Log.w(TAG, "invalid service:" + iInterface);

            if (callback != null) {
                callback.onResponse(this);
            }
        }
    }
}
