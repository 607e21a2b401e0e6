package com.alipay.iot.bpaas.api;

import android.os.Bundle;
import com.alipay.iot.bpaas.api.service.LocalServiceCallback;

interface LocalServiceInterface {
    void invokeLocalService(String componentId, in Bundle appInfo, String id);

    void command(String op, String componentId, in Bundle params, in Bundle appInfo, String id);

    void registerListener(LocalServiceCallback cb);

    void unregisterListener(LocalServiceCallback cb);
}
