// Stand-in of the device's app-config and data-driver services on its IPC side, for the Robolectric
// host. App config answers from the configs the device holds per target id and pushes them on
// rpcAppConfigUpdate; status reports and the data driver's model and mesh reports are kept.
package com.alipay.iot.device;

import com.alipay.iot.service.proto.AppConfigParam;
import com.alipay.iot.service.proto.CloudDevice;
import com.alipay.iot.service.proto.CloudDevice2;
import com.alipay.iot.service.proto.CloudDeviceMeshInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppConfigDataService {
    /**
     * How long after answering rpcGetAppConfig the device pushes the config, in ms.
     */
    public static final long PUSH_DELAY_MS = 100;

    /**
     * The remote config of each target id, as the device pushes it.
     */
    public final Map<String, String> configs = new ConcurrentHashMap<>();
    /**
     * rpcSendConfigStatus reports, oldest first.
     */
    public final List<AppConfigParam.SendConfigStatusReq> configStatus = new CopyOnWriteArrayList<>();
    /**
     * ipcCloudDeviceUpdateModel, ipcCloudDeviceUpdateModel2 and ipcCloudDeviceMeshInfo reports.
     */
    public final List<CloudDevice.CloudDeviceModelReq> models = new CopyOnWriteArrayList<>();
    public final List<CloudDevice2.CloudDeviceModelReq2> models2 = new CopyOnWriteArrayList<>();
    public final List<CloudDeviceMeshInfo.CloudDeviceMeshInfoReq> meshInfos = new CopyOnWriteArrayList<>();

    /**
     * Answers the app-config and data-driver topics from now on.
     */
    void handleTopics() {
        IoTDeviceIpc.handle("rpcGetAppConfig", request -> {
            String target = AppConfigParam.GetAppConfigParamReq.parseFrom(request).getTargetId();
            new Thread(() -> pushConfig(target)).start();
            return AppConfigParam.GetAppConfigParamResp.newBuilder().setResult(0).build().toByteArray();
        });
        IoTDeviceIpc.handle("rpcSendConfigStatus", request -> {
            configStatus.add(AppConfigParam.SendConfigStatusReq.parseFrom(request));
            return AppConfigParam.GetAppConfigParamResp.newBuilder().setResult(0).build().toByteArray();
        });
        IoTDeviceIpc.handle("ipcCloudDeviceUpdateModel", request -> {
            models.add(CloudDevice.CloudDeviceModelReq.parseFrom(request));
            return CloudDevice.CloudDeviceModelRsp.getDefaultInstance().toByteArray();
        });
        IoTDeviceIpc.handle("ipcCloudDeviceUpdateModel2", request -> {
            models2.add(CloudDevice2.CloudDeviceModelReq2.parseFrom(request));
            return CloudDevice2.CloudDeviceModelRsp2.getDefaultInstance().toByteArray();
        });
        IoTDeviceIpc.handle("ipcCloudDeviceMeshInfo", request -> {
            meshInfos.add(CloudDeviceMeshInfo.CloudDeviceMeshInfoReq.parseFrom(request));
            return CloudDeviceMeshInfo.CloudDeviceMeshInfoRsp.getDefaultInstance().toByteArray();
        });
    }

    /**
     * After PUSH_DELAY_MS, pushes the target's config with error code "SUCCESS", or for a target
     * the device has no config for "NOT_FOUND".
     */
    private void pushConfig(String target) {
        try {
            Thread.sleep(PUSH_DELAY_MS);
        } catch (InterruptedException e) {
            return;
        }
        String config = configs.get(target);
        AppConfigParam.AppConfigInfo.Builder info = AppConfigParam.AppConfigInfo.newBuilder().setTargetId(target);
        if (config != null) {
            info.setErrorCode("SUCCESS").setConfigInfo(config);
        } else {
            info.setErrorCode("NOT_FOUND").setErrorMsg("no config for target " + target);
        }
        IoTDeviceIpc.push("rpcAppConfigUpdate", info.build().toByteArray());
    }
}
