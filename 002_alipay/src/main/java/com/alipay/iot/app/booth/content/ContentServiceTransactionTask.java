/*
 * Runs a content-service request as a transaction of AsyncTaskExecutor. doTransaction registers
 * this task and keeps the returned id. run() records the "stage" parameter and starts the service
 * with an internal callback instead of the caller's. On a response that callback removes the
 * transaction by its id, removes the "AdContent" component view when the stage is "destory", and
 * then passes the response to the caller's callback under the BaseTask.class lock.
 */
package com.alipay.iot.app.booth.content;

import android.os.Bundle;
import android.text.TextUtils;

import com.alipay.iot.bpaas.api.asynctask.AsyncTaskExecutor;
import com.alipay.iot.bpaas.api.component.ComponentFactory;
import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.alipay.iot.bpaas.api.service.IBPaaSApi;
import com.alipay.iot.bpaas.api.utils.BPaaSUtils;

import java.util.Map;

public class ContentServiceTransactionTask extends BaseTask {

    /**
     * Null until doTransaction() stores the id that addTransaction returned; the response removes
     * the transaction by this id.
     */
    private String mTransactionId;

    /**
     * Volatile because run() writes it and the response callback reads it, and the two may run on
     * different threads.
     */
    private volatile String stage;

    public ContentServiceTransactionTask(IBPaaSApi api, String appId, String serviceCode, Map<String, Object> params, BPaaSCallback callback) {
        super(api, appId, serviceCode, params, callback);
    }

    private final BPaaSCallback mCreateCallBack = new BPaaSCallback() {

        @Override
        public void onResponse(BPaaSResponse response) {
            Log.i(TAG, "[response] this.mTransactionId=" + mTransactionId + "，response=" + response + ",bundle=" + bundleToString(response.getResult()));
            AsyncTaskExecutor.getInstance().removeTransaction(mTransactionId);

            Log.i(TAG, "stage: " + stage);

            // Only the exact value "destory" removes the view; a null or empty stage is skipped
            // before equals is called.
            if (!TextUtils.isEmpty(stage) && stage.equals("destory")) {
                ComponentFactory.getInstance().removeComponentView("AdContent");
            }

            //Retrieve the configured callback
            synchronized (BaseTask.class) {
                // clear() may already have set the callback to null; it is read under the same
                // lock that clear() holds.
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
        if (bPaaSApiImpl != null) {
            // The cast assumes a String or null under "stage"; any other type throws
            // ClassCastException.
            stage = (String) params.get("stage");
            Log.i(TAG, "this.mTransactionId=" + mTransactionId + " stage: " + stage);
            // The internal callback goes to the service, so the transaction is removed before the
            // caller hears of the response.
            bPaaSApiImpl.startService(appId, serviceCode, BPaaSUtils.map2Bundle(params), mCreateCallBack);
        }

    }

    public void doTransaction() {
        mTransactionId = AsyncTaskExecutor.getInstance().addTransaction(this, this.getClass().getSimpleName());
        Log.i(TAG, "[doTransaction] mTransactionId=" + mTransactionId);
    }
}
