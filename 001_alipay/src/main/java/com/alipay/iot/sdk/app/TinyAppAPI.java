/*
 * Defines how a tiny app reports its start and stop state and how it registers or drops a handle
 * callback by target id. Two value classes carry the state: TinyAppInfo for the 2.6.1 call, and
 * TinyAppInfoPro for the 3.3.0 overload, which adds a start reason and a stop flag.
 */
package com.alipay.iot.sdk.app;

import android.support.annotation.NonNull;

import com.alipay.iot.sdk.IoTAPI;
import com.alipay.iot.sdk.internal.annotation.IoTTargetApi;

public interface TinyAppAPI extends IoTAPI {

    /**
     * Marks whether a report is about the app starting or stopping.
     */
    enum RunStateType {
        START,
        STOP,
    }

    /**
     * Plain mutable holder; every field is public and none is checked here.
     */
    class TinyAppInfo {
        public RunStateType stateType;
        public String appId;
        public String version;
        public int status;
        public String message;

        @Override
        public String toString() {
            // Builds a one-line form for logging, quoting the string fields so that empty and null
            // values stand apart.
            return "TinyAppInfo{" +
                    "stateType=" + stateType +
                    ", appId='" + appId + '\'' +
                    ", version='" + version + '\'' +
                    ", status=" + status +
                    ", message='" + message + '\'' +
                    '}';
        }
    }

    /**
     * Unlike TinyAppInfo it has no toString override, so logging it prints only the default object
     * form.
     */
    class TinyAppInfoPro {
        public RunStateType stateType; // 启动和停止状态
        public String appId;
        public String version; // 小程序版本号
        public int status; // 小程序Started之后的内部错误码
        // 【小程序Started之前】的启动参数的问题：startReason
        public String startReason;
        // 【小程序Started之后】的停止原因flag
        public int flag;
        // 启动和停止的附带消息
        public String message;
    }

    /**
     * 上报小程序启动停止状态
     *
     * @param targetId  小程序ID
     * @param appInfo   小程序状态appInfo
     */
    @IoTTargetApi(minServiceVersion = "2.6.1")
    int reportTinyAppRunState(@NonNull String targetId, @NonNull TinyAppInfo appInfo);

    /**
     * 上报小程序启动停止状态 升级版
     *
     * @param targetId  小程序ID
     * @param appInfo   小程序状态appInfo
     */
    @IoTTargetApi(minServiceVersion = "3.3.0")
    int reportTinyAppRunState(@NonNull String targetId, @NonNull TinyAppInfoPro appInfo);

    /**
     * 注册informCallback回调
     *
     * @param targetId  小程序ID
     * @param callback     回调处理
     */
    @IoTTargetApi(minServiceVersion = "2.6.1")
    @SuppressWarnings("unused")
    int registerTinyAppHandleCallback(@NonNull String targetId, @NonNull TinyAppHandleCallback callback);

    /**
     * 取消句柄
     *
     * @param targetId 小程序ID
     */
    @IoTTargetApi(minServiceVersion = "2.6.1")
    @SuppressWarnings("unused")
    int unregisterTinyAppHandle(@NonNull String targetId);

}
