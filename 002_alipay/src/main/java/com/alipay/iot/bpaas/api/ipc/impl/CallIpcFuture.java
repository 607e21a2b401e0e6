/*
 * Sends one prebuilt IpcCaller bundle through the service's synchronous call method and stores the
 * returned Bundle as the result. send first checks that the remote is an IBPaaSService2, then
 * checks the recorded SDK version. An older SDK gets a failure result without any IPC. In each
 * branch the send callback is told before any result is set.
 */
package com.alipay.iot.bpaas.api.ipc.impl;

import android.os.Bundle;
import android.os.Handler;
import android.os.IInterface;
import android.os.SystemClock;

import com.alipay.iot.bpaas.api.IBPaaSService2;
import com.alipay.iot.bpaas.api.ipc.IpcFuture;
import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;

public class CallIpcFuture extends IpcFuture<Bundle> {

    private final IpcCaller mCaller;

    public CallIpcFuture(IpcCaller caller,
                         Handler handler,
                         FutureListener<Bundle> listener) {
        // No session id is passed for this kind of request.
        super(null, handler, listener);

        mCaller = caller;
    }

    @Override
    public void send(IInterface iInterface, SendCallback callback) throws Throwable {
        if (iInterface instanceof IBPaaSService2) {
            long start = SystemClock.elapsedRealtime();

            Bundle ret = null;
            // This gate depends on BPaaSSdkVersion.updateVersion having run earlier; with no
            // recorded version the call is refused here.
            if (!BPaaSSdkVersion.isSupportCaller()) {
                if (callback != null) {
                    callback.onResponse(this);
                }
                setResult(createFailResponse(BPaaSResponse.RESULT_CODE_FAIL,"bpaas app not support version"));
                return;
            }
            // With no caller, ret stays null and a success result carrying null is still set.
            if (mCaller != null) {
                ret = mCaller.send((IBPaaSService2) iInterface);
            }

            Log.i("IpcFeature", "call onSuccess, use time:" + (SystemClock.elapsedRealtime() - start));

            if (callback != null) {
                callback.onResponse(this);
            }

            setResult(createSuccessResponse(ret));
        } else {
            Log.w("IpcFeature", "invalid service:" + iInterface);
            if (callback != null) {
                callback.onResponse(this);
            }
        }
    }
}
