// Stand-in of the device's app distribution service: the binder pool's binder 1000
// (AppDistributionInterface). It keeps the tiny-app run-state reports, the tiny-app and native-app
// callbacks per id, the native apps delivered to the device, the downloads and installs asked for,
// the auto flags and a config store. A run delivers tiny apps and native apps and changes config
// values; each goes to the callbacks.
package com.alipay.iot.device;

import android.os.RemoteException;

import com.alipay.iot.api.appdistribution.AppDistributionInterface;
import com.alipay.iot.api.appdistribution.INativeAppHandleCallback;
import com.alipay.iot.api.appdistribution.ITinyAppHandleCallback;
import com.alipay.iot.api.pojo.DownloadResult;
import com.alipay.iot.api.pojo.NativeAppInfo;
import com.alipay.iot.api.pojo.TinyAppInfo;
import com.alipay.iot.api.pojo.TinyAppInfoPro;
import com.alipay.iot.service.config.IConfigChangedCallback;
import com.alipay.iot.service.config.IGetConfigCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppDistributionService extends AppDistributionInterface.Stub {
    /**
     * Each run-state report: the isv id, then the TinyAppInfo or TinyAppInfoPro.
     */
    public final List<List<Object>> runStates = new CopyOnWriteArrayList<>();
    public final Map<String, ITinyAppHandleCallback> tinyAppCallbacks = new ConcurrentHashMap<>();
    public final Map<String, INativeAppHandleCallback> nativeAppCallbacks = new ConcurrentHashMap<>();
    public final List<NativeAppInfo> nativeApps = new CopyOnWriteArrayList<>();
    /**
     * App ids downloaded, and app ids installed, in order.
     */
    public final List<String> downloaded = new CopyOnWriteArrayList<>();
    public final List<String> installed = new CopyOnWriteArrayList<>();
    public volatile boolean autoDownload;
    public volatile boolean autoInstall;
    public final Map<String, String> config = new ConcurrentHashMap<>();
    private final Map<String, List<IConfigChangedCallback>> configCallbacks = new ConcurrentHashMap<>();

    /**
     * The device's tiny apps changed: every tiny-app callback gets the list.
     */
    public void deliverTinyApps(List<TinyAppInfo> apps) throws RemoteException {
        for (ITinyAppHandleCallback callback : tinyAppCallbacks.values()) {
            callback.onTinyAppUpdated(apps);
        }
    }

    /**
     * Native apps delivered to the device: kept, and every native-app callback gets the list.
     */
    public void deliverNativeApps(List<NativeAppInfo> apps) throws RemoteException {
        nativeApps.addAll(apps);
        for (INativeAppHandleCallback callback : nativeAppCallbacks.values()) {
            callback.onNativeAppUpdated(new ArrayList<>(nativeApps));
        }
    }

    /**
     * Stores value and tells the callbacks registered for key.
     */
    public void setConfig(String key, String value) throws RemoteException {
        config.put(key, value);
        for (IConfigChangedCallback callback : configCallbacks.getOrDefault(key, new ArrayList<>())) {
            callback.onConfigChanged(key, value);
        }
    }

    @Override
    public int reportTinyAppRunState(String isvId, TinyAppInfo appInfo) {
        runStates.add(Arrays.asList(isvId, appInfo));
        return 0;
    }

    @Override
    public int reportTinyAppProRunState(String isvId, TinyAppInfoPro appInfo) {
        runStates.add(Arrays.asList(isvId, appInfo));
        return 0;
    }

    @Override
    public int registerTinyAppHandleCallback(String isvId, ITinyAppHandleCallback callback) {
        tinyAppCallbacks.put(isvId, callback);
        return 0;
    }

    @Override
    public int unregisterTinyAppHandle(String isvId) {
        return tinyAppCallbacks.remove(isvId) != null ? 0 : -1;
    }

    @Override
    public int registerNativeAppHandleCallback(String isvId, INativeAppHandleCallback callback) {
        nativeAppCallbacks.put(isvId, callback);
        return 0;
    }

    @Override
    public int unregisterNativeAppHandle(String isvId) {
        return nativeAppCallbacks.remove(isvId) != null ? 0 : -1;
    }

    @Override
    public List<NativeAppInfo> getDeliveryNativeAppList() {
        return new ArrayList<>(nativeApps);
    }

    @Override
    public void getAppDistributionConfig(String key, IGetConfigCallback callback) throws RemoteException {
        callback.onConfigCome(config.containsKey(key), key, config.get(key));
    }

    @Override
    public void registerDistributionConfigChanged(String key, IConfigChangedCallback callback) {
        configCallbacks.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(callback);
    }

    /**
     * -1 for an app not delivered; otherwise recorded, and its START and SUCCESS states told.
     */
    @Override
    public int startApplicationDownload(String installAppId, String installAppPackage) throws RemoteException {
        NativeAppInfo app = find(installAppId, installAppPackage);
        if (app == null) {
            return -1;
        }
        downloaded.add(installAppId);
        for (DownloadResult.OTADownloadState state : Arrays.asList(DownloadResult.OTADownloadState.START,
                DownloadResult.OTADownloadState.SUCCESS)) {
            DownloadResult result = new DownloadResult();
            result.downloadState = state;
            result.appId = app.appId;
            result.packageName = app.packageName;
            result.version = app.version;
            result.wholeSize = app.packageSize;
            result.downloaded = state == DownloadResult.OTADownloadState.SUCCESS ? app.packageSize : 0;
            result.percent = state == DownloadResult.OTADownloadState.SUCCESS ? 100 : 0;
            for (INativeAppHandleCallback callback : nativeAppCallbacks.values()) {
                callback.onDownloadStateChanged(result);
            }
        }
        return 0;
    }

    /**
     * -1 for an app not downloaded yet; otherwise installed: it leaves the delivered list, and the
     * native-app callbacks get the list left.
     */
    @Override
    public int installApplication(String installAppId, String installAppPackage) throws RemoteException {
        NativeAppInfo app = find(installAppId, installAppPackage);
        if (app == null || !downloaded.contains(installAppId)) {
            return -1;
        }
        installed.add(installAppId);
        nativeApps.remove(app);
        for (INativeAppHandleCallback callback : nativeAppCallbacks.values()) {
            callback.onNativeAppUpdated(new ArrayList<>(nativeApps));
        }
        return 0;
    }

    @Override
    public int setAppAutoState(String isvId, boolean autoDownload, boolean autoInstall) {
        this.autoDownload = autoDownload;
        this.autoInstall = autoInstall;
        return 0;
    }

    @Override
    public boolean getAppAutoDownload() {
        return autoDownload;
    }

    @Override
    public boolean getAppAutoInstall() {
        return autoInstall;
    }

    private NativeAppInfo find(String appId, String packageName) {
        for (NativeAppInfo app : nativeApps) {
            if (app.appId.equals(appId) && app.packageName.equals(packageName)) {
                return app;
            }
        }
        return null;
    }
}
