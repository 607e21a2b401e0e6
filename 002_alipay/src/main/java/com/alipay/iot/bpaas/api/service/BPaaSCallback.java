package com.alipay.iot.bpaas.api.service;

import android.os.Bundle;

/**
 * 基础服务Callback
 */
public interface BPaaSCallback {

    /**
     * 调用结果回调
     * @param response 调用结果
     */
    void onResponse(BPaaSResponse response);

    /**
     * 事件回调
     * @param componentId 组件ID
     * @param id 组件实例ID
     * @param eventObject 事件消息
     */
    void onEvent(String componentId, String id, Bundle eventObject);
}
