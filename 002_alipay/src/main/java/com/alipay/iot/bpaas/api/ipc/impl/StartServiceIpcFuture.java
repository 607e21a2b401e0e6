/*
 * Asks the service to start one service code for an app, passing the params and app info, and
 * completes with the BPaaSResponse it returns. Unlike invoke and stop, this future carries a
 * session id into IpcFuture. The reply arrives through an IServiceCallback stub. Its onResponse
 * notifies the send callback and then sets the result. Its onEvent relays events to the listener
 * without completing the future. A remote that is not an IBPaaSService2 is logged and only
 * reported to the send callback.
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

public class StartServiceIpcFuture extends IpcFuture<BPaaSResponse> {

    public final String appId;
    public final String serviceCode;

    public final Bundle params;
    /**
     * Bumped each time send reaches an IBPaaSService2, so it counts the attempts made with this
     * future. It is never reset here.
     */
    public int requestCount;
    public final AppInfo appInfo;

    public StartServiceIpcFuture(String appId, String serviceCode, AppInfo appInfo, Bundle params, String sessionId,
                                 Handler handler, FutureListener<BPaaSResponse> listener) {
        // The session id is the only constructor value handed to the superclass besides the
        // handler and listener.
        super(sessionId, handler, listener);

        this.appId = appId;
        this.serviceCode = serviceCode;
        this.params = params;
        this.appInfo = appInfo;
    }

    @Override
    public void send(IInterface iInterface, SendCallback callback) throws Throwable {
        if (iInterface instanceof IBPaaSService2) {
            requestCount++;

            // The callback captures this to log the milliseconds between the request and its
            // response.
            final long start = SystemClock.elapsedRealtime();

            ((IBPaaSService2) iInterface).startService(
                    appId, serviceCode, appInfo, params, new IServiceCallback.Stub() {

                        @Override
                        public void onResponse(BPaaSResponse response) throws RemoteException {
                            Log.d("IpcFeature", "send response, use time:" + (SystemClock.elapsedRealtime() - start));

                            if (callback != null) {
                                callback.onResponse(StartServiceIpcFuture.this);
                            }

                            // The response is wrapped as a success whatever result code the
                            // BPaaSResponse holds.
                            StartServiceIpcFuture.this.setResult(createSuccessResponse(response));
                        }

                        @Override
                        public void onEvent(String eventName, String event, Bundle bundle) throws RemoteException {
                            // The listener may be null. Events are relayed unchanged and can
                            // arrive without ending the future.
                            if (null != mListener) {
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
