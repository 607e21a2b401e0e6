package com.alipay.iot.sdk.offlinepay;

/**
 * 支付结果
 */
public class HemaPosOfflinePayResult {

    /**
     * 状态码
     */
    public HemaPosOfflinePayStatus status;

    /**
     * 结果
     */
    public String result;
}
