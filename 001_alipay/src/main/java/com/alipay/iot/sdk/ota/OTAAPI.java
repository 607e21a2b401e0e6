package com.alipay.iot.sdk.ota;

import android.support.annotation.NonNull;

import com.alipay.iot.api.fota.IDownloadStateListener;
import com.alipay.iot.api.pojo.DownloadResult;
import com.alipay.iot.sdk.IoTAPI;
import com.alipay.iot.sdk.firmware.bean.FirmwareReportInfo;
import com.alipay.iot.sdk.internal.annotation.IoTTargetApi;
import com.alipay.iot.service.proto.OtaPb;

/**
 * OTA 升级 API
 */
public interface OTAAPI extends IoTAPI {

    /**
     * 安装类型
     */
    enum OTAInstallType {
        /**
         * 交给系统安装
         */
        SYSTEM_INTENT,
        /**
         * pm 命令安装
         */
        PM_COMMAND,
        /**
         * PackageManager 安装
         */
        PACKAGE_MANAGER,
        /**
         * 自动选择
         */
        AUTO,
        /**
         * 人工确认
         */
        MANUAL
    }

    /**
     * OTA更新信息
     */
    class UpdateInfo {
        /**
         * 本地包对应的包名
         */
        public String packageName;
        /**
         * 新版本号
         */
        public String version;
        /**
         * 本地的临时升级文件路径
         */
        public String storePath;
        /**
         * OTA 包摘要
         */
        public String digest;

        /**
         * 签名
         */
        public String signature;

        /**
         * 解密安装包的秘钥
         */
        public String decryptKey;

        /**
         * 是恢复出厂设置
         */
        public boolean reset;
        /**
         * 静默类型
         */
        public int silentType;

        /**
         * 升级模式
         */
        public int performMode;

        /**
         * 升级通知的消息标题
         */
        public String tipsTitle;
        /**
         * 升级通知的消息内容
         */
        public String tipsText;

        /**
         * 任务id
         */
        public String taskId;
        /**
         * 升级包开始运行的时间戳，仅在 pm 下有效
         */
        public long startTimestamp;
        /**
         * 升级包的大小，若无 downloadUrl 则忽略此字段
         */
        public long packageSize;
        /**
         * 升级包的下载路径，若没有则忽略
         */
        public String downloadUrl;
        /**
         * 升级时机
         */
        public int upgradeTiming;

        /**
         * ota infoType: app_invoke基座执行ota, app_exec基座替代品执行ota
         */
        public String otaInfoType;

        /**
         * ota 下载时间
         */
        public String runtime;

        /**
         * 支持构造一个更新信息，在FOTA透传基座场景使用
         */
        public UpdateInfo() {

        }

        /**
         * Builds the SDK-side view from the service's protobuf message; originUpdateInfo must not
         * be null, since every field is read from it without a check. Values are copied as they
         * arrive, with no range or format validation, so silentType, performMode and upgradeTiming
         * keep whatever integer codes the service sent.
         */
        public UpdateInfo(OtaPb.UpdateInfo originUpdateInfo) {
            packageName = originUpdateInfo.getPackageName();
            version = originUpdateInfo.getVersion();
            storePath = originUpdateInfo.getStorePath();
            digest = originUpdateInfo.getDigest();
            signature = originUpdateInfo.getSignature();
            decryptKey = originUpdateInfo.getDecryptKey();
            // The message carries reset as an integer, and any nonzero value counts as true. For
            // example, 1 and -1 both give true, and only 0 gives false.
            reset = originUpdateInfo.getReset() != 0;
            silentType = originUpdateInfo.getSilentType();
            performMode = originUpdateInfo.getPerformMode();
            tipsTitle = originUpdateInfo.getTipsTitle();
            tipsText = originUpdateInfo.getTipsText();
            taskId = originUpdateInfo.getTaskId();
            startTimestamp = originUpdateInfo.getStartTimestamp();
            // Copied even when there is no download URL. Per the field's own contract, this size
            // is only meaningful while downloadUrl is non-null.
            packageSize = originUpdateInfo.getPackageSize();
            downloadUrl = originUpdateInfo.getDownloadUrl();
            // A protobuf string field that was never set reads back as an empty string, not null.
            // Mapping "" to null here gives "no download URL" a single form, so callers can test
            // downloadUrl against null alone. No other string field is normalized this way, so
            // those may still hold "" where a value was absent.
            if(downloadUrl != null && downloadUrl.length() == 0) {
                downloadUrl = null;
            }
            // The message getter is named getUpgradingTime while the field is upgradeTiming. Keep
            // this pairing if either side is renamed, because nothing else links them.
            upgradeTiming = originUpdateInfo.getUpgradingTime();

            // otaInfoType is kept as the raw string from the message. An unset value stays ""
            // rather than null, so callers comparing it against the documented type names should
            // not assume null means unset.
            otaInfoType = originUpdateInfo.getOtaInfoType();
            runtime = originUpdateInfo.getRuntime();
        }

