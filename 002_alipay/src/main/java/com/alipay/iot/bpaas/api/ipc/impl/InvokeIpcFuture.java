/*
 * Sends an invoke request for one app and service code over IBPaaSService2 and completes with the
 * BPaaSResponse that the service returns. The service answers through an IServiceCallback stub.
 * Its onResponse notifies the send callback and then sets the result. Its onEvent relays events to
 * the listener and does not complete the future. The request fields are public and final, so other
 * code can read what was sent.
 */
package com.alipay.iot.bpaas.api.ipc.impl;

import android.os.Bundle;
import android.os.Handler;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.SystemClock;

import com.alipay.iot.bpaas.api.IBPaaSService2;
import com.alipay.iot.bpaas.api.app.AppInfo;
import com.alipay.iot.bpaas.api.ipc.IpcFuture;
import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.alipay.iot.bpaas.api.service.IServiceCallback;

public class InvokeIpcFuture extends IpcFuture<BPaaSResponse> {

    public final String appId;
    public final String serviceCode;

    public final Bundle extInfo;
    /**
     * Incremented on every send that reaches an IBPaaSService2, so it counts the attempts made
     * with this same future. It is never reset in this class.
     */
    public int requestCount;
    public final AppInfo appInfo;

    public InvokeIpcFuture(String appId, String serviceCode, AppInfo appInfo, Bundle extInfo,
                           Handler handler, FutureListener<BPaaSResponse> listener) {
        // Invoke requests pass no session id.
        super(null, handler, listener);

        this.appId = appId;
        this.serviceCode = serviceCode;
        this.extInfo = extInfo;
        this.appInfo = appInfo;
    }

    @Override
    public void send(IInterface iInterface, SendCallback callback) throws Throwable {
        if (iInterface instanceof IBPaaSService2) {
            requestCount++;

            final long start = SystemClock.elapsedRealtime();

            ((IBPaaSService2) iInterface).invoke(
                appId, serviceCode, appInfo, extInfo, new IServiceCallback.Stub() {

                    @Override
                    public void onResponse(BPaaSResponse response) throws RemoteException {
                        Log.d("IpcFeature", "send response, use time:" + (SystemClock.elapsedRealtime() - start));

                        if (callback != null) {
                            callback.onResponse(InvokeIpcFuture.this);
                        }

                        // Every response is wrapped as a success, whatever result code the
                        // BPaaSResponse itself holds; the payload carries the business outcome.
                        InvokeIpcFuture.this.setResult(createSuccessResponse(response));
                    }

                    @Override
                    public void onEvent(String eventName, String event, Bundle bundle) throws RemoteException {

                        if (null != mListener) {
                            // mListener is inherited from IpcFuture and may be null, hence the
                            // check. The event name, event string and bundle are passed on
                            // unchanged.
                            mListener.onEvent(eventName, event, bundle);
                        }
                    }
                });
        } else {
            Log.w("IpcFeature", "invalid service:" + iInterface);

            if (callback != null) {
                callback.onResponse(this);
            }
        }
    }
}
