/*
 * Holds the outcome of a pay-code request: a status that starts as RV_UNKNOWN, plus the code
 * string.
 */
package com.alipay.iot.sdk.offlinepay;

/**
 * 生成离线二维码结果类
 */
public class GeneratePayCodeResult {

    /**
     * 状态码
     */
    public OfflinePayStatus status;

    /**
     * 二维码串code
     */
    public String result;

    public GeneratePayCodeResult() {
        status = OfflinePayStatus.RV_UNKNOWN;
    }
}
