/*
 * Declares the business network API: subscribe a callback to a topic, publish a command with
 * content to a topic, and send an RPC that returns content. Each method is marked as needing
 * service version 3.4.0.
 */
package com.alipay.iot.sdk.bussiness;

import com.alipay.iot.sdk.IoTAPI;
import com.alipay.iot.sdk.internal.annotation.IoTTargetApi;

/**
 * 网络模块api: 上送，接收
 */
public interface BizNetworkAPI extends IoTAPI {
    @IoTTargetApi(minServiceVersion = "3.4.0")
    boolean subscribe(String subTopic, IBizNetworkSubscribeCallback callback);

    @IoTTargetApi(minServiceVersion = "3.4.0")
    boolean publish(String pubTopic, int cmd, String content);

    @IoTTargetApi(minServiceVersion = "3.4.0")
    String sendRpc(String apiAddress, int cmd, String content);
}
