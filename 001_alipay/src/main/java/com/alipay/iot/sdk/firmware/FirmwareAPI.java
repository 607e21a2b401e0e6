package com.alipay.iot.sdk.firmware;

import com.alipay.iot.sdk.IoTAPI;
import com.alipay.iot.sdk.firmware.bean.FirmwareReportInfo;
import com.alipay.iot.sdk.internal.annotation.IoTTargetApi;

/**
 * @brief 固件接口集合
 */
public interface FirmwareAPI extends IoTAPI {

    /**
     * @brief 注册固件
     *
     * @param firmwareId  固件ID
     * @param firmwareName 固件名称
     * @param version      固件版本
     * @param filePath     固件升级协议文件
     * @param callback     固件升级回调接口
     * @return 错误码
     */
    @IoTTargetApi(minServiceVersion = "2.3.3")
    int registerFirmware(String firmwareId, String firmwareName, String version,
                         String filePath, FirmwareUpdateCallback callback);

    /**
     * @brief 注销固件
     *
     * @param firmwareId 固件ID
     * @return 错误码
     */
    @IoTTargetApi(minServiceVersion = "2.3.3")
    int unregisterFirmware(String firmwareId);

    /**
     * @brief 设置默认固件升级回调对象
     *
     * @param callback 默认固件升级回调接口
     */
    @IoTTargetApi(minServiceVersion = "2.3.3")
    void setDefaultUpdateCallback(FirmwareUpdateCallback callback);

    /**
     * @brief 通知固件 ota 状态
     *
     * @param firmwareReportInfo 固件 ota 状态
     * @return 错误码
     */
    @IoTTargetApi(minServiceVersion = "2.3.3")
    int reportOtaStatus(FirmwareReportInfo firmwareReportInfo);
}
