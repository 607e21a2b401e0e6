package com.alipay.iot.app.booth.module;

import android.content.Context;
import android.os.Bundle;

import com.alipay.iot.bpaas.api.asynctask.AsyncTaskExecutor;
import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.alipay.iot.bpaas.api.service.IBPaaSApi;

import java.util.Map;

/**
 * Sends a booth command (layout change, destroy) to the host's local booth service as an inner
 * invoke. As in BoothServiceTransactionTask, only the response is forwarded, after the transaction
 * is removed.
 */
public class BoothInvokeTransactionTask extends BoothTask {

    private String mTransactionId;

    public BoothInvokeTransactionTask(Context context, IBPaaSApi api, String appId, String serviceCode, Map<String, Object> params, BPaaSCallback callback) {
        super(context, api, appId, serviceCode, params, callback);
    }

    private final BPaaSCallback mInvokeCallBack = new BPaaSCallback() {

        @Override
        public void onResponse(BPaaSResponse response) {
            Log.i(TAG, "[response] this.mTransactionId=" + mTransactionId + "，response=" + response + ",bundle=" + bundleToString(response.getResult()));
            AsyncTaskExecutor.getInstance().removeTransaction(mTransactionId);
            synchronized (BoothTask.class) {
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        }

        @Override
        public void onEvent(String eventId, String data, Bundle extra) {

        }
    };

    @Override
    public void run() {
        Log.i(TAG, "this.mTransactionId=" + mTransactionId);
        if (bPaaSApiImpl != null) {
            // No session id: the local service is reached as an inner invoke.
            bPaaSApiImpl.invoke(appId, serviceCode, params, "", mInvokeCallBack, true);
        }
    }

    public void doTransaction() {
        mTransactionId = AsyncTaskExecutor.getInstance().addTransaction(this, this.getClass().getSimpleName());
        Log.i(TAG, "[doTransaction] mTransactionId=" + mTransactionId);
    }
}
