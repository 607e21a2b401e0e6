package com.alipay.iot.app.booth.module;

import android.content.Context;

import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.IBPaaSApi;

import java.util.Map;

/**
 * Sends a booth command (layout change, destroy) to the host's local booth service as an inner
 * invoke. The transaction and the response are handled as in BoothServiceTransactionTask.
 */
public class BoothInvokeTransactionTask extends BoothServiceTransactionTask {

    public BoothInvokeTransactionTask(Context context, IBPaaSApi api, String appId, String serviceCode, Map<String, Object> params, BPaaSCallback callback) {
        super(context, api, appId, serviceCode, params, callback);
    }

    @Override
    public void run() {
        if (bPaaSApiImpl != null) {
            // No session id: the local service is reached as an inner invoke.
            bPaaSApiImpl.invoke(appId, serviceCode, params, "", mCreateCallBack, true);
        }
    }
}
