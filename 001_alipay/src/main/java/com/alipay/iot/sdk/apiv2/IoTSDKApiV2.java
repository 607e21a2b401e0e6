package com.alipay.iot.sdk.apiv2;

import com.alipay.iot.sdk.IoTAPI;

import java.util.Map;

/**
 * IoTSDK API
 */

public interface IoTSDKApiV2 extends IoTAPI {

    /**
     * 获取设备的支付宝设备ID
     * @return 设备ID
     */
    String getDeviceId();

    /**
     * 获取设备SN
     * @return 设备SN
     */
    String getDeviceSn();

    /**
     * 获取支付宝反欺诈token
     * @return APDIDToken
     */
    String getApdidToken();

    /**
     * 获取设备状态
     * @return 设备状态，服务不可用时为0
     */
    int getDeviceStatus();

    /**
     * 从支付宝服务端获取设备供应商
     * @return 设备供应商
     */
    String getSupplierId();

    /**
     * 从支付宝服务端获取productKey
     * @return productKey
     */
    String getProductKey();

    /**
     * 从支付宝服务端获取itemId
     * @return itemId
     */
    String getItemId();

    /**
     * 获取SDK版本
     * @return SDK版本
     */
    String getIoTSDKVersion();

    /**
     * 获取IoT产品标识符
     *
     * @return IoTDid
     */
    String getIotDid();

    /**
     * OTA升级注册功能
     * @param appid
     * @param packageName OTA升级包名
     * @param version OTA升级的当前版本号
     * @param extra 自定义开放字段
     * @param downloadDir 下载包的存放目录
     * @return 返回错误码
     */
    int registerOta(String appid, String packageName, String version, String extra, String downloadDir);

    /**
     * OTA升级反注册功能
     * @param appid
     * @param packageName
     * @return 返回错误码
     */
    int unregisterOta(String appid, String packageName);

    /**
     * 主动调用升级检查命令，接口不带回调信息
     *
     */
    void checkUpdate();

    /**
     * 设备数据上报
     * @param operationType 操作类型
     * @param uuid 事件UUID
     * @param keyValues 事件键值对
     * @return 上报成功为true, 失败为false
     */
    boolean report(String operationType, String uuid, Map<String, String> keyValues);

    /**
     * 设备数据上报
     * @param operationType 操作类型
     * @param uuid 事件UUID
     * @param logData 事件内容
     * @return 上报成功为true, 失败为false
     */
    boolean report(String operationType, String uuid, String logData);

    /**
     * 交易数据上报
     *
     * @return true: 成功上报  false: 上报失败
     */
    boolean reportTransactionData(String amount, String payResult, String deviceId, String tid);

    /**
     * 用于付款码（主扫）方式的签名
     *
     * @param barcode 设备付款码
     * @param urid 金额
     * @return 签好名的串
     */
    String signWithPaymentQrcode(String barcode, String urid);

    /**
     * 用于付款码（主扫）方式的Sign调用
     *
     * @return 签好名的串
     */
    String signWithPaymentQrcode(String barcode);

    /**
     * 用于Face token方式的签名
     *
     * @param barcode 人脸识别传过来的token
     * @param urid 金额
     * @return 签好名的串
     */
    String signWithFaceToken(String barcode, String urid);

    /**
     * 用于Face token方式的签名(无固定金额）
     *
     * @return 签好名的串
     */
    String signWithFaceToken(String barcode);

    /**
     * 用于用户提前代扣协议（主扫）的签名
     *
     * @param barcode 付款码
     * @param urid 金额
     * @return 签好名的串
     */
    String signWithDelegated(String barcode, String urid);

    /**
     * 用于用户提前代扣协议（主扫/无固定金额）的签名
     *
     * @return 签好名的串
     */
    String signWithDelegated(String barcode);

    /**
     * 用于用户提前通过代扣协议（主扫/有固定金额）的签名
     *
     * @return 签好名的串
     */
    String signWithDelegatedByAgreement(String agreementNo, String urid);

    /**
     * 用于用户提前通过代扣协议（主扫/无固定金额）的签名
     *
     * @return 签好名的串
     */
    String signWithDelegatedByAgreement(String agreementNo);

    /**
     * 用于营销方式的签名
     *
     * @param barcode tid
     * @param urid 金额
     * @return 签好名的串
     */
    String signWithReceivableQrcode(String barcode, String urid);

    /**
     * 用于营销方式的签名
     *
     * @return 签好名的串
     */
    String signWithReceivableQrcode(String barcode);
}
