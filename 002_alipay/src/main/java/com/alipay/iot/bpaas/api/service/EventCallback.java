package com.alipay.iot.bpaas.api.service;

import android.os.Bundle;

/**
 * Receives the topic events the host pushes to a subscription.
 */
public interface EventCallback {
    void onEvent(String topic, String data, Bundle extra);
}
