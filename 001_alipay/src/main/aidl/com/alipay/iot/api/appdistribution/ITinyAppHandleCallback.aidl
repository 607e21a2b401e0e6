package com.alipay.iot.api.appdistribution;

import com.alipay.iot.api.pojo.TinyAppInfo;

interface ITinyAppHandleCallback {
    void onTinyAppUpdated(in List<TinyAppInfo> list);
}
