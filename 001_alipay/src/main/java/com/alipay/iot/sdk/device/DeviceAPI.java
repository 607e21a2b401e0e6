package com.alipay.iot.sdk.device;

import com.alipay.iot.sdk.IoTAPI;
import com.alipay.iot.sdk.internal.annotation.IoTTargetApi;

/**
 * @brief 设备接口集合
 */
public interface DeviceAPI extends IoTAPI {

    /**
     * @brief 获取设备id
     * @return 设备id
     */
    @IoTTargetApi(minServiceVersion = "2.1.1")
    String getDeviceId();

    /**
     * @brief 获取设备SN
     * @return 设备SN
     */
    @IoTTargetApi(minServiceVersion = "2.1.1")
    String getDeviceSn();

    /**
     * @brief 获取设备apdidToken
     * @return APDID TOKEN
    */
    @IoTTargetApi(minServiceVersion = "2.1.1")
    String getApdidToken();

    /**
     * @brief 获取设备运行状态
     * @return 状态值
    */
    @IoTTargetApi(minServiceVersion = "2.1.1")
    int getDeviceStatus();

    /**
     * @brief 获取供应商ID
     * @return 供应商ID
     */
    @IoTTargetApi(minServiceVersion = "2.2.4")
    String getSupplierId();

    /**
     * @brief 获取产品唯一标识
     * @return 产品唯一标识
     */
    @IoTTargetApi(minServiceVersion = "2.3.2")
    String getProductKey();

    /**
     * @brief 获取产品值
     * @return 产品值
     */
    @IoTTargetApi(minServiceVersion = "2.3.2")
    String getItemId();

    /**
     * @brief iot sdk version
     * @return sdk version
    */
    @IoTTargetApi(minServiceVersion = "2.6.0")
    String getIoTSDKVersion();

    /**
     * @brief iotDid
     * @return iot did
     */
    @IoTTargetApi(minServiceVersion = "2.6.1")
    String getIotDid();

    /**
     * @brief disconnectMqtt
     *
     */
    @IoTTargetApi(minServiceVersion = "3.2.2")
    void disconnectMqtt();
}
