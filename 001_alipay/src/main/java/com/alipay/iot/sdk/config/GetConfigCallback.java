/*
 * Receives one config lookup's outcome: a success flag, the key and value.
 */
package com.alipay.iot.sdk.config;

public interface GetConfigCallback {
    void onGetValue(boolean success, String key, String value);
}
