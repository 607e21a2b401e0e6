/*
 * Fetches app configuration from the service and reports config status, using the nano IPC call
 * with a fixed timeout. initialize subscribes to "rpcAppConfigUpdate", and each pushed update is
 * matched by target id to the callback saved by getAppConfig, then passed to it as a value or an
 * error. Both request methods first require a non-empty target id and version, a non-null device
 * id and device status 1; otherwise they return -1. finallize drops all saved callbacks and ends
 * the subscription.
 */
package com.alipay.iot.sdk.appconfig;

import android.content.Context;
import android.support.annotation.NonNull;

import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.sdk.ipc.IpcSubscribeCallback;
import com.alipay.iot.service.proto.AppConfigParam;
import com.google.protobuf.GeneratedMessageV3;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class AppConfigAPIImpl implements AppConfigAPI {

    /**
     * Passed as the timeout to every NanoIpcCallWithPb call in this class.
     */
    private static final int NANO_IPC_CALL_TIMEOUT = 500;

    /**
     * Remembers which target and version a callback was registered for.
     */
    private class AppConfigInfo {
        String targetId;
        String targetVersion;
        AppConfigValueCallback callbackHandler;

        public AppConfigInfo(String targetId, String targetVersion, AppConfigValueCallback callback) {
            this.targetId = targetId;
            this.targetVersion = targetVersion;
            this.callbackHandler = callback;
        }
    }

    /**
     * Keyed by target id, so a second getAppConfig for the same id replaces the earlier callback.
     */
    private Map<String, AppConfigInfo> mCallbackHandlerMap = new HashMap<String, AppConfigInfo>();


    private class HandleAppConfigUpdate implements IpcSubscribeCallback {
        @Override
        public void onRecvSubscribeIpcMsg(String method, GeneratedMessageV3 message) {
            // The cast relies on the subscription in initialize naming AppConfigInfo as the
            // message class.
            AppConfigParam.AppConfigInfo appConfigInfo = (AppConfigParam.AppConfigInfo)message;
            // Updates for a target with no saved callback are dropped.
            AppConfigInfo localConfigInfo = mCallbackHandlerMap.get(appConfigInfo.getTargetId());
            if (localConfigInfo != null && localConfigInfo.callbackHandler != null) {
                // Any error code other than "SUCCESS", including an empty one, goes to
                // onValueFailed.
                if (!"SUCCESS".equals(appConfigInfo.getErrorCode())) {
                    localConfigInfo.callbackHandler.onValueFailed(appConfigInfo.getErrorCode(), appConfigInfo.getErrorMsg());
                } else {
                    // The id passed back is the locally stored target id, not one read from the
                    // message.
                    localConfigInfo.callbackHandler.onValueUpdate(localConfigInfo.targetId, appConfigInfo.getConfigInfo());
                }
            }
        }
    }

    private HandleAppConfigUpdate mAppConfigValueUpdateCallback = new HandleAppConfigUpdate();
    @Override
    public int getAppConfig(@NonNull String targetId, @NonNull String targetVersion,
                            String requestKey, @NonNull  AppConfigValueCallback callback) {
        if (targetId.isEmpty())
            return -1;
        if (targetVersion.isEmpty())
            return -1;

        String deviceId = APIManager.getInstance().getDeviceAPI().getDeviceId();
        int devStatus = APIManager.getInstance().getDeviceAPI().getDeviceStatus();
        // the request is only sent once the device is logged in
        if (devStatus != 1 || deviceId == null  ) {
            return -1;
        }

        try {
            AppConfigParam.GetAppConfigParamReq configParamReq =
                    AppConfigParam.GetAppConfigParamReq.newBuilder()
                    .setTargetId(targetId)
                    .setTargetVersion(targetVersion)
                    .setConfigKey(requestKey != null ? requestKey : "")
                    .build();

            AppConfigParam.GetAppConfigParamResp resp = (AppConfigParam.GetAppConfigParamResp)
                    APIManager.getInstance().getIpcClientAPI().NanoIpcCallWithPb("rpcGetAppConfig", configParamReq,
                    AppConfigParam.GetAppConfigParamResp.class, NANO_IPC_CALL_TIMEOUT);
            // The callback is saved once the call returns, even when the reply is null and -1 is
            // returned, but not when the call throws.
            mCallbackHandlerMap.put(targetId, new AppConfigInfo(targetId, targetVersion ,callback));
            if (resp == null)
                return -1;
            // The value returned is the service's result code; the config itself arrives later
            // through the subscription.
            return resp.getResult();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int reportAppConfigStatus(ConfigEventType eventType, @NonNull String targetId,
                                     @NonNull String targetVersion, @NonNull String configKey,
                                     @NonNull String configContent, String message) {
        if (targetId.isEmpty())
            return -1;
        if (targetVersion.isEmpty())
            return -1;
        String deviceId = APIManager.getInstance().getDeviceAPI().getDeviceId();
        int devStatus = APIManager.getInstance().getDeviceAPI().getDeviceStatus();
        if (devStatus != 1 || deviceId == null  ) {
            return -1;
        }

        try {
            // The proto enum is chosen by the Java enum's ordinal, so both enums must list their
            // values in the same order. An ordinal with no proto match gives null, the setter then
            // throws, and the method returns -1.
            AppConfigParam.ConfigEventType protoEventType = AppConfigParam.ConfigEventType.forNumber(eventType.ordinal());
            AppConfigParam.SendConfigStatusReq configParamReq = AppConfigParam.SendConfigStatusReq.newBuilder()
                    .setEventTye(protoEventType)
                    .setTargetId(targetId)
                    .setTargetVersion(targetVersion)
                    .setKeyName(configKey)
                    .setConfigContent(configContent)
                    .setMessage(message != null ? message : "")
                    .build();

            // The status call decodes its reply with the same response type as getAppConfig.
            AppConfigParam.GetAppConfigParamResp resp = (AppConfigParam.GetAppConfigParamResp)
                    APIManager.getInstance().getIpcClientAPI().NanoIpcCallWithPb("rpcSendConfigStatus", configParamReq,
                            AppConfigParam.GetAppConfigParamResp.class, NANO_IPC_CALL_TIMEOUT);
            if (resp == null)
                return -1;
            return resp.getResult();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public void initialize(Context context, String isvId) {
        // Must run before getAppConfig callbacks can fire, since updates only arrive through this
        // subscription.
        APIManager.getInstance().getIpcClientAPI().SubscribeIpcMsg("rpcAppConfigUpdate", mAppConfigValueUpdateCallback,
                AppConfigParam.AppConfigInfo.class);
    }

    @Override
    public void finallize() {
        mCallbackHandlerMap.clear();
        APIManager.getInstance().getIpcClientAPI().UnsubscribeIpcMsg( "rpcAppConfigUpdate");
    }
}
