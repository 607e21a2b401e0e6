package com.alipay.iot.sdk.bussiness;

/**
 * Receives the messages of a subscribed topic.
 */
public interface IBizNetworkSubscribeCallback {
    void onReceivedMessage(int cmd, String content);
}
