package com.alipay.iot.bpaas.api.service;

import android.os.Bundle;
import com.alipay.iot.bpaas.api.service.EventMessage;

oneway interface LocalServiceCallback {
    void onResult(String componentId, in Bundle result, String id);

    void onEvent(String componentId, in EventMessage msg, in Bundle appInfo, String id);
}
