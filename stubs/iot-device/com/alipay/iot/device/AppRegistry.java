// Stand-in of the device's app registry on the IPC channel: xdevice_manager_register_app and
// xdevice_manager_unregister_app. It keeps each registered app by app id.
package com.alipay.iot.device;

import com.alipay.iot.service.proto.RegisterApp;
import com.alipay.iot.service.proto.UnregisterApp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppRegistry {
    public final Map<String, RegisterApp.XDeviceManagerRegisterAppRep> apps = new ConcurrentHashMap<>();

    /**
     * Register answers rv 0, or -1 without an app id; unregister 0, or -1 for an app not registered.
     */
    void handleTopics() {
        IoTDeviceIpc.handle("xdevice_manager_register_app", request -> {
            RegisterApp.XDeviceManagerRegisterAppRep req = RegisterApp.XDeviceManagerRegisterAppRep.parseFrom(request);
            boolean ok = !req.getAppid().isEmpty();
            if (ok) {
                apps.put(req.getAppid(), req);
            }
            return RegisterApp.XDeviceManagerRegisterAppResp.newBuilder().setRv(ok ? 0 : -1).build().toByteArray();
        });
        IoTDeviceIpc.handle("xdevice_manager_unregister_app", request -> {
            String appid = UnregisterApp.XDeviceManagerUnRegisterAppRep.parseFrom(request).getAppid();
            return UnregisterApp.XDeviceManagerUnRegisterAppResp.newBuilder()
                    .setRv(apps.remove(appid) != null ? 0 : -1).build().toByteArray();
        });
    }
}
