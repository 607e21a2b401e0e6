package com.alipay.iot.bpaas.api;

import android.os.Bundle;
import com.alipay.iot.bpaas.api.app.AppInfo;
import com.alipay.iot.bpaas.api.service.IInitCallback;
import com.alipay.iot.bpaas.api.service.IServiceCallback;

interface IBPaaSService2 {
    void init(in Bundle extInfo, IInitCallback cb);

    void startService(String appId, String serviceCode, in AppInfo appInfo, in Bundle params, IServiceCallback cb);

    void invoke(String appId, String serviceCode, in AppInfo appInfo, in Bundle params, IServiceCallback cb);

    void stopBPaaSService(String appId, String serviceCode, in Bundle params, in Bundle extInfo, IServiceCallback cb);

    Bundle call(in Bundle req);
}
