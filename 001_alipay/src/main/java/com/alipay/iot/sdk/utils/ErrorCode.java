/*
 * Defines the SDK's integer result codes and an enum of detection failures, each pairing a
 * negative code with a message key. Plain int constants cover generic results, where success and
 * LOCAL_NO_ERROR are both 0. DetectionErrorCode values sit in grouped ranges: -103 for config,
 * -201 to -204 for the service and signatures, -211 and -212 for master, and -221 for profile
 * info.
 */
package com.alipay.iot.sdk.utils;

/**
 * sdk错误码定义
 */
public class ErrorCode {
    /**
     * 接口正确返回值
     */
    public static final int SDK_INTERFACE_RESULT_SUCCESS = 0;
    public static final int SDK_INTERFACE_RESULT_ERROR = -1;

    /**
     * local error code definition
     */
    public static final int LOCAL_NO_ERROR = 0;                         // 无异常
    public static final int LOCAL_UNKNOWN_ERROR = -101;                 // 未知错误
    public static final int LOCAL_SDK_NOT_ACTIVE_ERROR = -102;          // SDK未激活

    public static final int UNKNOWN_IPCERR = -1001;                     // IPC未知异常

    public static String getReadableErrorMessage(int rCode) {
        // Embeds only the number, so -102 gives "Alipay Iot SDK(-102)"; no lookup of text for the
        // code happens here.
        return "Alipay Iot SDK" + "(" + rCode + ")";
    };

    public enum DetectionErrorCode {

        // sdk config error
        LOCAL_SDK_CONFIG_FILE_IO_ERROR(-103, "sdk_config_file_error"),           // sdk config error

        // service error
        LOCAL_SERVICE_NOT_INSTALL_ERROR(-201, "sdk_service_not_install"),   // 服务（iot.service）未安装
        LOCAL_SERVICE_INSTALL_PATH_ERROR(-202, "sdk_service_install_error"),  // 服务安装在非/system/priv-app(app)目录
        LOCAL_SERVICE_SIGN_ERROR(-203, "sdk_service_sign_error"),            // 服务签名错误
        LOCAL_PROFILE_SIGN_ERROR(-204, "sdk_profile_sign_error"),            // profile签名错误

        // master error
        LOCAL_MASTER_NOT_INSTALL_ERROR(-211, "sdk_master_not_install"),   // hdk(master)未安装
        LOCAL_MASTER_INSTALL_PATH_ERROR(-212, "sdk_master_install_error"),    // hdk(master)安装在非/system/priv-app(app)目录

        // profile info error
        LOCAL_PROFILE_INFO_ERROR(-221, "sdk_profile_info_error")           // profile info error
        ;

        private final int value;
        private final String message;

        DetectionErrorCode(int value, String msg) {
            this.value = value;
            this.message = msg;
        }

        public final int value() {
            return value;
        }

        public final String message() {
            return message;
        }

        /**
         * Searches every constant in declaration order. A code with no constant, such as -101,
         * returns "" rather than null.
         */
        public static String message(int value) {
            for (DetectionErrorCode detectionErrorCode : DetectionErrorCode.values()) {
                if (detectionErrorCode.value() == value) {
                    return detectionErrorCode.message();
                }
            }
            return "";
        }
    }
}
