/*
 * A value object for one announced firmware update. The constructor sets all sixteen fields and no
 * method changes them afterwards, so the same instance can be handed to both
 * FirmwareUpdateCallback methods and reads the same each time.
 */
package com.alipay.iot.sdk.firmware.bean;

/**
 * A firmware update as the OTA service announced it; the fields mirror OTAAPI.UpdateInfo, with
 * reset as 1 or 0.
 */
public class FirmwareUpdateInfo {
    /**
     * Null is kept as given: no field is checked or defaulted, so any String getter may return
     * null.
     */
    private String packageName;
    private String version;
    private String storePath;
    private String digest;
    private String signature;
    private String decryptKey;
    private int reset;
    /**
     * silentType, performMode and upgradeTiming are kept as the raw ints given, with no range
     * check.
     */
    private int silentType;
    private int performMode;
    private String tipsTitle;
    private String tipsText;
    private String taskId;
    private long startTimestamp;
    private int upgradeTiming;
    private String otaInfoType;
    private String runtime;

    /**
     * Arguments are positional and copied field for field. Eleven are Strings and four are ints,
     * so passing two of the same type in swapped order still compiles and only shows up as wrong
     * values from the getters.
     */
    public FirmwareUpdateInfo(String packageName, String version, String storePath, String digest,
                              String signature, String decryptKey, int reset, int silentType,
                              int performMode, String tipsTitle, String tipsText, String taskId,
                              long startTimestamp, int upgradeTiming, String otaInfoType,
                              String runtime) {
        this.packageName = packageName;
        this.version = version;
        this.storePath = storePath;
        this.digest = digest;
        this.signature = signature;
        this.decryptKey = decryptKey;
        this.reset = reset;
        this.silentType = silentType;
        this.performMode = performMode;
        this.tipsTitle = tipsTitle;
        this.tipsText = tipsText;
        this.taskId = taskId;
        this.startTimestamp = startTimestamp;
        this.upgradeTiming = upgradeTiming;
        this.otaInfoType = otaInfoType;
        this.runtime = runtime;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersion() {
        return version;
    }

    public String getStorePath() {
        return storePath;
    }

    public String getDigest() {
        return digest;
    }

    public String getSignature() {
        return signature;
    }

    public String getDecryptKey() {
        return decryptKey;
    }

    public int getReset() {
        return reset;
    }

    public int getSilentType() {
        return silentType;
    }

    public int getPerformMode() {
        return performMode;
    }

    public String getTipsTitle() {
        return tipsTitle;
    }

    public String getTipsText() {
        return tipsText;
    }

    public String getTaskId() {
        return taskId;
    }

    /**
     * Returned as stored; no time unit or zone is applied here.
     */
    public long getStartTimestamp() {
        return startTimestamp;
    }

    public int getUpgradeTiming() {
        return upgradeTiming;
    }

    public String getOtaInfoType() {
        return otaInfoType;
    }

    public String getRuntime() {
        return runtime;
    }
}
