package com.alipay.zoloz.smile2pay.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Sub-codes the SDK itself reports (subCode of Smile2PayResponse and GeneralResponse, the error
 * code of DetectCallback and ScanCallback), with their messages.
 */
public final class ZCodeConstants {

    /** 未连接上smile服务 */
    public static final String SMILE_APP_ERROR = "Z5001";
    /** smile服务调用异常 */
    public static final String SMILE_SERVICE_ERROR = "Z5002";
    /** smile服务连接断开 */
    public static final String DISCONNECT_ERROR = "Z5003";
    /** 刷脸调用异常 */
    public static final String VERIFY_ERROR = "Z5004";
    /** 获取metaInfo失败 */
    public static final String GET_METAINFO_ERROR = "Z5005";
    /** 获取metaInfo异常 */
    public static final String GET_METAINFO_ERROR2 = "Z5006";
    /** 特征数据库操作失败 */
    public static final String FEATURE_ERROR = "Z5007";
    /** 模型加载中 */
    public static final String MODEL_LOADING_ERROR = "Z5008";
    /** 校验 AuthToken 中 */
    public static final String AUTHTOKEN_VALIDATING_ERROR = "Z5009";

    private static final Map<String, String> MESSAGES = new HashMap<String, String>();

    static {
        MESSAGES.put(SMILE_APP_ERROR, "smile服务连接异常");
        MESSAGES.put(SMILE_SERVICE_ERROR, "smile服务调用异常");
        MESSAGES.put(DISCONNECT_ERROR, "smile服务连接断开");
        MESSAGES.put(VERIFY_ERROR, "刷脸调用异常");
        MESSAGES.put(GET_METAINFO_ERROR, "获取metaInfo失败");
        MESSAGES.put(GET_METAINFO_ERROR2, "获取metaInfo异常");
        MESSAGES.put(FEATURE_ERROR, "特征数据库操作失败");
        MESSAGES.put(MODEL_LOADING_ERROR, "模型加载中");
        MESSAGES.put(AUTHTOKEN_VALIDATING_ERROR, "校验AuthToken中");
    }

    private ZCodeConstants() {
    }

    /**
     * null for a code not listed here.
     */
    public static String getMessage(String code) {
        return MESSAGES.get(code);
    }
}
