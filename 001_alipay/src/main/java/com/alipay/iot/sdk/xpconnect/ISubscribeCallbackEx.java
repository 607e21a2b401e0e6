package com.alipay.iot.sdk.xpconnect;

/**
 * Receives the raw protobuf bytes of downstream messages of a subscribed method.
 */
public interface ISubscribeCallbackEx {
    void onMessage(byte[] protoBytes);
}
