/*
 * Base callback for feature database operations. It adds onEvent for intermediate codes to the
 * response path it inherits from VerifyCallback. The default onEvent only logs a warning, so a
 * subclass must override it to act on the negative EVENT_CODE_ values.
 */
package com.alipay.zoloz.smile2pay.feature;

import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.zoloz.smile2pay.verify.VerifyCallback;

/**
 * 特征数据库初始化/添加/删除等操作的回调
 */
public abstract class FeatureCallback extends VerifyCallback {

    /**
     * Used only as the log tag in the default onEvent.
     */
    private static final String TAG = "FeatureCallback";

    /**
     * 事件回调
     * @param code
     * @param message
     */
    public void onEvent(int code, String message){
        // Only logs, so events are dropped unless a subclass overrides this method.
        Log.w(TAG, "onEvent(): code=" + code + ", message=" + message);
    }

    /** 网络错误 */
    public static final int EVENT_CODE_NET_ERROR = -1;

    /** 服务器错误 */
    public static final int EVENT_CODE_SERVER_ERROR = -2;

    /** 客户端内部错误 */
    public static final int EVENT_CODE_CLIENT_INNER_ERROR = -3;

    /** IO错误 */
    public static final int EVENT_CODE_IO_ERROR = -4;

    /** 没有权限 */
    public static final int EVENT_CODE_NO_PERMISSION = -5;

    /** 客户端不支持 */
    public static final int EVENT_CODE_CLIENT_NOT_SUPPORT = -6;

    /** 分组状态异常 */
    public static final int EVENT_CODE_GROUP_ABNORMAL = -7;

    /** 中断错误 */
    public static final int EVENT_CODE_SLAM_DOWN = -8;

}
