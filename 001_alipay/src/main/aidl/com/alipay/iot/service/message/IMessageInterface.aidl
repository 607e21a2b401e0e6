package com.alipay.iot.service.message;

import com.alipay.iot.service.message.IMessageComeCallback;

interface IMessageInterface {
    void reportMessageConsume(String messageId, String messageKey, boolean isSuccess, String errorCode, String errorDesc);
    int registerMessageNotification(String key, IMessageComeCallback callback);
}
