package com.alipay.iot.sdk.appdistribution;

import android.support.annotation.NonNull;

import com.alipay.iot.api.pojo.NativeAppInfo;
import com.alipay.iot.api.pojo.TinyAppInfo;
import com.alipay.iot.api.pojo.TinyAppInfoPro;
import com.alipay.iot.sdk.IoTAPI;
import com.alipay.iot.sdk.config.ConfigValueChangedCallback;
import com.alipay.iot.sdk.config.GetConfigCallback;
import com.alipay.iot.sdk.internal.annotation.IoTTargetApi;

import java.util.List;

/**
 * Service API for app distribution. Each method names the lowest service version it needs; int
 * results are 0 on success. AppDistributionAPIImpl returns -102 when no service connection exists
 * and -101 when the remote call fails. Download and install calls only proceed when
 * installerPackage equals an isvId already passed to registerNativeAppHandleCallback.
 */
public interface AppDistributionAPI extends IoTAPI {

    /**
     * 上报小程序运行状态信息
     *
     * @return 0, if success.
     */
    @IoTTargetApi(minServiceVersion = "2.7.1")
    int reportTinyAppRunState(@NonNull String isvId, @NonNull TinyAppInfo appInfo);

    /**
     * Same report as the TinyAppInfo overload, but it needs service 3.3.0 rather than 2.7.1.
     */
    @IoTTargetApi(minServiceVersion = "3.3.0")
    int reportTinyAppRunState(@NonNull String isvId, @NonNull TinyAppInfoPro appInfo);

    /**
     * 注册，小程序动态有变化的时候 的处理
     *
     * @param callBack 回调接口
     * @return 0, if success.
     */
    @IoTTargetApi(minServiceVersion = "2.7.1")
    int registerTinyAppHandleCallback(@NonNull String isvId, @NonNull TinyAppHandleCallback callBack);

    /**
     * 去注册小程序动态有变化的时候的处理
     *
     * @return 0, if success.
     */
    @IoTTargetApi(minServiceVersion = "2.7.1")
    int unregisterTinyAppHandle(@NonNull String isvId);

    /**
     * 注册，native app 发生变化的时候，处理
     *
     * @param callBack 回调接口
     * @return 0, if success.
     */
    @IoTTargetApi(minServiceVersion = "3.1.0")
    int registerNativeAppHandleCallback(@NonNull String isvId, @NonNull NativeAppHandleCallback callBack);

    /**
     * 去注册 native app 发生变化的时候的处理
     *
     * @return 0, if success.
     */
    @IoTTargetApi(minServiceVersion = "3.1.0")
    int unregisterNativeAppHandle(@NonNull String isvId);


    /**
     * 获取三方应用信息
     */
    @IoTTargetApi(minServiceVersion = "3.1.0")
    List<NativeAppInfo> getDeliveryNativeAppList();

    /**
     * 获取应用分发的配置
     */
    @IoTTargetApi(minServiceVersion = "3.3.0")
    boolean getAppDistributionConfig(@NonNull String key, @NonNull GetConfigCallback cb);

    /**
     * 注册应用分发配置的修改
     */
    @IoTTargetApi(minServiceVersion = "3.3.0")
    void registerDistributionConfigChanged(@NonNull String key, ConfigValueChangedCallback cb);

    /**
     * 开始下载应用
     *
     * @param installerPackage  已注册 native app 回调的调用方标识
     * @param installAppId      待下载应用的 id
     * @param installAppPackage 待下载应用的包名
     * @return 0代表操作成功, 其它代表失败
     */
    @IoTTargetApi(minServiceVersion = "3.5.1")
    int startAppDownload(@NonNull String installerPackage, @NonNull String installAppId, @NonNull String installAppPackage);

    /**
     * 开始安装应用
     *
     * @param installerPackage  已注册 native app 回调的调用方标识
     * @param installAppId      待安装应用的 id
     * @param installAppPackage 待安装应用的包名
     * @return 0代表操作成功, 其它代表失败
     */
    @IoTTargetApi(minServiceVersion = "3.3.2")
    int installApplication(@NonNull String installerPackage, @NonNull String installAppId, @NonNull String installAppPackage);

    /**
     * 自动下载开关状态更新
     *
     * @return 0代表操作成功, 其它代表失败
     */
    @IoTTargetApi(minServiceVersion = "3.3.2")
    int setAppAutoState(@NonNull String isvId, boolean bAutoDownload, boolean bAutoInstall);

    /**
     * 获取自动下载开关状态
     */
    @IoTTargetApi(minServiceVersion = "3.5.1")
    boolean isAppAutoDownload();


    /**
     * 获取自动安装开关状态
     */
    @IoTTargetApi(minServiceVersion = "3.5.1")
    boolean isAppAutoInstall();
}