        /**
         * Prints every field in declaration order as "name: value" pairs joined by commas. For
         * example, a bare instance prints "UpdateInfo[packageName: null,version: null,...,reset:
         * false,silentType: 0,...]". A null string prints as the literal text null. After the
         * constructor, an empty download URL therefore also shows as null, not as a blank.
         */
        @Override
        public String toString() {
            // The separator sits in front of each label except the first, so there is no trailing
            // comma before the closing bracket. A field added to the class needs its own ",name: "
            // segment here, placed in the same order, or it silently drops out of the output.
            StringBuilder sb = new StringBuilder();
            sb.append("UpdateInfo[");
            sb.append("packageName: ");
            sb.append(packageName);
            sb.append(",version: ");
            sb.append(version);
            sb.append(",storePath: ");
            sb.append(storePath);
            sb.append(",digest: ");
            sb.append(digest);
            sb.append(",signature: ");
            sb.append(signature);
            sb.append(",decryptKey: ");
            sb.append(decryptKey);
            sb.append(",reset: ");
            sb.append(reset);
            sb.append(",silentType: ");
            sb.append(silentType);
            sb.append(",performMode: ");
            sb.append(performMode);
            sb.append(",tipsTitle: ");
            sb.append(tipsTitle);
            sb.append(",tipsText: ");
            sb.append(tipsText);
            sb.append(",taskId: ");
            sb.append(taskId);
            sb.append(",startTimestamp: ");
            sb.append(startTimestamp);
            sb.append(",packageSize: ");
            sb.append(packageSize);
            sb.append(",downloadUrl: ");
            sb.append(downloadUrl);
            sb.append(",upgradeTiming: ");
            sb.append(upgradeTiming);
            sb.append(",otaInfoType: ");
            sb.append(otaInfoType);
            sb.append(",runtime: ");
            sb.append(runtime);
            sb.append(']');
            return sb.toString();
        }
    }

    /**
     * OTA更新回调，用于业务处理
     */
    interface OTAUpdateCallback {
        /**
         * 接收到 OTA 更新信息
         * @param updateInfo 最新的版本信息
         * @return 升级安装类型
         */
        OTAInstallType handleUpdate(UpdateInfo updateInfo);

        /**
         * 更新开始下载前的通知
         * @param updateInfo 最新的版本信息
         */
        void handleUpdateBeforeDownload(UpdateInfo updateInfo);
    }

    /**
     * OTA更新信息处理回调
     */
    interface OTAGlobalUpdateCallback {
        /**
         * 接收到 OTA 更新信息
         * @param updateInfo 最新的版本信息
         * @return 安装类型
         */
        OTAInstallType onOtaUpdateChanged(UpdateInfo updateInfo);
    }

    /**
     * 定义 ota 下载状态变更 listener
     */
    abstract class OTAUpdateDownloadListener extends IDownloadStateListener.Stub {
        /**
         * ota 下载状态变更
         * @param result ota 下载结果详情
         */
        @Override
        public abstract void onDownloadStateChanged(DownloadResult result);
    }

    /**
     * 设置是否自动升级
     * @param packageName 包名
     * @param enable true: 自动升级，false: 询问用户升级
     */
    @IoTTargetApi(minServiceVersion = "2.2.3")
    void setAutoUpdate(String packageName, boolean enable);

    /**
     * 设置是否自动提醒更新
     * @param packageName 包名
     * @param enable true: 自动提示更新消息，false:不自动提示更新消息
     */
    @IoTTargetApi(minServiceVersion = "2.2.3")
    void setNotifyUpdate(String packageName, boolean enable);

    /**
     * 设置打包下载的目录
     * @param packageName 包名
     * @param name 下载目录的名称
     */
    @IoTTargetApi(minServiceVersion = "2.2.3")
    void setDownloadDir(String packageName, String name);

    /**
     * 设置OTA信息回调
     * @param packageName 获取升级包名，可以传个null表示任意升级包名
     * @param otaType  升级包类型
     * @param callback 更新回调。由于可能在一次检查更新会返回多个包的升级信息，callback 可能会被回调多次
     * @return 0表示注册回调成功，其它表示负数的错误码
     */
    @IoTTargetApi(minServiceVersion = "2.2.3")
    int register(String packageName, String version, String digest, String signature, boolean reset, String otaType,
                 OTAUpdateCallback callback);

    /**
     * 向云端汇报升级包管理节点最终状态
     * @param updateInfo 升级包信息
     */
    @IoTTargetApi(minServiceVersion = "2.2.3")
    void sendFirmwareOtaStatus(FirmwareReportInfo updateInfo);

