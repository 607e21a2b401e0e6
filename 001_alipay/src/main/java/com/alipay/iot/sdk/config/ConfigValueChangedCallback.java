/*
 * Callback taking a config key and its value through onValueChanged.
 */
package com.alipay.iot.sdk.config;

public interface ConfigValueChangedCallback {
    void onValueChanged(String key, String value);
}
