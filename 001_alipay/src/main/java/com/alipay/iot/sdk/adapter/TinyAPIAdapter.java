/*
 * Routes tiny-app run-state reports and update callbacks to whichever backend the installed IoT
 * SDK supports. Each public call first reads the SDK version from the device API. When
 * versionCompare ranks it at or above a threshold (2.7.1, or 3.3.0 for the Pro report), the call
 * goes to the app distribution API. Otherwise it builds a protobuf request for nano IPC, which
 * also needs device status 1 and a non-null device id. Callbacks are kept per target id in one
 * shared map. initialize feeds that map from an IPC subscription, and registerReconnect replays
 * it. Failures found here return -1.
 */
package com.alipay.iot.sdk.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alipay.iot.api.pojo.TinyAppInfo;
import com.alipay.iot.api.pojo.TinyAppInfoPro;
import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.sdk.app.TinyAppAPI;
import com.alipay.iot.sdk.app.TinyAppHandleCallback;
import com.alipay.iot.sdk.ipc.IpcSubscribeCallback;
import com.alipay.iot.sdk.utils.AlipayIoTLogger;
import com.alipay.iot.service.proto.TinyApp;
import com.alipay.iot.util.SystemTools;
import com.google.protobuf.GeneratedMessageV3;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TinyAPIAdapter {
    private final static String TAG = "TinyAPIAdapter";

    /**
     * Created lazily on the first getInstance call; every caller then shares this one adapter and
     * its callback map.
     */
    private static TinyAPIAdapter tinyApiAdapter;
    /**
     * Maps a target id to the caller's callback. Registering the same id again replaces the
     * earlier callback. finallize clears the map and registerReconnect replays it.
     */
    private Map<String, TinyAppHandleCallback> mTinyAppHandleMap = new HashMap<String, TinyAppHandleCallback>();
    /**
     * The timeout argument passed to every NanoIpcCallWithPb call this class makes.
     */
    private static final int NANO_IPC_CALL_TIMEOUT = 500;

    public static TinyAPIAdapter getInstance() {
        if (tinyApiAdapter == null) {
            tinyApiAdapter = new TinyAPIAdapter();
        }
        return tinyApiAdapter;
    }

    /**
     * Receives rpcTinyAppUpdate pushes once initialize has subscribed it. Each message is cast to
     * TinyAppList, so that topic must carry that type.
     */
    private IpcSubscribeCallback mTinyAppUpdateCallback = new IpcSubscribeCallback() {
        @Override
        public void onRecvSubscribeIpcMsg(String topic, GeneratedMessageV3 rspMsg) {
            TinyApp.TinyAppList tinyAppList = (TinyApp.TinyAppList)rspMsg;
            if(tinyAppList.getTinyAppInfosList() != null){
                // Every registered callback receives the update, whatever its target id.
                // createTinyAppInfos runs once per callback, so each callback gets its own list.
                for(Map.Entry<String, TinyAppHandleCallback> m : mTinyAppHandleMap.entrySet()){
                    m.getValue().onTinyAppUpdated(createTinyAppInfos(tinyAppList));
                }
            }
        }
    };

    /**
     * Rejects an empty target id, an empty app id or a missing run state with -1 before touching
     * any backend. It also returns -1 when the SDK version cannot be read.
     */
    public int reportTinyAppRunState(@NonNull String targetId, @NonNull TinyAppAPI.TinyAppInfo appInfo) {
        if(targetId.isEmpty()) {
            return -1;
        }
        if(TextUtils.isEmpty(appInfo.appId)){
            return -1;
        }
        if(appInfo.stateType == null){
            return -1;
        }
        String versionName = APIManager.getInstance().getDeviceAPI().getIoTSDKVersion();
        if (TextUtils.isEmpty(versionName)) {
            return -1;
        }
        // Newer SDK versions go through the app distribution API, older ones over nano IPC
        if (SystemTools.versionCompare(versionName, "2.7.1") >= 0) {
            return APIManager.getInstance().getAppDistributionAPI().reportTinyAppRunState(targetId, convertToParcelInfo(appInfo));
        } else {
            String deviceID = APIManager.getInstance().getDeviceAPI().getDeviceId();
            int tinyDeviceStatus = APIManager.getInstance().getDeviceAPI().getDeviceStatus();
            // The IPC path goes on only when the device status is exactly 1 and a device id
            // exists. Any other status returns -1 without sending anything.
            if (tinyDeviceStatus != 1 || deviceID == null) {
                return -1;
            }
            try {
                // The run state is mapped by ordinal, so the TinyAppAPI constant order must match
                // the protobuf RunState numbers. An ordinal with no match makes forNumber return
                // null, the builder then throws, and the catch below turns that into -1.
                TinyApp.RunState runState = TinyApp.RunState.forNumber(appInfo.stateType.ordinal());
                TinyApp.TinyAppRunStateReportReq runStateReportReq
                        = TinyApp.TinyAppRunStateReportReq.newBuilder()
                        .setTargetId(targetId)
                        .setAppId(appInfo.appId)
                        .setRunState(runState)
                        .setStatus(appInfo.status)
                        .setVersion(appInfo.version != null ? appInfo.version : "")
                        .setMsg(appInfo.message != null ? appInfo.message : "")
                        .build();
                TinyApp.TinyAppRsp tinyAppRsp = (TinyApp.TinyAppRsp) APIManager.getInstance().getIpcClientAPI().NanoIpcCallWithPb("rpcTinyAppRunState", runStateReportReq, TinyApp.TinyAppRsp.class, NANO_IPC_CALL_TIMEOUT);
                // A null response counts as failure. Otherwise the service's result code is
                // returned unchanged.
                if (tinyAppRsp == null) {
                    return -1;
                }
                return tinyAppRsp.getResult();

            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                return -1;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return -1;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return -1;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    /**
     * The Pro report needs SDK 3.3.0 or later to reach the distribution API. Below that it is
     * reduced to a plain TinyAppInfo and sent through the other overload, which then makes its own
     * 2.7.1 split.
     */
    public int reportTinyAppRunState(@NonNull String targetId, @NonNull TinyAppAPI.TinyAppInfoPro appInfo) {
        if(targetId.isEmpty()) {
            return -1;
        }
        if(TextUtils.isEmpty(appInfo.appId)){
            return -1;
        }
        if(appInfo.stateType == null){
            return -1;
        }
        String version = APIManager.getInstance().getDeviceAPI().getIoTSDKVersion();
        if (TextUtils.isEmpty(version)) {
            return -1;
        }
        if (SystemTools.versionCompare(version, "3.3.0") >= 0) {
            return APIManager.getInstance().getAppDistributionAPI().
                    reportTinyAppRunState(targetId, convertToParcelInfo(appInfo));
        }
        return reportTinyAppRunState(targetId, convertDowngradeInfo(appInfo));
    }

    /**
     * Copies the fields into the distribution API's TinyAppInfo. stateType is assigned only in the
     * START and STOP cases of the switch.
     */
    private TinyAppInfo convertToParcelInfo(TinyAppAPI.TinyAppInfo appInfo) {
        TinyAppInfo tinyAppInfo = new TinyAppInfo();
        tinyAppInfo.appId = appInfo.appId;
        tinyAppInfo.version = appInfo.version;
        switch (appInfo.stateType) {
            case START:
                tinyAppInfo.stateType = TinyAppInfo.RunStateType.START;
                break;
            case STOP:
                tinyAppInfo.stateType = TinyAppInfo.RunStateType.STOP;
                break;
        }
        tinyAppInfo.message = appInfo.message;
        tinyAppInfo.status = appInfo.status;
        return tinyAppInfo;
    }

    /**
     * Does the same mapping for the Pro type and also carries startReason and flag.
     */
    private TinyAppInfoPro convertToParcelInfo(TinyAppAPI.TinyAppInfoPro appInfo) {
        TinyAppInfoPro info = new TinyAppInfoPro();
        info.appId = appInfo.appId;
        info.version = appInfo.version;
        switch (appInfo.stateType) {
            case START:
                info.stateType = TinyAppInfoPro.RunStateType.START;
                break;
            case STOP:
                info.stateType = TinyAppInfoPro.RunStateType.STOP;
                break;
        }
        info.message = appInfo.message;
        info.status = appInfo.status;
        info.startReason = appInfo.startReason;
        info.flag = appInfo.flag;
        return info;
    }

    /**
     * Builds the plain form used below SDK 3.3.0. startReason and flag have no field there and are
     * dropped.
     */
    private TinyAppAPI.TinyAppInfo convertDowngradeInfo(TinyAppAPI.TinyAppInfoPro pro) {
        TinyAppAPI.TinyAppInfo info = new TinyAppAPI.TinyAppInfo();
        info.stateType = pro.stateType;
        info.status = pro.status;
        info.appId = pro.appId;
        info.version = pro.version;
        info.message = pro.message;
        return info;
    }

    public int registerTinyAppHandleCallback(@NonNull String targetId, @NonNull TinyAppHandleCallback handleCallback) {
        if(targetId.isEmpty()) {
            return -1;
        }
        String versionName = APIManager.getInstance().getDeviceAPI().getIoTSDKVersion();
        if (TextUtils.isEmpty(versionName)) {
            return -1;
        }

        // On this path the callback is stored before the distribution API call, so it stays in the
        // map even when that call returns non-zero. On the IPC path below, it is stored only after
        // a result of 0.
        if (SystemTools.versionCompare(versionName, "2.7.1") >= 0) {
            mTinyAppHandleMap.put(targetId, handleCallback);
            int result = APIManager.getInstance().getAppDistributionAPI().registerTinyAppHandleCallback(targetId, new com.alipay.iot.sdk.appdistribution.TinyAppHandleCallback(){
                @Override
                public void onTinyAppUpdated(List<TinyAppInfo> tinyAppInfoList) {
                    // The callback is looked up by target id when an update arrives. A later
                    // registration for the same id therefore takes over, and after unregistration
                    // updates for that id are ignored.
                    if (tinyAppInfoList != null) {
                        if (!mTinyAppHandleMap.isEmpty() &&
                                mTinyAppHandleMap.get(targetId) != null) {
                            List<TinyAppAPI.TinyAppInfo> commonTinyAppInfoList = new ArrayList<TinyAppAPI.TinyAppInfo>();
                            for(TinyAppInfo info : tinyAppInfoList) {
                                // Only appId, version, message and status are copied; this
                                // listener does not set stateType.
                                TinyAppAPI.TinyAppInfo temp = new TinyAppAPI.TinyAppInfo();
                                temp.appId = info.appId;
                                temp.version = info.version;
                                temp.message = info.message;
                                temp.status = info.status;
                                commonTinyAppInfoList.add(temp);
                            }
                            mTinyAppHandleMap.get(targetId).onTinyAppUpdated(commonTinyAppInfoList);
                        }
                    }
                }
            });
            return result;
        } else {
            String deviceID = APIManager.getInstance().getDeviceAPI().getDeviceId();
            int tinyDeviceStatus = APIManager.getInstance().getDeviceAPI().getDeviceStatus();
            if (tinyDeviceStatus != 1 || deviceID == null) {
                return -1;
            }
            int ipcRspResult;
            try {
                TinyApp.TinyAppHandlerRegisterReq tinyAppHandlerRegisterReq =
                        TinyApp.TinyAppHandlerRegisterReq.newBuilder().setTargetId(targetId).build();

                TinyApp.TinyAppRsp tinyAppRsp =
                        (TinyApp.TinyAppRsp)APIManager.getInstance().getIpcClientAPI().NanoIpcCallWithPb("rpcRegisterTinyHandler", tinyAppHandlerRegisterReq, TinyApp.TinyAppRsp.class, NANO_IPC_CALL_TIMEOUT);

                if (tinyAppRsp == null) {
                    return -1;
                }
                ipcRspResult = tinyAppRsp.getResult();
                // A non-zero result leaves the map unchanged, so an earlier callback for this id
                // stays active.
                if (ipcRspResult == 0) {
                    mTinyAppHandleMap.put(targetId, handleCallback);
                }

                return ipcRspResult;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                return -1;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return -1;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return -1;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    /**
     * The local callback is removed only when the backend reports 0. A failed unregister keeps the
     * callback in the map, so registerReconnect will replay it.
     */
    public int unregisterTinyAppHandle(@NonNull String targetId) {
        if(targetId.isEmpty()) {
            return -1;
        }
        String versionName = APIManager.getInstance().getDeviceAPI().getIoTSDKVersion();
        if (TextUtils.isEmpty(versionName)) {
            return -1;
        }

        if (SystemTools.versionCompare(versionName, "2.7.1") >= 0) {
            int result = APIManager.getInstance().getAppDistributionAPI().unregisterTinyAppHandle(targetId);
            if (result == 0) {
                mTinyAppHandleMap.remove(targetId);
            }
            return result;
        } else {
            String deviceID = APIManager.getInstance().getDeviceAPI().getDeviceId();
            int tinyDeviceStatus = APIManager.getInstance().getDeviceAPI().getDeviceStatus();
            if (tinyDeviceStatus != 1 || deviceID == null) {
                return -1;
            }

            try {
                TinyApp.TinyAppHandlerUnRegisterReq tinyAppHandlerUnRegisterReq =
                        TinyApp.TinyAppHandlerUnRegisterReq.newBuilder().setTargetId(targetId).build();

                TinyApp.TinyAppRsp tinyAppRsp =
                        (TinyApp.TinyAppRsp)APIManager.getInstance().getIpcClientAPI().NanoIpcCallWithPb("rpcUnRegisterTinyHandler", tinyAppHandlerUnRegisterReq, TinyApp.TinyAppRsp.class, NANO_IPC_CALL_TIMEOUT);

                if (tinyAppRsp == null) {
                    return -1;
                }
                int ipcRspResult = tinyAppRsp.getResult();
                if (ipcRspResult == 0) {
                    if (mTinyAppHandleMap.containsKey(targetId)) {
                        mTinyAppHandleMap.remove(targetId);
                    }
                }

                return ipcRspResult;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                return -1;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return -1;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return -1;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    /**
     * Subscribes the shared update callback to rpcTinyAppUpdate pushes, which then reach every
     * callback in the map.
     */
    public void initialize(Context context, String isvId){
        APIManager.getInstance().getIpcClientAPI().SubscribeIpcMsg("rpcTinyAppUpdate", mTinyAppUpdateCallback, TinyApp.TinyAppList.class);
    }

    /**
     * Unsubscribes from updates and forgets all callbacks, so a later registerReconnect does
     * nothing until new registrations arrive.
     */
    public void finallize(){
        APIManager.getInstance().getIpcClientAPI().UnsubscribeIpcMsg("rpcTinyAppUpdate");
        mTinyAppHandleMap.clear();
    }

    /**
     * Sends each stored registration again through the version-dependent path.
     */
    public void registerReconnect() {
        if (!mTinyAppHandleMap.isEmpty()) {
            AlipayIoTLogger.d(TAG, "registerReconnect");
            for (Map.Entry<String, TinyAppHandleCallback> entry : mTinyAppHandleMap.entrySet()) {
                // Re-registering puts a key that already exists back into the map being iterated.
                // That only replaces the value, not the map's structure, so the loop can continue.
                registerTinyAppHandleCallback(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Converts the protobuf list into TinyAppAPI entries that carry only appId and version.
     * message is set to an empty string, and status and stateType are not set here.
     */
    private List<TinyAppAPI.TinyAppInfo> createTinyAppInfos(TinyApp.TinyAppList tinyAppList){
        List<TinyAppAPI.TinyAppInfo> tinyAppInfos = new ArrayList<>();
        for(TinyApp.TinyAppInfo info : tinyAppList.getTinyAppInfosList()){
           TinyAppAPI.TinyAppInfo tinyAppInfo = new TinyAppAPI.TinyAppInfo();
           tinyAppInfo.appId = info.getAppId();
           tinyAppInfo.version = info.getVersion();
           tinyAppInfo.message = "";
            tinyAppInfos.add(tinyAppInfo);
        }
        return tinyAppInfos;
    }
}
