package com.alipay.iot.sdk.ota;

/**
 * The arguments of one OTA registration, kept by package name so that reconnect can repeat it.
 */
public class RegisterInfo {
    public String packageName;
    public String appid;
    public String version;
    public String extra;
    public boolean autoUpdate;
    public String downloadDir;
    public OTAAPI.OTAUpdateCallback callback;

    public RegisterInfo(String packageName, String appid, String version, String extra, boolean autoUpdate,
                        String downloadDir, OTAAPI.OTAUpdateCallback callback) {
        this.packageName = packageName;
        this.appid = appid;
        this.version = version;
        this.extra = extra;
        this.autoUpdate = autoUpdate;
        this.downloadDir = downloadDir;
        this.callback = callback;
    }
}
