package com.alipay.iot.bpaas.api.service;

import android.os.Bundle;

/**
 * 事件订阅（Subscription）管理
 */

public interface ISubscriberManager {

    /**
     * Hands this manager the IBPaaSApi instance it is associated with.
     */
    void setBPaaSApi(IBPaaSApi BPaaSApi);
    
    //注册事件订阅
    void subscribe(String topic, String subscriberId, Bundle extInfo, EventCallback eventCallback);

    //注销事件订阅
    void unsubscribe(String topic, String subscriberId);

    //事件推送
    void push(String topic, String eventType, Bundle eventObject);
}
