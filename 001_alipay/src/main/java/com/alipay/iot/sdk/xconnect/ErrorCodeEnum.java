package com.alipay.iot.sdk.xconnect;

/**
 * Result codes of the bus. The code strings travel in bundles ("errorCode") and XpMessage, so the
 * service side must use the same strings.
 */
public enum ErrorCodeEnum {
    DEVICE_SUCCESS("0", "success"),
    DEVICE_INVALID_PARAM("1001", "invalid param"),
    DEVICE_SYSTEM_ERROR("1002", "system error"),
    DEVICE_TYPE_SDK_NOT_INIT("1003", "sdk not init"),
    DEVICE_LOGIN_FAIL("1004", "login fail"),
    DEVICE_NOT_FOUND("1005", "device not found"),
    DEVICE_NOT_FOUND_SERVICE("1006", "service not found"),
    DEVICE_NO_HANDLER("1007", "no handler"),
    DEVICE_RESP_TIMEOUT("1008", "response timeout"),
    DEVICE_INVALID_RESPONSE("1009", "invalid response");

    private final String code;
    private final String msg;

    ErrorCodeEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
