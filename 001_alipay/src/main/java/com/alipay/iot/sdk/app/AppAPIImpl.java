/*
 * Implements app registration in two ways: the older calls build protobuf requests and send them
 * over the SDK's IPC client by method name, and the newer calls delegate to the OTA API held by
 * APIManager. Every method turns a null response or a caught exception into -1; otherwise it
 * returns the status reported back. initialize and finallize hold no state and do no work.
 */
package com.alipay.iot.sdk.app;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.sdk.ota.OTAAPI;
import com.alipay.iot.sdk.utils.FileUtils;
import com.alipay.iot.service.proto.RegisterApp;
import com.alipay.iot.service.proto.UnregisterApp;

import java.lang.reflect.InvocationTargetException;

public class AppAPIImpl implements AppAPI {
    private static final String TAG = "App API";

    @Override
    public void initialize(Context context, String isvId) { // nothing to do here

    }

    @Override
    public void finallize() { // nothing to do here

    }


    @Override
    public int registerApp(String appId, String appName, String appVersion, Bundle bundle) {
        // The bundle is flattened to a string here, and a null result is sent as an empty extra
        // field.
        String info = FileUtils.getExtraInfo(bundle);
        // Null arguments become empty strings because protobuf string setters reject null with a
        // NullPointerException.
        RegisterApp.XDeviceManagerRegisterAppRep req = RegisterApp.XDeviceManagerRegisterAppRep.newBuilder()
                .setAppid(appId != null ? appId : "")
                .setName(appName != null ? appName : "")
                .setVersion(appVersion != null ? appVersion : "")
                .setExtra(info != null ? info : "")
                .build();
        try {
            // The reply is decoded into the given response class, and the reflective exceptions
            // caught below come from that call.
            RegisterApp.XDeviceManagerRegisterAppResp resp = (RegisterApp.XDeviceManagerRegisterAppResp)
                    APIManager.getInstance().getIpcClientAPI().IpcCallWithPb("xdevice_manager_register_app",
                    req, RegisterApp.XDeviceManagerRegisterAppResp.class);
            // A missing reply is reported as -1, the same code used for every failure here.
            if (resp == null)
                return -1;
            Log.d(TAG, resp.toString());
            return resp.getRv();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Reached only after one of the reflective exceptions was caught.
        return -1;
    }

    /**
     * 按id删除应用注册信息
     */
    @Override
    public int unregisterApp(String appId) {
        UnregisterApp.XDeviceManagerUnRegisterAppRep req = UnregisterApp.XDeviceManagerUnRegisterAppRep.newBuilder()
                .setAppid(appId != null ? appId : "")
                .build();
        try {
            UnregisterApp.XDeviceManagerUnRegisterAppResp resp = (UnregisterApp.XDeviceManagerUnRegisterAppResp)
                    APIManager.getInstance().getIpcClientAPI().IpcCallWithPb("xdevice_manager_unregister_app",
                    req, UnregisterApp.XDeviceManagerUnRegisterAppResp.class);
            if (resp == null)
                return -1;
            Log.d(TAG, resp.toString());
            return resp.getRv();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Hands off to the OTA API with the bundle flattened to a string; catching Throwable means
     * even runtime errors end in -1.
     */
    @Override
    public int register(String type, String id, String version, Bundle info, boolean autoUpgrade, String savePath, OTAAPI.OTAUpdateCallback callback) {
        try {
            String extraInfo = FileUtils.getExtraInfo(info);
            return APIManager.getInstance().getOtaAPI().register(type, id, version, extraInfo, autoUpgrade, savePath, callback);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Removes the OTA registration for this type and id, with any thrown error also ending in -1.
     */
    @Override
    public int unregister(String type, String id) {
        try {
            return APIManager.getInstance().getOtaAPI().unregister(type, id);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return -1;
    }
}
