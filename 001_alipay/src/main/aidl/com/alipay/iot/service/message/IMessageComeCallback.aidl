package com.alipay.iot.service.message;

interface IMessageComeCallback {
    void onMessageCome(String messageId, String messageKey, long createTime, String content);
}
