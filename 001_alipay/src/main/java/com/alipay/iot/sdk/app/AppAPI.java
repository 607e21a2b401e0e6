/*
 * Declares the app registration contract on top of IoTAPI: the older registerApp/unregisterApp
 * pair and the newer register/unregister pair, which also take OTA upgrade settings and a
 * callback.
 */
package com.alipay.iot.sdk.app;

import android.os.Bundle;

import com.alipay.iot.sdk.IoTAPI;
import com.alipay.iot.sdk.internal.annotation.IoTTargetApi;
import com.alipay.iot.sdk.ota.OTAAPI;

/**
 * Each method returns an int status, and the annotations give the minimum service version each
 * call needs.
 */
public interface AppAPI extends IoTAPI {

    /**
     * 注册应用，记录应用信息
     */
    @Deprecated
    @IoTTargetApi(minServiceVersion = "2.2.1")
    @SuppressWarnings("unused, deprecation")
    int registerApp(String appId, String appName, String appVersion, Bundle bundle);

    /**
     * 删除注册信息
     */
    @Deprecated
    @IoTTargetApi(minServiceVersion = "2.2.1")
    @SuppressWarnings("unused, deprecation")
    int unregisterApp(String appId);

    /**
     * 注册功能，记录功能信息
     */
    @IoTTargetApi(minServiceVersion = "2.3.0")
    int register(String type, String id, String version, Bundle info, boolean autoUpgrade, String savePath,
                        OTAAPI.OTAUpdateCallback callback);

    /**
     * 取消注册，删除相关信息
     */
    @IoTTargetApi(minServiceVersion = "2.3.0")
    int unregister(String type, String id);
}
