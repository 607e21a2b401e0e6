package com.alipay.iot.service.config;

interface IGetConfigCallback {
    void onConfigCome(boolean success, String key, String value);
}
