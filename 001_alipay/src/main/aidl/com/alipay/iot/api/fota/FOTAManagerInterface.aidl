package com.alipay.iot.api.fota;

import com.alipay.iot.api.fota.IDownloadStateListener;
import com.alipay.iot.api.fota.IFOTAUpdateInfoListener;

interface FOTAManagerInterface {
    void registerOtaProcessNotification(String targetId, IFOTAUpdateInfoListener listener);
    void unregisterOtaProcessNotification(String targetId);
    void setOtaAutoDownload(String targetId, boolean autoDownload);
    int setOtaAutoInstall(String targetId, boolean autoInstall);
    boolean getOtaAutoDownload();
    boolean getOtaAutoInstall();
    int startFotaAppDownload(String installAppId, String installAppPackage);
    int registerOtaDownloadListener(String targetAppId, String callerPackage, IDownloadStateListener listener);
    int unregisterOtaDownloadListener(String targetAppId, String callerPackage);
    int register(String appid, String packageName, String version, String extra, String downloadDir);
    int unregister(String appid, String packageName);
    void checkUpdate();
}
