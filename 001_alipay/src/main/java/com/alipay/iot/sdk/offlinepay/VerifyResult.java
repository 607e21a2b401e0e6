package com.alipay.iot.sdk.offlinepay;

/**
 * 验证支付结果类
 */
public class VerifyResult {

    /**
     * 状态码
     */
    public OfflinePayStatus status;

    /**
     * 订单号
     */
    public String outTradeNo;
}
