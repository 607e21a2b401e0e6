/*
 * Runs a booth-module service request as a transaction of AsyncTaskExecutor. doTransaction
 * registers the task and keeps the id. run() starts the service with mCreateCallBack in place of
 * the caller's callback. On a response mCreateCallBack removes the transaction by that id and then
 * forwards the response to the caller's callback, reading it under the BoothTask.class lock that
 * clear() also holds.
 */
package com.alipay.iot.app.booth.module;

import android.content.Context;
import android.os.Bundle;

import com.alipay.iot.bpaas.api.asynctask.AsyncTaskExecutor;
import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.alipay.iot.bpaas.api.service.IBPaaSApi;
import com.alipay.iot.bpaas.api.utils.BPaaSUtils;

import java.util.Map;

public class BoothServiceTransactionTask extends BoothTask {

    /**
     * Set by doTransaction(); null until then, which is what the logs and removeTransaction
     * receive if run() comes first.
     */
    private String mTransactionId;

    public BoothServiceTransactionTask(Context context, IBPaaSApi api, String appId, String serviceCode, Map<String, Object> params, BPaaSCallback callback) {
        super(context, api, appId, serviceCode, params, callback);
    }

    /**
     * Public, so other code can read or replace it; run() passes whatever it holds when run() is
     * called.
     */
    public BPaaSCallback mCreateCallBack = new BPaaSCallback() {

        @Override
        public void onResponse(BPaaSResponse response) {
            Log.i(TAG, "[response] this.mTransactionId=" + mTransactionId + "，response=" + response + ",bundle=" + bundleToString(response.getResult()));
            AsyncTaskExecutor.getInstance().removeTransaction(mTransactionId);
            synchronized (BoothTask.class) {
                // clear() can null the callback at any time; the check and call happen under its
                // lock.
                if (callback != null) {
                    //notify the parent Callback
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
            // The internal callback is passed so the transaction is removed before the response is
            // forwarded.
            bPaaSApiImpl.startService(appId, serviceCode, BPaaSUtils.map2Bundle(params), mCreateCallBack);
        }

    }

    public void doTransaction() {
        mTransactionId = AsyncTaskExecutor.getInstance().addTransaction(this, this.getClass().getSimpleName());
        Log.i(TAG, "[doTransaction] mTransactionId=" + mTransactionId);
    }
}
