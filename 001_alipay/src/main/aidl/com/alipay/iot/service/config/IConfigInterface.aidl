package com.alipay.iot.service.config;

import com.alipay.iot.service.config.IConfigChangedCallback;
import com.alipay.iot.service.config.IGetConfigCallback;

interface IConfigInterface {
    void getValue(String key, IGetConfigCallback callback);
    int registerValueChangedNotification(String key, IConfigChangedCallback callback);
}
