package com.alipay.iot.sdk.ipc;

import com.google.protobuf.GeneratedMessageV3;

/**
 * Receives the messages pushed on a subscribed topic; message is null when the payload could not
 * be parsed.
 */
public interface IpcSubscribeCallback {
    void onRecvSubscribeIpcMsg(String topic, GeneratedMessageV3 message);
}
