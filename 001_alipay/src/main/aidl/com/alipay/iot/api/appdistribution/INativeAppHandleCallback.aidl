package com.alipay.iot.api.appdistribution;

import com.alipay.iot.api.pojo.DownloadResult;
import com.alipay.iot.api.pojo.NativeAppInfo;

interface INativeAppHandleCallback {
    void onNativeAppUpdated(in List<NativeAppInfo> list);
    void onDownloadStateChanged(in DownloadResult downloadResult);
}
