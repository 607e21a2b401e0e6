package com.alipay.iot.sdk.offlinepay;

/**
 * 离线二维码接口状态枚举
 */
public enum OfflinePayStatus {
    RV_SUCCESS(0),          // 成功
    RV_INVALID_PARAMS(1),   // 参数错误
    RV_UNKNOWN(99),         // 未知状态
    ;

    private int code;

    OfflinePayStatus(int code) {
        this.code = code;
    }

    /**
     * Maps the service's rv code to a status; a code with no constant gives RV_UNKNOWN.
     *
     * @param rvCode 服务返回的结果code
     */
    public static OfflinePayStatus valueOf(int rvCode) {
        for (OfflinePayStatus status : values()) {
            if (status.code == rvCode) {
                return status;
            }
        }
        return RV_UNKNOWN;
    }
}
