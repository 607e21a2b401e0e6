package com.alipay.iot.bpaas.api.service;

import android.os.Bundle;

import com.alipay.iot.bpaas.api.BPaaSInitCallback;
import com.alipay.iot.bpaas.api.app.AppInfo;
import com.alipay.iot.bpaas.api.ipc.IpcListener;
import com.alipay.iot.bpaas.api.ipc.impl.IpcCaller;

import java.util.Map;

/**
 * Client side of the BPaaS framework. BPaaSResponse defines sub-codes for requests made before
 * init has succeeded, and for a lost connection.
 */
public interface IBPaaSApi {
    /**
     * BPaaS服务初始化
     * @param appId          应用ID
     * @param appInfo        应用信息
     * @param extInfo        扩展参数
     * @param timeoutInMills 初始化超时时间，单位ms
     * @param initCallback   初始化结果回调
     */
    void init(String appId, AppInfo appInfo, Bundle extInfo, long timeoutInMills, BPaaSInitCallback initCallback);

    /**
     * 启动组件服务
     * @param appId         应用ID
     * @param serviceCode   能力Code
     * @param params        入参
     * @param callback      服务状态回调
     * @return 组件实例ID
     */
    String startService(String appId, String serviceCode, Bundle params, BPaaSCallback callback);

    /**
     * 停止Service
     * @param sessionId       运行服务的实例ID
     * @param appId           应用ID
     * @param serviceCode     能力Code
     * @param params          入参
     * @param callback        服务调用结果回调
     */
    void stopBPaaSService(String sessionId, String appId, String serviceCode, Bundle params, BPaaSCallback callback);

    /**
     * 服务请求
     * @param appId         应用ID
     * @param componentId   组件ID
     * @param params        入参
     * @param sessionId     运行服务的实例ID
     * @param callback      服务调用结果回调
     * @param isInner       是否内部调用
     */
    void invoke(String appId, String componentId, Map<String, Object> params, String sessionId, BPaaSCallback callback, boolean isInner);


    /**
     * 通过com.alipay.iot.bpaas.api.ipc.impl.IpcCaller 进行自定义函数的调用，不走invoke通道
     * 注意:因为Ipc通道不包含事件机制
     * 请不要要随意修改,增删改函数接口,可能会引起服务端问题
     *
     * @param appId          应用ID
     * @param caller         自定义函数调用实体
     * @param extInfo        扩展信息
     * @param callback       服务调用结果回调
     */

    void call(String appId, IpcCaller caller, Bundle extInfo, BPaaSCallback callback);

    /**
     * 注册IPC监听器
     * @param listener   监听器
     */
    void addIpcListener(IpcListener listener);

    /**
     * 移除IPC监听器
     * @param listener 监听器
     */
    void removeIpcListener(IpcListener listener);

    /**
     * 与框架联通情况：服务是否连接上
     */
    boolean isConnected();

    /**
     * 注册初始化完成回调
     *
     * @param callback 初始化完成回调
     */
    void addAppInitedListener(AppInitListener callback);

    /**
     * 移除初始化完成回调
     *
     * @param callback 初始化完成回调
     */
    void removeAppInitedListener(AppInitListener callback);

    /**
     * 获取已经初始化成功的appId
     *
     * @return 已初始化的appId
     */
    String getInitedAppId();

    /**
     * 初始化完成回调
     */
    interface AppInitListener {
        /**
         * Receives the AppInfo of the app whose initialisation completed.
         */
        void onInited(AppInfo info);
    }
}
