// Stand-in of the device's OTA service on the IPC channel: the rpcOTA* topics, rpcInstallUpdate and
// rpcCheckExecuteUpdate. It keeps the registrations per package, the per-package settings, the
// global-notify flag, the install requests and the firmware status reports, and holds the updates a
// run announces: it pushes each on rpcOTAUpdateReady when its package is registered, and on
// rpcOTAUpdateNotify when global notifications are on.
package com.alipay.iot.device;

import com.alipay.iot.service.proto.OtaPb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class OtaService {
    /**
     * Registrations by package, from every app on the device.
     */
    public final Map<String, OtaPb.RegisterReq> registrations = new ConcurrentHashMap<>();
    public final Map<String, Boolean> autoUpdate = new ConcurrentHashMap<>();
    public final Map<String, Boolean> notifyUpdate = new ConcurrentHashMap<>();
    public final Map<String, String> downloadDir = new ConcurrentHashMap<>();
    public volatile boolean globalNotify;
    /**
     * The updates the device holds, by package.
     */
    public final Map<String, OtaPb.UpdateInfo> updates = new ConcurrentHashMap<>();
    /**
     * Install and perform requests: the topic, the package, then the install type if any.
     */
    public final List<List<Object>> installs = new CopyOnWriteArrayList<>();
    public final List<OtaPb.SendFirmwareStatusReq> firmwareReports = new CopyOnWriteArrayList<>();

    void handleTopics() {
        IoTDeviceIpc.TopicHandler register = request -> {
            OtaPb.RegisterReq req = OtaPb.RegisterReq.parseFrom(request);
            registrations.put(req.getPackageName(), req);
            return resp(0);
        };
        IoTDeviceIpc.handle("rpcOTARegister", register);
        IoTDeviceIpc.handle("rpcOTAForceRegister", register);
        IoTDeviceIpc.handle("rpcOTAUnregister", request -> resp(
                registrations.remove(OtaPb.UnregisterReq.parseFrom(request).getPackageName()) != null ? 0 : -1));
        IoTDeviceIpc.handle("rpcOTASetAutoUpdate", request -> {
            OtaPb.SetAutoUpdateReq req = OtaPb.SetAutoUpdateReq.parseFrom(request);
            autoUpdate.put(req.getPackageName(), req.getAutoUpdate());
            return resp(0);
        });
        IoTDeviceIpc.handle("rpcOTASetNotifyUpdate", request -> {
            OtaPb.SetNotifyUpdateReq req = OtaPb.SetNotifyUpdateReq.parseFrom(request);
            notifyUpdate.put(req.getPackageName(), req.getNotifyUpdate());
            return resp(0);
        });
        IoTDeviceIpc.handle("rpcOTASetDownloadDir", request -> {
            OtaPb.SetDownloadDirReq req = OtaPb.SetDownloadDirReq.parseFrom(request);
            downloadDir.put(req.getPackageName(), req.getDownloadDir());
            return resp(0);
        });
        IoTDeviceIpc.handle("rpcOTASetGlobalNotify", request -> {
            globalNotify = OtaPb.SetGlobalNotify.parseFrom(request).getGlobalNotify();
            return resp(0);
        });
        IoTDeviceIpc.handle("rpcOTACheckUpdate", request -> {
            OtaPb.UpdateInfo held = updates.get(OtaPb.BaseReq.parseFrom(request).getPackageName());
            return resp(held != null && announce(held) ? 0 : -1);
        });
        IoTDeviceIpc.handle("rpcOTAInstallUpdate", request -> {
            OtaPb.InstallUpdateReq req = OtaPb.InstallUpdateReq.parseFrom(request);
            return install("rpcOTAInstallUpdate", req.getPackageName(), req.getInstallType());
        });
        IoTDeviceIpc.handle("rpcOTAPerformUpdate", request ->
                install("rpcOTAPerformUpdate", OtaPb.BaseReq.parseFrom(request).getPackageName()));
        IoTDeviceIpc.handle("rpcInstallUpdate", request ->
                install("rpcInstallUpdate", OtaPb.BaseReq.parseFrom(request).getPackageName()));
        IoTDeviceIpc.handle("rpcCheckExecuteUpdate", request ->
                resp(updates.containsKey(OtaPb.BaseReq.parseFrom(request).getPackageName()) ? 0 : -1));
        IoTDeviceIpc.handle("rpcOTASendFirmwareStatus", request -> {
            firmwareReports.add(OtaPb.SendFirmwareStatusReq.parseFrom(request));
            return resp(0);
        });
    }

    /**
     * The device holds update and tells of it: on rpcOTAUpdateReady if its package is registered,
     * on rpcOTAUpdateNotify if global notifications are on. False when nobody was told.
     */
    public boolean announce(OtaPb.UpdateInfo update) {
        updates.put(update.getPackageName(), update);
        boolean told = registrations.containsKey(update.getPackageName())
                && IoTDeviceIpc.push("rpcOTAUpdateReady", update.toByteArray());
        return (globalNotify && IoTDeviceIpc.push("rpcOTAUpdateNotify", update.toByteArray())) || told;
    }

    /**
     * Recorded; 0 when the device holds an update for the package.
     */
    private byte[] install(String topic, String packageName, Object... type) {
        List<Object> call = new ArrayList<>(Arrays.asList(topic, packageName));
        call.addAll(Arrays.asList(type));
        installs.add(call);
        return resp(updates.containsKey(packageName) ? 0 : -1);
    }

    private static byte[] resp(int result) {
        return OtaPb.BaseResp.newBuilder().setResult(result).build().toByteArray();
    }
}
