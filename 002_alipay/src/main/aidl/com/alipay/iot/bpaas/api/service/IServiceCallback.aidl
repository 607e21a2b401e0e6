package com.alipay.iot.bpaas.api.service;

import android.os.Bundle;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;

oneway interface IServiceCallback {
    void onResponse(in BPaaSResponse response);

    void onEvent(String eventName, String event, in Bundle bundle);
}
