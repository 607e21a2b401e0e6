/*
 * A contract for topic-based events: apps subscribe and unsubscribe with an EventCallback, string
 * data is pushed to a topic, and setBPaaSApi supplies the backing API.
 */
package com.alipay.iot.bpaas.api.service;

import android.os.Bundle;

/**
 * 事件订阅（Subscription）管理
 */

public interface ISubscriberManager {

    void setBPaaSApi(IBPaaSApi bPaaSApi);
    
    //注册事件订阅
    void subscribe(String appId, String topic, Bundle extra, EventCallback callback);

    //注销事件订阅
    void unsubscribe(String appId, String topic);

    //事件推送
    void push(String topic, String data, Bundle extra);
}
