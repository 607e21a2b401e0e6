/*
 * Declares the configuration service API: a one-shot asynchronous read of a key's value,
 * cancelling pending reads by their callback, and adding or removing listeners for changes to a
 * key. Every method needs service version 2.8.0 or later.
 */
package com.alipay.iot.sdk.config;

import com.alipay.iot.sdk.IoTAPI;
import com.alipay.iot.sdk.internal.annotation.IoTTargetApi;

public interface ConfigAPI extends IoTAPI {

    /**
     * 获取value
     * @param key
     * @param callback
     * @return false : 表示接口不可用，后续也不会触发callback true：调用成功
     */
    @IoTTargetApi(minServiceVersion = "2.8.0")
    boolean getValue(String key, GetConfigCallback callback);
    /**
     * 停止获取value
     * @param callback
     */
    @IoTTargetApi(minServiceVersion = "2.8.0")
    void cancelGetValue(GetConfigCallback callback);

    @IoTTargetApi(minServiceVersion = "2.8.0")
    void registerValueChangedNotification(String key, ConfigValueChangedCallback callback);

    @IoTTargetApi(minServiceVersion = "2.8.0")
    void unregisterValueChangedNotification(String key, ConfigValueChangedCallback callback);
}
