package com.alipay.iot.sdk.newofflinepay;

import com.alipay.iot.sdk.IoTAPI;

/**
 * Offline payment operations. Failures are reported through the errorcode of each returned result
 * object.
 */
public interface NewOfflinePayAPI extends IoTAPI {

    /**
     * 该接口用于启动利用该api所需要的底层服务
     * @param initObj 包括： 1 alipay account info
     *                      2 db file path in the filesystem
     *
     * @return InitResult 包括错误码
     */
    InitResult init(InitInfo initObj);


    /**
     * genOrderCodeStr
     * @param orderObj 生成订单码需要的信息集合
     * @return GenOrderCodeResult 包括生成的订单码和结果信息
     */
    GenOrderCodeResult genOrderCode(OrderInfo orderObj);


    /**
     * 校验收款码
     * @param codeString 收款码数据
     * @param orderObj 生成订单码需要的信息集合
     * @return VerifyResult  包括是否验证通过和结果信息
     */
    VerifyResult verifyReceiptCode(String codeString,OrderInfo orderObj);

    /**
     * parse outTradeNo
     * @param codeString code string
     * @return  包括生成的outTradeNo和结果信息
     */
    ParseOutTradeNoResult parseOutTradeNo(String codeString);


}
