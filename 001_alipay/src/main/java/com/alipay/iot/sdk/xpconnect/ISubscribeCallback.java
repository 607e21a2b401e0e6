package com.alipay.iot.sdk.xpconnect;

/**
 * Receives downstream messages of a subscribed method.
 */
public interface ISubscribeCallback {
    void onMessage(String method, String body);
}
