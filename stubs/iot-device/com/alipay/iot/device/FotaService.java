// Stand-in of the device's FOTA manager: the binder pool's binder 1010 (FOTAManagerInterface). It
// keeps the process listeners per target id, the auto download and auto install flags, the
// download listeners, the registrations and the downloads asked for; a run announces update infos
// and download states, which go to the listeners.
package com.alipay.iot.device;

import android.os.RemoteException;

import com.alipay.iot.api.fota.FOTAManagerInterface;
import com.alipay.iot.api.fota.IDownloadStateListener;
import com.alipay.iot.api.fota.IFOTAUpdateInfoListener;
import com.alipay.iot.api.pojo.DownloadResult;
import com.alipay.iot.api.pojo.FotaUpdateInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FotaService extends FOTAManagerInterface.Stub {
    public final Map<String, IFOTAUpdateInfoListener> processListeners = new ConcurrentHashMap<>();
    public volatile boolean autoDownload;
    public volatile boolean autoInstall;
    /**
     * Download listeners by target app id and caller package, joined by "/".
     */
    public final Map<String, IDownloadStateListener> downloadListeners = new ConcurrentHashMap<>();
    /**
     * Registrations by package: appid, version, extra, download dir.
     */
    public final Map<String, List<String>> registrations = new ConcurrentHashMap<>();
    /**
     * Downloads asked for: app id, package.
     */
    public final List<List<String>> downloads = new CopyOnWriteArrayList<>();
    /**
     * The update infos the device holds; checkUpdate tells those of registered packages.
     */
    public final List<FotaUpdateInfo> updates = new CopyOnWriteArrayList<>();

    /**
     * The device holds infos and tells every process listener of them.
     */
    public void announce(List<FotaUpdateInfo> infos) throws RemoteException {
        updates.addAll(infos);
        for (IFOTAUpdateInfoListener listener : processListeners.values()) {
            listener.onFotaUpdateInfoTrigger(infos);
        }
    }

    /**
     * A download's state: told to every process listener and to the download listeners of its app.
     */
    public void downloadState(DownloadResult result) throws RemoteException {
        for (IFOTAUpdateInfoListener listener : processListeners.values()) {
            listener.onDownloadStateChanged(result);
        }
        for (Map.Entry<String, IDownloadStateListener> entry : downloadListeners.entrySet()) {
            if (entry.getKey().startsWith(result.appId + "/")) {
                entry.getValue().onDownloadStateChanged(result);
            }
        }
    }

    @Override
    public void registerOtaProcessNotification(String targetId, IFOTAUpdateInfoListener listener) {
        processListeners.put(targetId, listener);
    }

    @Override
    public void unregisterOtaProcessNotification(String targetId) {
        processListeners.remove(targetId);
    }

    @Override
    public void setOtaAutoDownload(String targetId, boolean autoDownload) {
        this.autoDownload = autoDownload;
    }

    @Override
    public int setOtaAutoInstall(String targetId, boolean autoInstall) {
        this.autoInstall = autoInstall;
        return 0;
    }

    @Override
    public boolean getOtaAutoDownload() {
        return autoDownload;
    }

    @Override
    public boolean getOtaAutoInstall() {
        return autoInstall;
    }

    /**
     * Recorded, and its START state told.
     */
    @Override
    public int startFotaAppDownload(String installAppId, String installAppPackage) throws RemoteException {
        downloads.add(Arrays.asList(installAppId, installAppPackage));
        DownloadResult result = new DownloadResult();
        result.downloadState = DownloadResult.OTADownloadState.START;
        result.appId = installAppId;
        result.packageName = installAppPackage;
        downloadState(result);
        return 0;
    }

    @Override
    public int registerOtaDownloadListener(String targetAppId, String callerPackage, IDownloadStateListener listener) {
        downloadListeners.put(targetAppId + "/" + callerPackage, listener);
        return 0;
    }

    @Override
    public int unregisterOtaDownloadListener(String targetAppId, String callerPackage) {
        return downloadListeners.remove(targetAppId + "/" + callerPackage) != null ? 0 : -1;
    }

    @Override
    public int register(String appid, String packageName, String version, String extra, String downloadDir) {
        registrations.put(packageName, Arrays.asList(appid, version, extra, downloadDir));
        return 0;
    }

    @Override
    public int unregister(String appid, String packageName) {
        return registrations.remove(packageName) != null ? 0 : -1;
    }

    @Override
    public void checkUpdate() throws RemoteException {
        List<FotaUpdateInfo> found = new ArrayList<>();
        for (FotaUpdateInfo info : updates) {
            if (registrations.containsKey(info.packageName)) {
                found.add(info);
            }
        }
        if (!found.isEmpty()) {
            for (IFOTAUpdateInfoListener listener : processListeners.values()) {
                listener.onFotaUpdateInfoTrigger(found);
            }
        }
    }
}
