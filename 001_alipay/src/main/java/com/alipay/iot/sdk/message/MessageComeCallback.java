package com.alipay.iot.sdk.message;

/**
 * Receives the messages of a registered key.
 */
public interface MessageComeCallback {
    void onMessageCome(String messageId, String messageKey, long createTime, String content);
}
