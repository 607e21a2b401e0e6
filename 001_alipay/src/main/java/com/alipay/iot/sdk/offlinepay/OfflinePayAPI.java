package com.alipay.iot.sdk.offlinepay;

import com.alipay.iot.sdk.IoTAPI;

/**
 * 支付宝离线二维码接口，用来获取离线二维码等操作
 */
public interface OfflinePayAPI extends IoTAPI {

    /**
     * 离线二维码初始化接口
     *
     * @param bindResult 开发者绑定设备结果
     */
    OfflinePayStatus initOfflineCode(String bindResult);

    /**
     * 生成离线二维码接口
     *
     * @param orderParamsJson 订单信息，以json形式传入
     */
    GeneratePayCodeResult generatePayCode(String orderParamsJson);

    /**
     * 验证用户支付结果
     *
     * @param payResultJson 支付结果，以json形式传入
     */
    VerifyResult verifyPayResult(String payResultJson);

    /**
     * POS业务接口
     * 调用POS交易
     */
    HemaPosOfflinePayResult hemaPosOfflinePay(String hemaPosOfflinePayJson);

    /**
     * POS业务接口
     * 查询POS下单交易结果
     */
    HemaPosOfflinePayResult hemaPosOfflineQueryPayResult(String outTradeNo);

    /**
     * POS业务接口
     * 查询POS下单交易结果,是否阻塞等待POS回调
     */
    HemaPosOfflinePayResult hemaPosOfflineQueryPayResult(String outTradeNo, boolean isBlock);
}
