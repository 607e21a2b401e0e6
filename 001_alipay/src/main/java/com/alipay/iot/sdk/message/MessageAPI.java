/*
 * Declares the message service calls: subscribing a callback to a message key, removing it, and
 * reporting whether a received message was consumed. Each one is marked as needing message service
 * version 2.8.2 or later.
 */
package com.alipay.iot.sdk.message;

import com.alipay.iot.sdk.IoTAPI;
import com.alipay.iot.sdk.internal.annotation.IoTTargetApi;

public interface MessageAPI extends IoTAPI {

    @IoTTargetApi(minServiceVersion = "2.8.2")
    boolean reportMessageConsume(String messageId, String messageKey,
                                 boolean isSuccess, String errorCode, String errorDesc);

    @IoTTargetApi(minServiceVersion = "2.8.2")
    void registerMessageNotification(String messageKey, MessageComeCallback callback);

    @IoTTargetApi(minServiceVersion = "2.8.2")
    void unregisterMessageNotification(String messageKey, MessageComeCallback callback);
}
