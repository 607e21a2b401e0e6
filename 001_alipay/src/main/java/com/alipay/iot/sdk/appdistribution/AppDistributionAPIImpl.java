/*
 * Forwards app-distribution calls to a remote service proxy obtained from a binder, and keeps
 * local copies of registered callbacks so they can be registered again after reconnection.
 * reconnect first retries connectAppDistribution, then replays every stored config, tiny-app and
 * native-app registration through the same public register methods. Most methods return -102 when
 * no proxy is held and -101 when the remote call throws RemoteException; otherwise they pass the
 * service's result back. Config reads and change listeners use the distribution proxy only when
 * the IoT SDK version compares above 3.3.0, and otherwise go through the generic config API.
 */
package com.alipay.iot.sdk.appdistribution;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.iot.Constants;
import com.alipay.iot.api.appdistribution.AppDistributionInterface;
import com.alipay.iot.api.pojo.NativeAppInfo;
import com.alipay.iot.api.pojo.TinyAppInfo;
import com.alipay.iot.api.pojo.TinyAppInfoPro;
import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.sdk.config.ConfigValueChangedCallback;
import com.alipay.iot.sdk.config.GetConfigCallback;
import com.alipay.iot.sdk.utils.AlipayIoTLogger;
import com.alipay.iot.service.IWorker2ServiceInterface;
import com.alipay.iot.service.config.IGetConfigCallback;
import com.alipay.iot.util.SystemTools;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AppDistributionAPIImpl implements AppDistributionAPI {
    private static final String TAG = AppDistributionAPIImpl.class.getSimpleName();
    /**
     * Set by initialize and cleared by finallize; nothing else here reads it.
     */
    private Context mContext = null;
    /**
     * Remote proxy that stays null until connectAppDistribution gets a usable binder; the
     * forwarding methods check it before calling.
     */
    private AppDistributionInterface mAppDistributionInterface = null;

    /**
     * Maps isvId to its tiny-app callback. registerTinyAppHandleCallback fills it before the proxy
     * check, so a registration made while disconnected is still replayed by reconnect.
     */
    private Map<String, TinyAppHandleCallback> mTinyAppHandleMap = new HashMap<>();
    /**
     * Maps isvId to its native-app callback. Besides replay, its keys decide which
     * installerPackage values startAppDownload and installApplication accept.
     */
    private Map<String, NativeAppHandleCallback> mNativeAppHandleMap = new HashMap<>();
    /**
     * Maps a config key to its change callback. A second registration for the same key replaces
     * the first, and the remote listener looks the callback up by key each time a change arrives.
     */
    private Map<String, ConfigValueChangedCallback> mDistributionCallback = new HashMap<>();

    /**
     * Holds pending one-shot get-config callbacks keyed by request id. It is synchronized because
     * entries are read and removed inside the remote reply callback rather than in the requesting
     * call.
     */
    Map<Integer, GetConfigCallback> mapGetValueCallback = Collections.synchronizedMap(new HashMap<Integer, GetConfigCallback>());
    /**
     * Yields request ids 1, 2, 3 and so on through incrementAndGet.
     */
    final AtomicInteger getValueCallbackId = new AtomicInteger();
    /**
     * reconnect makes at most this many connection attempts and sleeps 500 ms after each failure,
     * so ten failures cost about 5 s.
     */
    private final static int MAX_RECONNECT_COUNT = 10;

    @Override
    public int reportTinyAppRunState(@NonNull String isvId, @NonNull TinyAppInfo appInfo) {
        // When not connected the result is -102, which is distinct from -101 for a failed remote
        // call.
        if (mAppDistributionInterface == null) {
            return -102;
        }

        try {
            return mAppDistributionInterface.reportTinyAppRunState(isvId, appInfo);
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }
        return -101;
    }

    /**
     * 上报小程序运行状态信息
     *
     * @return 0, if success.
     */
    @Override
    public int reportTinyAppRunState(@NonNull String isvId, @NonNull TinyAppInfoPro appInfo) {
        if (mAppDistributionInterface == null) {
            return -102;
        }

        try {
            // The Pro info type goes to a separate remote method, reportTinyAppProRunState.
            return mAppDistributionInterface.reportTinyAppProRunState(isvId, appInfo);
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }
        return -101;
    }

    /**
     * 注册，小程序动态有变化的时候 的处理
     *
     * @param callBack 回调接口
     * @return 0, if success.
     */
    @Override
    public int registerTinyAppHandleCallback(@NonNull String isvId, @NonNull TinyAppHandleCallback callBack) {
        try {
            // Recorded first so that a -102 result still leaves the callback for reconnect to
            // register. reconnect itself calls back into this method with the same key, which only
            // overwrites the value.
            mTinyAppHandleMap.put(isvId, callBack);

            if (mAppDistributionInterface == null) {
                return -102;
            }

            // The callback object itself is handed to the service, which then calls it remotely.
            return mAppDistributionInterface.registerTinyAppHandleCallback(isvId, callBack);
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }
        return -101;
    }

    /**
     * 去注册小程序动态有变化的时候的处理
     *
     * @return 0, if success.
     */
    @Override
    public int unregisterTinyAppHandle(@NonNull String isvId) {
        if (mAppDistributionInterface == null) {
            return -102;
        }
        try {
            int result = mAppDistributionInterface.unregisterTinyAppHandle(isvId);
            // The local entry is dropped only when the service returns 0, and the service's result
            // is returned. A RemoteException yields -101.
            if (result == 0 && mTinyAppHandleMap.containsKey(isvId)) {
                mTinyAppHandleMap.remove(isvId);
            }
            return result;
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }
        return -101;
    }

    /**
     * 注册，native app 发生变化的时候，处理
     *
     * @param callBack 回调接口
     * @return 0, if success.
     */
    @Override
    public int registerNativeAppHandleCallback(@NonNull String isvId, @NonNull NativeAppHandleCallback callBack) {
        try {
            mNativeAppHandleMap.put(isvId, callBack);

            if (mAppDistributionInterface == null) {
                return -102;
            }

            return mAppDistributionInterface.registerNativeAppHandleCallback(isvId, callBack);
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }
        return -101;
    }

    /**
     * 去注册 native app 发生变化的时候的处理
     *
     * @return 0, if success.
     */
    @Override
    public int unregisterNativeAppHandle(@NonNull String isvId) {
        if (mAppDistributionInterface == null) {
            return -102;
        }

        try {
            // As with tiny apps, the local entry is removed only on a 0 result, so a failed
            // unregister keeps the callback for the next reconnect replay.
            int result = mAppDistributionInterface.unregisterNativeAppHandle(isvId);
            if (result == 0 && mNativeAppHandleMap.containsKey(isvId)) {
                mNativeAppHandleMap.remove(isvId);
            }
            return result;
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }
        return -101;
    }


    /**
     * 获取三方应用信息
     */
    @Override
    public List<NativeAppInfo> getDeliveryNativeAppList() {
        // null is returned both when disconnected and on RemoteException, so callers cannot tell
        // these cases apart from a null list sent by the service.
        if (mAppDistributionInterface == null) {
            return null;
        }

        try {
            return mAppDistributionInterface.getDeliveryNativeAppList();
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }

        return null;
    }

    @Override
    public boolean getAppDistributionConfig(@NonNull String key, @NonNull GetConfigCallback cb) {
        // An empty key fails fast with false, and the callback is never invoked.
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        // The SDK version chooses the route, and an empty version is treated as failure.
        String version = APIManager.getInstance().getDeviceAPI().getIoTSDKVersion();
        if (TextUtils.isEmpty(version)) {
            return false;
        }

        // 高于 3.3.0 时走应用分发接口，否则回退到通用配置接口
        if (SystemTools.versionCompare(version, "3.3.0") > 0) {
            try {
                if (mAppDistributionInterface == null) {
                    return false;
                }
                // The id is captured by the anonymous stub so that its reply finds this cb even
                // while other requests are in flight; the first request gets id 1.
                final Integer id = getValueCallbackId.incrementAndGet();
                mapGetValueCallback.put(id, cb);
                Log.e(TAG, " getAppDistributionConfig");
                // true means only that the request was sent. The value arrives later in
                // onConfigCome, which hands succeed, key and value to the saved callback and then
                // removes its entry.
                mAppDistributionInterface.getAppDistributionConfig(key, new IGetConfigCallback.Stub() {
                    @Override
                    public void onConfigCome(boolean succeed, String key, String value) throws RemoteException {
                        Log.e(TAG, " getAppDistributionConfig onConfigCome : value:" + value);
                        GetConfigCallback cbSaved = mapGetValueCallback.get(id);
                        if (cbSaved != null) {
                            cbSaved.onGetValue(succeed, key, value);
                        }
                        mapGetValueCallback.remove(id);
                    }
                });
                return true;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                return false;
            }
        } else {
            // Versions whose comparison with 3.3.0 is not above 0 use the generic config API and
            // return its result.
            return APIManager.getInstance().getConfigAPI().getValue(key, cb);
        }
    }

    @Override
    public void registerDistributionConfigChanged(@NonNull String key, ConfigValueChangedCallback cb) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        String version = APIManager.getInstance().getDeviceAPI().getIoTSDKVersion();
        if (TextUtils.isEmpty(version)) {
            return;
        }

        // 高于 3.3.0 时走应用分发接口，否则回退到通用配置接口
        if (SystemTools.versionCompare(version, "3.3.0") > 0) {
            try {
                // Stored even when the proxy is null, so that reconnect can register the listener
                // later.
                mDistributionCallback.put(key, cb);
                if (mAppDistributionInterface == null) {
                    return;
                }
                // Each call registers a new remote listener. The listener resolves the callback
                // from mDistributionCallback by key when an event arrives, so a later replacement
                // for that key takes effect.
                mAppDistributionInterface.registerDistributionConfigChanged(key, new DistributionConfigCallback() {
                    @Override
                    public void onConfigChanged(String key, String value) {
                        AlipayIoTLogger.i(" onConfigChanged key : " + key + " value: " + value);
                        ConfigValueChangedCallback cbSaved = mDistributionCallback.get(key);
                        if (cbSaved != null) {
                            cbSaved.onValueChanged(key, value);
                        }
                    }
                });
            } catch (Exception e) {
            }
        } else {
            // Older versions register through the generic config API. Such callbacks are not
            // stored in mDistributionCallback, so reconnect does not replay them.
            APIManager.getInstance().getConfigAPI().registerValueChangedNotification(key, cb);
        }
    }

    /**
     * 开始下载应用
     */
    @Override
    public int startAppDownload(@NonNull String installerPackage, @NonNull String installAppId, @NonNull String installAppPackage) {
        try {
            //未注册过有效回调
            if (mNativeAppHandleMap.isEmpty()) {
                return -101;
            }

            // installerPackage must equal an isvId passed to registerNativeAppHandleCallback;
            // otherwise the result is -1. The empty-map case above returns -101, the same code as
            // a RemoteException.
            if (!mNativeAppHandleMap.containsKey(installerPackage)) {
                return -1;
            }

            if (mAppDistributionInterface == null) {
                return -102;
            }

            // installerPackage only gates the call; just the app id and package reach the service.
            return mAppDistributionInterface.startApplicationDownload(installAppId, installAppPackage);
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }
        return -101;
    }

    /**
     * 开始安装应用
     */
    @Override
    public int installApplication(@NonNull String installerPackage, @NonNull String installAppId, @NonNull String installAppPackage) {

        try {
            //未注册过有效回调
            if (mNativeAppHandleMap.isEmpty()) {
                return -101;
            }

            if (!mNativeAppHandleMap.containsKey(installerPackage)) {
                return -1;
            }

            if (mAppDistributionInterface == null) {
                return -102;
            }

            // Same order of checks as startAppDownload: an empty map gives -101, an unknown
            // installer gives -1, and no proxy gives -102.
            return mAppDistributionInterface.installApplication(installAppId, installAppPackage);
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }
        return -101;
    }

    /**
     * 自动下载开关状态更新
     *
     * @return 0代表操作成功, 其它代表失败
     */
    @Override
    public int setAppAutoState(@NonNull String isvId, boolean bAutoDownload, boolean bAutoInstall) {
        try {
            // An empty isvId is rejected before the proxy check, so it yields -101 even when
            // disconnected.
            if (TextUtils.isEmpty(isvId)) {
                return -101;
            }
            if (mAppDistributionInterface == null) {
                return -102;
            }
            return mAppDistributionInterface.setAppAutoState(isvId, bAutoDownload, bAutoInstall);
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }
        return -101;
    }

    /**
     * 获取自动下载开关状态
     */
    @Override
    public boolean isAppAutoDownload() {
        try {
            if (mAppDistributionInterface == null) {
                return false;
            }
            // false covers a disabled switch, a missing proxy and a RemoteException alike.
            return mAppDistributionInterface.getAppAutoDownload();
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isAppAutoInstall() {
        try {
            if (mAppDistributionInterface == null) {
                return false;
            }
            // Same rule as isAppAutoDownload: the result is also false when disconnected or on
            // error.
            return mAppDistributionInterface.getAppAutoInstall();
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }
        return false;
    }


    @Override
    public void initialize(Context context, String isvId) {
        // Only stores the context. isvId is ignored, and no connection is made here; reconnect
        // does that.
        mContext = context;
    }

    @Override
    public void finallize() {
        mContext = null;
    }

    private boolean connectAppDistribution(IWorker2ServiceInterface worker2ServiceAPI) {
        try {
            AlipayIoTLogger.i(TAG, "connectAppDistribution");
            // Asks the worker-to-service interface for the binder registered under the
            // app-distribution name.
            IBinder binder = worker2ServiceAPI.queryBinder(Constants.ALIPAY_BINDER_APPDISTRIBUTION);
            // Assigned even when the result is null, so a failed attempt drops any previous proxy;
            // asInterface returns null for a null binder.
            mAppDistributionInterface = AppDistributionInterface.Stub.asInterface(binder);

            if (mAppDistributionInterface != null) {
                return true;
            }

            return false;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void reconnect(IWorker2ServiceInterface worker2ServiceAPI) {
        try {
            // The loop stops at the first success; for example, success on the third try costs two
            // 500 ms sleeps.
            for (int index = 0; index < MAX_RECONNECT_COUNT; index++) {
                if (connectAppDistribution(worker2ServiceAPI)) {
                    AlipayIoTLogger.i(TAG, "reconnect success ");
                    break;
                }
                // Reached after each failed attempt, including the tenth. After that the replay
                // still runs with a null proxy, so the register methods keep their entries and
                // return early.
                Thread.sleep(500);
            }

            //如果存在注册的回调，则进行注册处理
            if (!mDistributionCallback.isEmpty()) {
                AlipayIoTLogger.d(TAG, "registerReconnect distribution config");
                for (Map.Entry<String, ConfigValueChangedCallback> entry : mDistributionCallback.entrySet()) {
                    registerDistributionConfigChanged(entry.getKey(), entry.getValue());
                }
            }

            //如果存在注册的回调，则进行注册处理
            if (!mTinyAppHandleMap.isEmpty()) {
                AlipayIoTLogger.d(TAG, "registerReconnect tiny apps");
                for (Map.Entry<String, TinyAppHandleCallback> entry : mTinyAppHandleMap.entrySet()) {
                    registerTinyAppHandleCallback(entry.getKey(), entry.getValue());
                }
            }

            // Native callbacks are replayed last, after the config and tiny-app ones.
            if (!mNativeAppHandleMap.isEmpty()) {
                //如果存在注册的回调，则进行注册处理
                AlipayIoTLogger.d(TAG, "registerReconnect native apps");
                for (Map.Entry<String, NativeAppHandleCallback> entry : mNativeAppHandleMap.entrySet()) {
                    registerNativeAppHandleCallback(entry.getKey(), entry.getValue());
                }
            }

        } catch (Exception e) {
        }
    }
}
