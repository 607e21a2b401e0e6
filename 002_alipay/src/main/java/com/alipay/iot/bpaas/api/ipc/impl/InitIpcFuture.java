/*
 * Runs the service's asynchronous init call with the stored extra info and turns the callback
 * outcome into this future's result. The constructor applies a caller-chosen timeout, which the
 * other futures here do not. send returns right after it hands over the callback stub. Success or
 * failure arrives later through IInitCallback, where the send callback is notified first and
 * setResult is called second. A remote that is not an IBPaaSService2 is only logged and reported
 * to the send callback, and no init is attempted.
 */
package com.alipay.iot.bpaas.api.ipc.impl;

import android.os.Bundle;
import android.os.Handler;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.SystemClock;

import com.alipay.iot.bpaas.api.BPaaSInitCallback;
import com.alipay.iot.bpaas.api.IBPaaSService2;
import com.alipay.iot.bpaas.api.ipc.IpcFuture;
import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.alipay.iot.bpaas.api.service.IInitCallback;

public class InitIpcFuture extends IpcFuture<Void> {

    private final Bundle mExtInfo;

    private final BPaaSInitCallback mCallback;

    public InitIpcFuture(Bundle extInfo, long timeout, Handler handler, final BPaaSInitCallback callback, FutureListener<Void> listener) {
        super(null, handler, listener);

        this.mExtInfo = extInfo;
        this.mCallback = callback;

        // The timeout is given per request by the creator of this future rather than fixed in this
        // class.
        setTimeoutDuration(timeout);
    }

    @Override
    public void send(IInterface iInterface, SendCallback callback) throws Throwable {
        if (iInterface instanceof IBPaaSService2) {
            // Both callback methods capture this to log the milliseconds since the init request
            // left.
            final long start = SystemClock.elapsedRealtime();
            IBPaaSService2 initService = (IBPaaSService2) iInterface;
            initService.init(mExtInfo, new IInitCallback.Stub() {

                @Override
                public void onSuccess() throws RemoteException {
                    Log.i("IpcFeature", "init onSuccess, use time:" + (SystemClock.elapsedRealtime() - start));

                    if (callback != null) {
                        callback.onResponse(InitIpcFuture.this);
                    }

                    // A successful init carries no payload, so the success response wraps null.
                    InitIpcFuture.this.setResult(createSuccessResponse(null));
                }

                @Override
                public void onFail(String subCode, String message) throws RemoteException {
                    Log.e("IpcFeature", "init onFail subCode=" + subCode +",message="+message +", use time=" + (SystemClock.elapsedRealtime() - start));

                    if (callback != null) {
                        callback.onResponse(InitIpcFuture.this);
                    }

                    // Only subCode goes into the failure result; message is written to the log
                    // alone.
                    InitIpcFuture.this.setResult(createFailResponse(BPaaSResponse.RESULT_CODE_FAIL, subCode));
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
