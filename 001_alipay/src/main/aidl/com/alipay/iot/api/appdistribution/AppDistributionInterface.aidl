package com.alipay.iot.api.appdistribution;

import com.alipay.iot.api.appdistribution.INativeAppHandleCallback;
import com.alipay.iot.api.appdistribution.ITinyAppHandleCallback;
import com.alipay.iot.api.pojo.NativeAppInfo;
import com.alipay.iot.api.pojo.TinyAppInfo;
import com.alipay.iot.api.pojo.TinyAppInfoPro;
import com.alipay.iot.service.config.IConfigChangedCallback;
import com.alipay.iot.service.config.IGetConfigCallback;

interface AppDistributionInterface {
    int reportTinyAppRunState(String isvId, in TinyAppInfo appInfo);
    int reportTinyAppProRunState(String isvId, in TinyAppInfoPro appInfo);
    int registerTinyAppHandleCallback(String isvId, ITinyAppHandleCallback callback);
    int unregisterTinyAppHandle(String isvId);
    int registerNativeAppHandleCallback(String isvId, INativeAppHandleCallback callback);
    int unregisterNativeAppHandle(String isvId);
    List<NativeAppInfo> getDeliveryNativeAppList();
    void getAppDistributionConfig(String key, IGetConfigCallback callback);
    void registerDistributionConfigChanged(String key, IConfigChangedCallback callback);
    int startApplicationDownload(String installAppId, String installAppPackage);
    int installApplication(String installAppId, String installAppPackage);
    int setAppAutoState(String isvId, boolean autoDownload, boolean autoInstall);
    boolean getAppAutoDownload();
    boolean getAppAutoInstall();
}
