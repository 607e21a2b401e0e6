package com.alipay.iot.sdk.network;

/**
 * Receives the messages of a subscribed topic.
 */
public interface IBussinessNetworkSubscribeCallback {
    void onReceivedMessage(int cmd, String content);
}
