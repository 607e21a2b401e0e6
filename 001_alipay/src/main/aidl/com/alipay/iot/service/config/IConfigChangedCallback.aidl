package com.alipay.iot.service.config;

oneway interface IConfigChangedCallback {
    void onConfigChanged(String key, String value);
}
