package com.alipay.iot.service.network;

import com.alipay.iot.service.network.IMqttSubscribeCallback;

interface INetworkInterface {
    void subscribe(String topic, int qos, IMqttSubscribeCallback callback);
    boolean publish(String topic, int qos, in byte[] payload, in Bundle extra);
    byte[] sendRpc(String operationType, in byte[] request, in Bundle extra);
}