    /**
     * 取消 OTA信息回调
     * @param packageName 获取升级包名，可以传个null表示任意升级包名
     * @param otaType 升级包类型
     * @return 0表示取消注册回调成功，其它表示负数的错误码
     */
    @IoTTargetApi(minServiceVersion = "2.2.3")
    int unregister(String packageName, String otaType);

    /**
     * 主动检查是否有新的升级包
     */
    @IoTTargetApi(minServiceVersion = "2.2.3")
    void checkUpdate();

    /**
     * 安装新版本
     * @param type 升级包类型
     * @param installType 安装类型
     */
    @IoTTargetApi(minServiceVersion = "2.2.3")
    void installUpdate(String type, OTAInstallType installType);

    /**
     * 检查是否在升级执行阶段
     */
    @IoTTargetApi(minServiceVersion = "2.9.0")
    int checkOtaExecuteUpdate();

    /**
     * 指示安装新版本，不会根据版本去匹配调用
     */
    @IoTTargetApi(minServiceVersion = "2.9.0")
    void installUpdate();

    /**
     * 注册OTA升级监听器，接收到升级安装包后调用
     * @param callback 升级信息回调
     */
    @IoTTargetApi(minServiceVersion = "2.9.0")
    void registerOtaGlobalNotification(OTAGlobalUpdateCallback callback);

    /**
     * 注册 ota 分为两阶段：下载、安装
     * 下载阶段收到 ota 通知（包含 downloadUrl 等文件信息）后自动调起 app 下载（此处仅为调起，由 app 方实现下载逻辑）
     * 安装阶段下载完成后调用 app 可以设置安装策略后做安装操作
     * 此操作为用户级别操作，每个 app 可以注册一个，注册后生效，生效范围为当前用户
     *
     * 具体 callback 返回结果参考描述
     *
     * @param businessId 可以通过 yyota 指定传入的 appId，也可以通过 app 方 packageName
     * @param callback 回调结果
     */
    @IoTTargetApi(minServiceVersion = "3.3.2")
    void registerOtaProcessNotification(@NonNull String businessId, OTAUpdateInfoHandleListener callback);

    /**
     * 去注册 ota 操作
     *
     * @param businessId 可以通过 yyota 指定传入的 appId，也可以通过 app 方 packageName
     */
    @IoTTargetApi(minServiceVersion = "3.3.2")
    void unregisterOtaProcessNotification(@NonNull String businessId);

    /**
     * @param packageName package name
     * @param listener ota listener
     * 
     * 切换ota api的原子操作：
     *      setOtaAutoDownload、setOtaAutoInstall ==> setDownloadDir ==> register/registerOtaProcessNotification ==> 
     *      registerOtaDownloadListener
     */
    @IoTTargetApi(minServiceVersion = "3.3.2")
    int registerOtaDownloadListener(String packageName, OTAUpdateDownloadListener listener);

    /**
     * 注销下载监听器
     *
     * @param packageName package name
     */
    @IoTTargetApi(minServiceVersion = "3.3.2")
    int unregisterOtaDownloadListener(String packageName);

    /**
     * 注意： 自动下载、手动下载、手动安装的API接口需要在registerOtaProcessNotification()之后才能调用
     * 参考：unregisterOtaProcessNotification ==> registerOtaDownloadListener() ==> registerOtaProcessNotification() ==> 
     *     startFotaAppDownload/isOtaAutoDownload ==> setOtaAutoInstall
     */
    /**
     * 开启 fota 下载检测结束后下载 app
     * 如果开关与 fota 保持一致，则跟随 fota
     * 如果有自定义配置，则由自定义配置决定
     *
     * @param packageName package name
     * @param scene fota 传云端返回的 fota 升级包 scene
     * @param downloadUrl fota 传云端返回的下载地址
     */
    @IoTTargetApi(minServiceVersion = "3.5.1")
    int startFotaAppDownload(@NonNull String packageName, @NonNull String scene, @NonNull String downloadUrl);

    /**
     * 判断是否在fota后自动下载
     *
     * @return true：开启；false：关闭
     */
    @IoTTargetApi(minServiceVersion = "3.5.1")
    boolean isOtaAutoDownload();

    /**
     * 设置fota检查结束后是否自动下载 app
     *
     * @param packageName package name
     * @param autoDownload true：开启；false：关闭
     */
    @IoTTargetApi(minServiceVersion = "3.5.1")
    int setOtaAutoDownload(@NonNull String packageName, boolean autoDownload);

    /**
     * 判断是否在fota后自动安装
     *
     * @return true：开启；false：关闭
     */
    @IoTTargetApi(minServiceVersion = "3.5.1")
    boolean isOtaAutoInstall();

    /**
     * 设置是否自动安装
     *
     * @param packageName package name
     * @param autoInstall true：开启；false：关闭
     */
    @IoTTargetApi(minServiceVersion = "3.5.1")
    int setOtaAutoInstall(@NonNull String packageName, boolean autoInstall);
}
