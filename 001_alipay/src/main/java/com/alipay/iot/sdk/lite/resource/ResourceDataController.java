/*
 * Fetches the resources a server wants delivered to this device, keeps only tasks that pass local
 * checks, groups them by the actuator app id the server names, and hands them to registered
 * callbacks; it also reports delivery stages over MQTT and trace events to the collection API.
 * `initial` must run first because it sets the context and manager every later step uses, and
 * `activeLiteBio` must run before registration, which reads the stored activation info. Queries
 * start either from `getResource` (with a client cookie) or from an MQTT push (with a timestamp
 * and no cookie). Each query runs on a shared pool thread: it builds the request, calls the RPC
 * service, and then `processResDeliveryResponse` rebuilds the shared `resourceCallbackInfoMap`
 * before `callbackGetResource` or `callbackRequester` reads it. `mRandomID` is shared across calls
 * and tags every trace event as a session id; each push replaces it.
 */
package com.alipay.iot.sdk.lite.resource;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alipay.android.iot.iotsdk.transport.mqtt.api.MqttPublishInfoBuilder;
import com.alipay.android.iot.iotsdk.transport.mqtt.api.MqttPublishResultInfo;
import com.alipay.android.iot.iotsdk.transport.mqtt.api.MqttReceivedMessageInfo;
import com.alipay.android.iot.iotsdk.transport.schema.ResDeliverNotify;
import com.alipay.android.iot.iotsdk.transport.schema.ResDeliverStateReport;
import com.alipay.android.iot.iotsdk.transport.schema.ResourceDeliverQuery;
import com.alipay.iot.api.pojo.ResourceBaseInfo;
import com.alipay.iot.api.pojo.ResourceEventInfo;
import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.sdk.biorost.BioRpcConfig;
import com.alipay.iot.sdk.biorost.IoTBioManager;
import com.alipay.iot.sdk.biorost.mqtt.MqttPublishService;
import com.alipay.iot.sdk.biorost.mqtt.MqttSubscribeService;
import com.alipay.iot.sdk.biorost.rpc.service.ResDeliverQueryService;
import com.alipay.iot.sdk.coll.Pair;
import com.alipay.iot.sdk.lite.LiteActivateInfo;
import com.alipay.iot.sdk.resource.GetResourceCallback;
import com.alipay.iot.sdk.resource.ResourceDeliveryCallback;
import com.alipay.iot.sdk.resource.ResourceExtraGetter;
import com.alipay.iot.sdk.resource.ResourceExtraInfo;
import com.alipay.iot.sdk.resource.ResourceRequestInfo;
import com.alipay.iot.sdk.utils.AlipayIoTLogger;
import com.alipay.iot.sdk.utils.SystemUtils;
import com.alipay.iot.util.SystemTools;
import com.alipay.mobile.common.rpc.RpcException;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 支持多个APP注册resource 回调 getResource -> 查询哪个设备返回哪些数据，通过ResDeliverNotify分发给哪个实例
 */
public class ResourceDataController {
    /**
     * Log tag for every message this controller writes through AlipayIoTLogger.
     */
    private static final String TAG = "Lite_Resource";

    /**
     * Set by initial and null until then; used for the package name, package version lookups and
     * the environment config.
     */
    private Context mContext;
    private IoTBioManager mBioManager;

    /**
     * Set by activeLiteBio, including when that call returns false;
     * registerResourceDeliveryNotification reads it, so activation must come before registration.
     */
    private LiteActivateInfo mLiteActivateInfo;

    /**
     * Static, so every instance shares these six threads. RPC queries and event publishes run
     * here, which means result callbacks arrive on a pool thread, not on the caller's thread.
     */
    private static ExecutorService mCachedThreadPool = Executors.newFixedThreadPool(6);
    /**
     * Report type passed with every trace event; initial assigns it.
     */
    public static String RESOURCE_REPORT_TYPE = "";
    /**
     * Keyed by callback cookie. A second registration with the same cookie replaces the first.
     * The caller's thread writes them while pool threads read them.
     */
    private Map<String, ResourceDeliveryCallback> mResourceNotifyCallback = new ConcurrentHashMap<>();
    /**
     * Keyed by client cookie. getResource writes it, cancelGetResource is the only remover, and
     * callbackRequester reads it; an entry stays after its callback fires, so a later query with
     * the same cookie reaches it again.
     */
    private Map<String, GetResourceCallback> mGetResourceHandleCallback = new ConcurrentHashMap<>();
    /**
     * Keyed by targetId. Queries look up only this app's package name, so a getter supplies extras
     * only when it was registered under that name.
     */
    private Map<String, ResourceExtraGetter> mResourceGetterCallback = new HashMap<>();

    /**
     * Latest accepted tasks, keyed by the actuator app id from the server, not by cookie. A
     * non-empty response replaces the whole content, while an empty response empties each list in
     * place and keeps the keys.
     */
    private Map<String, List<ResourceBaseInfo>> resourceCallbackInfoMap = new ConcurrentHashMap<>();

    /**
     * Both topics are patterns with two placeholders, passed unformatted to the subscribe and
     * publish services.
     */
    private static final String RES_DELIVERY_MESSAGE_DOWN_TOPIC = "%s/%s/resdeliver/notify";
    private static final String RES_DELIVERY_EVENT_UP_TOPIC = "%s/%s/resdeliver/up";
    /**
     * Event type reported when the cookie-based query gets a non-zero response code.
     */
    private static final String TRACE_EVENT_TYPE_SYNC_ERROR = "rm_rpc_failed";

    /**
     * Event types for the stages of a query: push received, per-task processing, and callback
     * dispatch.
     */
    private static final String TRACE_EVENT_SYNC_START = "rm_rpc_start";
    private static final String TRACE_EVENT_PUSH = "rm_push";
    private static final String TRACE_EVENT_RM_DATA_PROCESS = "rm_process";
    private static final String TRACE_EVENT_RM_DATA_CALLBACK = "rm_callback";

    /**
     * Session id added to every trace event; filled lazily by getUUID and replaced on each MQTT
     * push.
     */
    private String mRandomID = "";

    /**
     * Must be called before any query or registration, since the worker code reads mContext and
     * mBioManager without checks.
     */
    public void initial(Context context) {
        mContext = context;
        RESOURCE_REPORT_TYPE = "IoT_Lite_Resource_Report";
        mBioManager = IoTBioManager.getInstance();
    }

    /**
     * 激活LiteSDK的RPC和MQTT通道
     *
     * @return
     */
    public boolean activeLiteBio(LiteActivateInfo liteActivateInfo) {
        mLiteActivateInfo = liteActivateInfo;
        // With lite activation enabled, this returns true at once and activates neither channel.
        if (liteActivateInfo.isLiteActiveEnabled()) {
            return true;
        } else {
            // Both the RPC and the MQTT activation info are required; if either is missing, it
            // returns false without calling the manager.
            if (liteActivateInfo.getBifrostActivateInfo() == null) {
                return false;
            }

            if (liteActivateInfo.getMqttActivateInfo() == null) {
                return false;
            }

            // Both channels are always attempted: MQTT activation runs even when RPC activation
            // fails, and the result is true only if both succeed.
            boolean rpcActive =
                    mBioManager.activeLiteRpc(liteActivateInfo.getBifrostActivateInfo());

            boolean mqttActive = mBioManager.activeLiteMqtt(liteActivateInfo.getMqttActivateInfo());
            return rpcActive && mqttActive;
        }
    }

    /**
     * 单个获取资源
     *
     * @param clientCookie
     * @param callback
     * @return
     */
    public int getResource(String clientCookie, GetResourceCallback callback) {
        // The callback is stored before the query is queued so the pool thread can find it. The
        // empty timestamp routes the result to the requester branch of callbackGetResource. The
        // return value is always 0; the real outcome arrives later through the callback.
        mGetResourceHandleCallback.put(clientCookie, callback);
        resourceCommonQuery(clientCookie, "");
        return 0;
    }

    /**
     * Asks for the listed resources; the result goes straight to callbackRequester from the
     * worker. forceDowngrade is not read.
     */
    public int getResource(String clientCookie,
                           List<ResourceRequestInfo> resList,
                           boolean forceDowngrade,
                           GetResourceCallback callback) {

        mGetResourceHandleCallback.put(clientCookie, callback);
        resourceQueryWithExtra(clientCookie, resList);
        return 0;
    }

    /**
     * 取消获取
     *
     * @param callbackCookie
     * @param getResourceCallback
     * @return
     */
    public int cancelGetResource(String callbackCookie, GetResourceCallback getResourceCallback) {
        // Removing the callback while a query is running means callbackRequester finds nothing and
        // stays silent. The return value is 0 whether or not a callback was present.
        if (mGetResourceHandleCallback.get(callbackCookie) != null) {
            mGetResourceHandleCallback.remove(callbackCookie);
        }
        return 0;
    }

    /**
     * 注册接收资源通知，透传MQTT消息
     *
     * @param callbackCookie
     * @param targetId
     * @param kvGetter
     * @param resourceDeliveryCallback
     * @return
     */
    public int registerResourceDeliveryNotification(String callbackCookie, String targetId,
                                                    ResourceExtraGetter kvGetter, ResourceDeliveryCallback resourceDeliveryCallback) {

        // Subscribes when lite activation is enabled or MQTT info is present. Each registration
        // subscribes again, whatever was subscribed before.
        if (mLiteActivateInfo.isLiteActiveEnabled() || mLiteActivateInfo.getMqttActivateInfo() != null) {
            subscribeMqtt();
        }
        mResourceNotifyCallback.put(callbackCookie, resourceDeliveryCallback);
        // The delivery callback is keyed by cookie and the extras getter by targetId, so the two
        // are looked up and removed independently.
        mResourceGetterCallback.put(targetId, kvGetter);
        return 0;
    }


    /**
     * 注销接收资源通知
     *
     * @param targetId
     * @param callbackCookie
     * @return
     */
    public int unregisterResourceDeliveryNotification(String targetId, String callbackCookie) {
        // Each map is cleared independently; an unknown cookie or targetId is ignored, and 0 is
        // always returned.
        if (mResourceNotifyCallback.get(callbackCookie) != null) {
            mResourceNotifyCallback.remove(callbackCookie);
        }

        if (mResourceGetterCallback.get(targetId) != null) {
            mResourceGetterCallback.remove(targetId);
        }
        return 0;
    }

    /**
     * 上报资源下发的阶段
     *
     * @param resourceEventInfo
     */
    public void reportResourceEventState(@NonNull ResourceEventInfo resourceEventInfo) {
        // Returns at once; the publish happens on a pool thread.
        publishResDeliveryEventReport(resourceEventInfo);
    }


    /**
     * 订阅资源下发透传消息
     */
    private void subscribeMqtt() {
        AlipayIoTLogger.i(TAG, " subscribeMqtt  ");
        // Each push starts a query with the push timestamp and no cookie, which makes
        // callbackGetResource broadcast to every delivery callback.
        IoTBioManager.getInstance().subscribeMqttMsg(RES_DELIVERY_MESSAGE_DOWN_TOPIC, new MqttSubscribeService.ResDeliverNotifyCallback() {
            @Override
            public void onReceivedessage(MqttReceivedMessageInfo<ResDeliverNotify.ResDeliverNotification> mqttReceivedMessageInfo) {
                ResDeliverNotify.ResDeliverNotification resDeliverNotification = mqttReceivedMessageInfo.getMessage();
                AlipayIoTLogger.i(TAG, " onPush traceId: ");
                // A push without a payload is dropped without a query or any report.
                if (resDeliverNotification == null) {
                    return;
                }

                String traceId = resDeliverNotification.getTraceId();
                String timestamp = resDeliverNotification.getTimestamp();

                AlipayIoTLogger.i(TAG, " onPush traceId: " + traceId);
                AlipayIoTLogger.i(TAG, " onPush timestamp: " + timestamp);
                // The cookie is empty, so a non-empty timestamp selects the broadcast branch. A
                // push whose timestamp is empty falls to the requester branch instead.
                resourceCommonQuery("", timestamp);
                // Reports that the dispatcher was reached as soon as the push arrives, before the
                // queued query has run.
                publishResDeliveryMessageReport(ResDeliverStateReport.DeliverState.TOUCH_DISPATCHER, 0, 0, "", "IoTSDK-Lite got message to prepare");
                // A new session id is set before the push trace, so this trace and later reports
                // from the queued query carry it.
                refreshUUID();
                traceEventReport(TRACE_EVENT_PUSH, "action", "on_push", "traceId", traceId, "timestamp", timestamp, "result", "success");
            }
        });
    }

    /**
     * 资源下发查询请求
     *
     * @param clientCookie
     * @param timestamp
     */
    private void resourceCommonQuery(final String clientCookie, final String timestamp) {
        // Version and product key are read on the caller's thread. The device API's SDK version is
        // preferred; when it is empty, the installed version of the service package is used.
        String sdkVersion = !TextUtils.isEmpty(APIManager.getInstance().getDeviceAPI().getIoTSDKVersion()) ? APIManager.getInstance().getDeviceAPI().getIoTSDKVersion() : SystemUtils.getVersionFromPackage(mContext, "com.alipay.iot.service");
        String productKey = APIManager.getInstance().getDeviceAPI().getProductKey();
        // This app's own package name selects which registered extras getter contributes to the
        // request.
        final String targetId = mContext.getPackageName();
        mCachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AlipayIoTLogger.i(TAG, "  sdkVersion=" + sdkVersion + ", productKey=" + productKey + ", timestamp=" + timestamp);
                    ResourceDeliverQuery.ResourceDeliverQueryRequest.Builder builder = ResourceDeliverQuery.ResourceDeliverQueryRequest.newBuilder();
                    builder.setOsType("android");
                    builder.setOsVersion(getBuildVersionRelease());
                    builder.setSdkVersion(sdkVersion);
                    // The push timestamp, or empty for a cookie-based request.
                    builder.setTimestamp(timestamp);

                    /*
                    添加自定义获取的信息
                     */
                    if (mResourceGetterCallback != null && mResourceGetterCallback.get(targetId) != null) {
                        ResourceExtraGetter extraGetter = mResourceGetterCallback.get(targetId);
                        Bundle extraBundle = extraGetter.getExtras();
                        if (extraBundle != null) {
                            AlipayIoTLogger.e(TAG, "  extraData: " + extraBundle.toString());
                            List<ResourceExtraInfo> resourceExtraInfoList = buildResourceInfoExtra(extraBundle);
                            if (resourceExtraInfoList != null && !resourceExtraInfoList.isEmpty()) {
                                for (int j = 0; j < resourceExtraInfoList.size(); j++) {
                                    ResourceDeliverQuery.ExtraInfo extraInfo = ResourceDeliverQuery.ExtraInfo.newBuilder()
                                            .setKey(resourceExtraInfoList.get(j).getKey())
                                            .setValue(resourceExtraInfoList.get(j).getValue())
                                            .build();
                                    builder.addExtras(j, extraInfo);
                                }
                            }
                        }
                    }
                    ResourceDeliverQuery.ResourceDeliverQueryRequest request = builder.build();

                    /**
                     * 获取请求资源
                     */
                    ResDeliverQueryService queryService = mBioManager.getRpcProxy(ResDeliverQueryService.class);

                    if (queryService == null) {
                        AlipayIoTLogger.e(TAG, "rpc service create error");
                        callbackGetResource(timestamp, clientCookie, false);
                        return;
                    }

                    AlipayIoTLogger.e(TAG, "  authPk: " + productKey);
                    // Only in the "dev" environment is the configured router id sent as a header;
                    // otherwise it is empty.
                    if ("dev".equals(BioRpcConfig.getInstance().getEnv(mContext))) {
                        String routerId = BioRpcConfig.getInstance().getSofaRouter(mContext);
                        AlipayIoTLogger.e(TAG, "  sofagroup: " + routerId);
                        mBioManager.setRequestHeaders(routerId, "", productKey, queryService);
                    } else {
                        mBioManager.setRequestHeaders("", "", productKey, queryService);
                    }

                    AlipayIoTLogger.e(TAG, "  doRequest: ");
                    ResourceDeliverQuery.ResourceDeliverQueryResponse response = queryService.resDeliverQuery(request);
                    AlipayIoTLogger.e(TAG, "  doRequest: " + response);
                    // Code 0 is the only success. processResDeliveryResponse runs before the
                    // callback, so the callback reads the map this response just rebuilt.
                    if (response == null) {
                        callbackGetResource(timestamp, clientCookie, false);
                    } else if (response.getCode() != 0) {
                        callbackGetResource(timestamp, clientCookie, false);
                    } else {
                        processResDeliveryResponse(clientCookie, response);
                        callbackGetResource(timestamp, clientCookie, true);
                    }
                } catch (RpcException e) {
                    AlipayIoTLogger.e(TAG, "  rpcException: " + e.toString());
                    callbackGetResource(timestamp, clientCookie, false);
                } catch (Throwable throwable) {
                    AlipayIoTLogger.e(TAG, "  resourceCommonQuery main exception ");
                    callbackGetResource(timestamp, clientCookie, false);
                }
            }
        });
    }

    /**
     * Two modes. With a non-empty timestamp and an empty cookie, it broadcasts to every delivery
     * callback. Otherwise it answers the single requester named by the cookie.
     */
    private void callbackGetResource(String timestamp, String clientCookie, boolean result) {
        if (!TextUtils.isEmpty(timestamp) && TextUtils.isEmpty(clientCookie)) {
            // Delivery callbacks hear only successes; a failed push query is not broadcast, and no
            // callback trace is reported.
            if (mResourceNotifyCallback.isEmpty()) {
                return;
            }
            if (!result) {
                return;
            }

            for (Map.Entry<String, ResourceDeliveryCallback> entry : mResourceNotifyCallback.entrySet()) {
                // The data is looked up by callback cookie, but the map is keyed by actuator app
                // id, so a callback receives a list only when its cookie equals that id and
                // receives null otherwise. After an empty response, known keys hold emptied lists.
                List<ResourceBaseInfo> callbackData = resourceCallbackInfoMap.get(entry.getKey());
                entry.getValue().onResourceDelivery(entry.getKey(), callbackData);
            }
            // Reported once after all callbacks have run; the cookie field is empty in this
            // branch.
            traceEventReport(TRACE_EVENT_RM_DATA_CALLBACK, "action", "rm_put_callback", "timestamp", timestamp, "callbackCookie", clientCookie, "result", "success");
        } else {
            // An absent entry becomes an empty list, so the requester never receives null here.
            // A request cancelled meanwhile has no callback left and is told nothing.
            List<ResourceBaseInfo> callbackData = resourceCallbackInfoMap.get(clientCookie) == null ? new ArrayList<ResourceBaseInfo>() : resourceCallbackInfoMap.get(clientCookie);
            callbackRequester(clientCookie, result, callbackData);
            traceEventReport(TRACE_EVENT_RM_DATA_CALLBACK, "action", "rm_get_callback", "timestamp", timestamp, "callbackCookie", clientCookie, "result", String.valueOf(result));
        }
    }


    /**
     * Tells the getResource callback of clientCookie the result, unless the request was cancelled
     * meanwhile.
     */
    private void callbackRequester(String clientCookie, boolean result, List<ResourceBaseInfo> data) {
        // The lookup happens on the pool thread at the moment of dispatch, so a cancellation
        // before this point suppresses the callback.
        GetResourceCallback callback = mGetResourceHandleCallback.get(clientCookie);
        if (callback != null) {
            callback.onGetResource(result, data);
        }
    }

    /**
     * 资源下发查询请求
     *
     * @param clientCookie
     */
    private void resourceQueryWithExtra(final String clientCookie, final List<ResourceRequestInfo> resourceRequestInfoList) {
        // Same version fallback as resourceCommonQuery; this path sends no extras from a
        // registered getter.
        String sdkVersion = !TextUtils.isEmpty(APIManager.getInstance().getDeviceAPI().getIoTSDKVersion()) ? APIManager.getInstance().getDeviceAPI().getIoTSDKVersion() : SystemUtils.getVersionFromPackage(mContext, "com.alipay.iot.service");
        String productKey = APIManager.getInstance().getDeviceAPI().getProductKey();
        mCachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AlipayIoTLogger.i(TAG, "  sdkVersion=" + sdkVersion + ", productKey=" + productKey);
                    ResourceDeliverQuery.ResourceDeliverQueryRequest.Builder builder = ResourceDeliverQuery.ResourceDeliverQueryRequest.newBuilder();
                    builder.setOsType("android");
                    builder.setOsVersion(getBuildVersionRelease());
                    builder.setSdkVersion(sdkVersion);
                    // A cookie-based request carries no push timestamp.
                    builder.setTimestamp("");

                    // Each request entry adds its identify and version as a resource info, and its
                    // bundle's keys as extras.
                    if (resourceRequestInfoList != null && !resourceRequestInfoList.isEmpty()) {
                        for (int i = 0; i < resourceRequestInfoList.size(); i++) {
                            if (resourceRequestInfoList.get(i) != null) {
                                ResourceDeliverQuery.ResInfo resInfo = ResourceDeliverQuery.ResInfo.newBuilder()
                                        .setIdentify(resourceRequestInfoList.get(i).identify)
                                        .setVersion(resourceRequestInfoList.get(i).version)
                                        .build();
                                builder.addResInfos(i, resInfo);
                            }
                            /**
                             * 设置自定义添加的数据
                             */
                            Bundle extraBundle = resourceRequestInfoList.get(i).getResourceExtra();
                            if (extraBundle != null) {
                                List<ResourceExtraInfo> resourceExtraInfoList = buildResourceInfoExtra(extraBundle);
                                if (resourceExtraInfoList != null && !resourceExtraInfoList.isEmpty()) {
                                    for (int j = 0; j < resourceExtraInfoList.size(); j++) {
                                        ResourceDeliverQuery.ExtraInfo extraInfo = ResourceDeliverQuery.ExtraInfo.newBuilder()
                                                .setKey(resourceExtraInfoList.get(j).getKey())
                                                .setValue(resourceExtraInfoList.get(j).getValue())
                                                .build();
                                        builder.addExtras(j, extraInfo);
                                    }
                                }
                            }
                        }
                    }
                    ResourceDeliverQuery.ResourceDeliverQueryRequest request = builder.build();

                    /**
                     * 获取请求资源
                     */
                    ResDeliverQueryService queryService = mBioManager.getRpcProxy(ResDeliverQueryService.class);

                    // Passing an empty timestamp sends this through the requester branch, which
                    // also reports a callback trace with result false.
                    if (queryService == null) {
                        AlipayIoTLogger.e(TAG, "rpc service create error");
                        callbackGetResource("", clientCookie, false);
                        return;
                    }

                    AlipayIoTLogger.e(TAG, "  authPk: " + productKey);
                    if ("dev".equals(BioRpcConfig.getInstance().getEnv(mContext))) {
                        String routerId = BioRpcConfig.getInstance().getSofaRouter(mContext);
                        AlipayIoTLogger.e(TAG, "  sofagroup: " + routerId);
                        mBioManager.setRequestHeaders(routerId, "", productKey, queryService);
                    } else {
                        mBioManager.setRequestHeaders("", "", productKey, queryService);
                    }

                    AlipayIoTLogger.e(TAG, "  doRequest: ");
                    ResourceDeliverQuery.ResourceDeliverQueryResponse response = queryService.resDeliverQuery(request);
                    AlipayIoTLogger.e(TAG, "  doRequest: " + response);
                    // A null response goes through callbackGetResource. A non-zero code calls the
                    // requester directly and reports the code under the failure event type.
                    if (response == null) {
                        callbackGetResource("", clientCookie, false);
                    } else if (response.getCode() != 0) {
                        callbackRequester(clientCookie, false, new ArrayList<ResourceBaseInfo>());
                        traceEventReport(TRACE_EVENT_TYPE_SYNC_ERROR, "action", "rpc_response", "timestamp", "", "result", String.valueOf(response.getCode()));
                    } else {
                        // On success the map is rebuilt first; the requester then gets the list
                        // stored under its cookie, or an empty list if there is none.
                        processResDeliveryResponse(clientCookie, response);
                        AlipayIoTLogger.e(TAG, "  do callback: " + resourceCallbackInfoMap.get(clientCookie));
                        List<ResourceBaseInfo> callbackData = resourceCallbackInfoMap.get(clientCookie) == null ? new ArrayList<ResourceBaseInfo>() : resourceCallbackInfoMap.get(clientCookie);
                        callbackRequester(clientCookie, true, callbackData);
                        traceEventReport(TRACE_EVENT_RM_DATA_CALLBACK, "action", "rm_get_callback", "timestamp", "", "callbackCookie", clientCookie, "result", "success");
                    }
                } catch (RpcException e) {
                    AlipayIoTLogger.e(TAG, "  rpcException: " + e.toString());
                    callbackRequester(clientCookie, false, new ArrayList<ResourceBaseInfo>());
                } catch (Throwable throwable) {
                    AlipayIoTLogger.e(TAG, "  resourceCommonQuery main exception ");
                    callbackRequester(clientCookie, false, new ArrayList<ResourceBaseInfo>());
                }
            }
        });
    }

    /**
     * 处理业务逻辑
     *
     * @param response
     */
    private void processResDeliveryResponse(String callbackCookie, ResourceDeliverQuery.ResourceDeliverQueryResponse response) {
        // An empty response empties the stored lists. Otherwise each task must pass, in order:
        // platform "1", non-empty actuator package and version, a package that passes
        // isPackageAvailable, an installed version not below the required one, and present
        // resource info. The first failed check reports a trace naming it and skips the task.
        AlipayIoTLogger.e(TAG, "  processResDeliveryResponse: ");
        String traceId = response.getTraceId();
        if (response.getDeliverInfoCount() == 0) {
            traceEventReport(TRACE_EVENT_RM_DATA_PROCESS, "action", "data", "callbackCookie", callbackCookie,"traceId", traceId, "result", "empty");
            // Empty id means every stored list is emptied while its key is kept.
            clearDataCallbackMap("");
        } else {
            AlipayIoTLogger.i(TAG, "  processResDeliveryResponse: " + response.getDeliverInfoCount());
            // Built apart from the shared map, which is replaced only after every task has been
            // checked.
            Map<String, List<ResourceBaseInfo>> resCallbackInfoMap = new HashMap<>();
            /**
             * 返回待执行任务
             */
            for (ResourceDeliverQuery.ResDeliveRpcInfo deviceRpcInfo : response.getDeliverInfoList()) {
                AlipayIoTLogger.i(TAG, "deviceRpcInfo: " + deviceRpcInfo.toString());
                String taskId = deviceRpcInfo.getTaskId();
                int taskType = deviceRpcInfo.getTaskType();
                /*
                校验执行器信息
                 */
                ResourceDeliverQuery.ActuatorRpcInfo appInfo = deviceRpcInfo.getActuatorInfo();
                AlipayIoTLogger.i(TAG, "platform: " + appInfo.getPlatform());
                if (!isPlatformVerify(appInfo.getPlatform())) {
                    traceEventReport(TRACE_EVENT_RM_DATA_PROCESS, "action", "dataVerify", "traceId", traceId, "callbackCookie",
                            callbackCookie, "content", "platform", "taskId", taskId, "taskType", String.valueOf(taskType), "result", "notMatch");
                    continue;
                }
                AlipayIoTLogger.i(TAG, "packageName: " + appInfo.getPackageName());
                if (TextUtils.isEmpty(appInfo.getPackageName())) {
                    traceEventReport(TRACE_EVENT_RM_DATA_PROCESS, "action", "dataVerify", "traceId", traceId, "callbackCookie",
                            callbackCookie, "content", "actuatorPackage", "taskId", taskId, "taskType", String.valueOf(taskType), "result", "empty");
                    continue;
                }
                AlipayIoTLogger.i(TAG, "version: " + appInfo.getVersion());
                if (TextUtils.isEmpty(appInfo.getVersion())) {
                    traceEventReport(TRACE_EVENT_RM_DATA_PROCESS, "action", "dataVerify", "traceId", traceId, "callbackCookie",
                            callbackCookie, "content", "actuatorVersion", "taskId", taskId, "taskType", String.valueOf(taskType), "result", "empty");
                    continue;
                }
                boolean packageNameAvailable = isPackageAvailable(appInfo.getPackageName());
                if (!packageNameAvailable) {
                    traceEventReport(TRACE_EVENT_RM_DATA_PROCESS, "action", "dataVerify", "traceId", traceId, "callbackCookie",
                            callbackCookie, "content", "actuatorPackage", "taskId", taskId, "taskType", String.valueOf(taskType), "result", "actuatorNotMatch");
                    continue;
                }
                String currentVersionName = SystemUtils.getVersionNameFromPackage(mContext, appInfo.getPackageName());
                AlipayIoTLogger.i(TAG, "currentVersion: " + currentVersionName);
                // Accepts when comparing the installed version with the required one gives zero or
                // more; a rejection is traced as "downgrade". When the package is not installed,
                // the result depends on what SystemTools.versionCompare does with that value.
                boolean versionUpdate = SystemTools.versionCompare(currentVersionName, appInfo.getVersion()) >= 0;
                if (!versionUpdate) {
                    traceEventReport(TRACE_EVENT_RM_DATA_PROCESS, "action", "dataVerify", "traceId", traceId, "callbackCookie",
                            callbackCookie, "content", "actuatorVersion", "taskId", taskId, "taskType", String.valueOf(taskType), "result", "downgrade");
                    continue;
                }
                String desAppId = appInfo.getAppid();
                AlipayIoTLogger.i(TAG, "actuatorAppId: " + appInfo.getAppid());

                ResourceDeliverQuery.ResourceRpcInfo resourceRpcInfo = deviceRpcInfo.getResInfo();
                if (resourceRpcInfo == null) {
                    traceEventReport(TRACE_EVENT_RM_DATA_PROCESS, "action", "dataVerify", "traceId", traceId, "callbackCookie",
                            callbackCookie, "content", "resourceInfo", "taskId", taskId, "taskType", String.valueOf(taskType), "result", "empty");
                    continue;
                }
                AlipayIoTLogger.i(TAG, "resourceRpcInfo: " + resourceRpcInfo.getName());
                // RESOURCE_CHECK is published once per accepted task, before the task is grouped.
                publishResDeliveryMessageReport(ResDeliverStateReport.DeliverState.RESOURCE_CHECK, 0, 0, deviceRpcInfo.getTaskId(), "Resource check success");
                /**
                 * 设置数据内容
                 */
                buildDeviceResourceInfo(desAppId, deviceRpcInfo.getTaskId(), deviceRpcInfo.getTaskType(), resourceRpcInfo, resCallbackInfoMap);
                AlipayIoTLogger.i(TAG, "resourceRpcInfo: " + resourceRpcInfo.getName());
                traceEventReport(TRACE_EVENT_RM_DATA_PROCESS, "action", "dataVerify", "callbackCookie",
                        callbackCookie, "content", "finished", "taskId", taskId, "taskType", String.valueOf(taskType), "result", "success");
            }
            // Tasks that fail every check still lead to a swap, so the shared map ends up empty
            // after such a response.
            boolean result = buildResourceCallbackInfo(resCallbackInfoMap);
            AlipayIoTLogger.i(TAG, "build callback data: " + resourceCallbackInfoMap.size());
            traceEventReport(TRACE_EVENT_RM_DATA_PROCESS, "action", "dataCallbackCopy",  "callbackCookie",
                    callbackCookie, "content", "finished", "dataSize", String.valueOf(resourceCallbackInfoMap.size()), "result", result ? "success" : "failed");
        }
    }

    /**
     * Clears and then refills the shared map; a reader on another thread between the two steps
     * sees it empty. The lists move by reference, so clearing the local map afterwards leaves them
     * intact. Any exception returns false.
     */
    private boolean buildResourceCallbackInfo(Map<String, List<ResourceBaseInfo>> resCallbackInfoMap)  {
        try {
            resourceCallbackInfoMap.clear();
            resourceCallbackInfoMap.putAll(resCallbackInfoMap);
            resCallbackInfoMap.clear();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The last parameter shadows the field, so this writes only to the caller's local map.
     * Example: tasks t1 and t2 for app "A" and t3 for "B" give {"A": [t1, t2], "B": [t3]}. The
     * copy-on-write lists let callbacks iterate while another thread empties them.
     */
    private void buildDeviceResourceInfo(String desAppId, String taskId, int taskType, ResourceDeliverQuery.ResourceRpcInfo resourceRpcInfo, Map<String, List<ResourceBaseInfo>> resourceCallbackInfoMap) {
        List<ResourceBaseInfo> resourceInfo = resourceCallbackInfoMap.get(desAppId) == null ? new CopyOnWriteArrayList<ResourceBaseInfo>() : resourceCallbackInfoMap.get(desAppId);
        // A new list is put into the map only when it is first created; an existing list is
        // appended to in place.
        if (resourceInfo.isEmpty()) {
            resourceInfo.add(createDeviceResourceInfo(taskId, taskType, resourceRpcInfo));
            resourceCallbackInfoMap.put(desAppId, resourceInfo);
        } else {
            resourceInfo.add(createDeviceResourceInfo(taskId, taskType, resourceRpcInfo));
        }
    }

    /**
     * 清空回调数据
     *
     * @param desAppId
     */
    private void clearDataCallbackMap(String desAppId) {
        // An empty id empties every list; any other id empties only its own list. Keys are never
        // removed here.
        if (TextUtils.isEmpty(desAppId)) {
            for (Map.Entry<String, List<ResourceBaseInfo>> entry : resourceCallbackInfoMap.entrySet()) {
                if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                    entry.getValue().clear();
                }
            }
        } else {
            List<ResourceBaseInfo> tmpInfo = resourceCallbackInfoMap.get(desAppId);
            if (tmpInfo != null && !tmpInfo.isEmpty()) {
                tmpInfo.clear();
            }
        }
    }


    /**
     * 创建返回对象
     *
     * @param taskId
     * @param taskType
     * @param resourceInfo
     * @return
     */
    private ResourceBaseInfo createDeviceResourceInfo(String taskId, int taskType, ResourceDeliverQuery.ResourceRpcInfo resourceInfo) {
        // Copies the server's resource fields one for one: the digest signature becomes signature,
        // the ext info becomes extraInfo, and the task type becomes operationType.
        ResourceBaseInfo resInfo = new ResourceBaseInfo();
        resInfo.taskId = taskId;
        resInfo.operationType = taskType;
        resInfo.identify = resourceInfo.getIdentify();
        resInfo.name = resourceInfo.getName();
        resInfo.version = resourceInfo.getVersion();
        resInfo.type = resourceInfo.getType();
        resInfo.downloadUrl = resourceInfo.getDownloadUrl();
        resInfo.packageSize = resourceInfo.getPackageSize();
        resInfo.digest = resourceInfo.getDigest();
        resInfo.signature = resourceInfo.getDigestSign();
        resInfo.extraInfo = resourceInfo.getExtInfo();
        return resInfo;
    }

    /**
     * 获取系统版本信息，优先使用系统属性中的版本
     *
     * @return
     */
    public String getBuildVersionRelease() {
        // A non-empty value of the custom system property wins; otherwise, or when reading it
        // fails, the platform release string is returned.
        String value = getSystemProperty("ro.alipayiot.build.version", "");
        if (TextUtils.isEmpty(value)) {
            return Build.VERSION.RELEASE;
        } else {
            return value;
        }
    }

    private String getSystemProperty(String property, String defaultValue) {
        try {
            // SystemProperties is not public API, so it is reached by reflection. get is static,
            // so the receiver passed to invoke is ignored. Any failure is logged at debug level
            // and the default is returned.
            Class clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class, String.class);
            return (String) method.invoke(clazz, property, defaultValue);
        } catch (Exception e) {
            AlipayIoTLogger.d(TAG, "get system property failed: " + e.getMessage(), e);
        }
        return defaultValue;
    }

    /**
     * 校验平台
     *
     * @param platform
     * @return
     */
    private boolean isPlatformVerify(String platform) {
        // Only the exact string "1" passes; null and any other value are rejected.
        return "1".equals(platform);
    }

    /**
     * 校验执行器包名
     *
     */
    private boolean isPackageAvailable(String packageName) {
        // Exactly one fixed package name passes; all others, and null, fail.
        return packageName != null && packageName.equals("com.alipay.zoloz.smile");
    }

    /**
     * Each bundle key becomes one pair, in the key set's iteration order. Bundle.getString yields
     * null for a key whose value is not a String, so such pairs carry a null value. A null bundle
     * returns null, not an empty list.
     */
    private List<ResourceExtraInfo> buildResourceInfoExtra(Bundle resourceExtra) {
        if (resourceExtra != null) {
            Set<String> keySet = resourceExtra.keySet();
            List<ResourceExtraInfo> resExtra = new ArrayList<>();
            for (String key : keySet) {
                String value = resourceExtra.getString(key);
                ResourceExtraInfo resourceExtraInfo = new ResourceExtraInfo(key, value);
                resExtra.add(resourceExtraInfo);
            }
            return resExtra;
        } else {
            return null;
        }
    }

    /**
     * 发布消息
     *
     * @param deliveryState
     * @param status
     * @param flag
     * @param message
     */
    private void publishResDeliveryMessageReport(ResDeliverStateReport.DeliverState deliveryState, int status, int flag, String taskId, String message) {
        // Used for dispatcher and resource-check stages. QoS 0 means the report is sent once
        // without acknowledgement; the router id is set only in the "dev" environment.
        MqttPublishInfoBuilder<ResDeliverStateReport.ResDeliverStateEventReport> publishInfoBuilder = new MqttPublishInfoBuilder();
        ResDeliverStateReport.ResDeliverStateEventReport requestData = ResDeliverStateReport.ResDeliverStateEventReport.newBuilder()
                .setDeliverState(deliveryState)
                .setTaskId(taskId)
                .setStatus(status)
                .setFlag(flag)
                .setMsg(message)
                .build();
        publishInfoBuilder.setPayload(requestData);
        publishInfoBuilder.setQos(0);
        String routerId = "";

        if ("dev".equals(BioRpcConfig.getInstance().getEnv(mContext))) {
            routerId = BioRpcConfig.getInstance().getSofaRouter(mContext);
        }
        MqttPublishService.getInstance().publicMessage(RES_DELIVERY_EVENT_UP_TOPIC, routerId, publishInfoBuilder);
    }


    /**
     * 通用上报
     *
     * @param resourceEventInfo
     */
    private void publishResDeliveryEventReport(final ResourceEventInfo resourceEventInfo) {
        // Logs on the caller's thread, then publishes on a pool thread and logs the returned
        // result there.
        AlipayIoTLogger.e(TAG, " publishResDeliveryEventReport -> " + resourceEventInfo.stateType);
        mCachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                AlipayIoTLogger.e(TAG, " publishResDeliveryEventReport start -> ");
                String routerId = "";
                if ("dev".equals(BioRpcConfig.getInstance().getEnv(mContext))) {
                    routerId = BioRpcConfig.getInstance().getSofaRouter(mContext);
                }
                MqttPublishResultInfo result = MqttPublishService.getInstance().publicMessageWithResult(RES_DELIVERY_EVENT_UP_TOPIC, routerId, buildResEventReportInfo(resourceEventInfo));
                AlipayIoTLogger.e(TAG, " publishResDeliveryEventReport -> " + result.toString());
            }
        });
    }

    /**
     * 构建MQTT上报的资源事件数据信息
     *
     * @param resourceEventInfo
     */
    private MqttPublishInfoBuilder<ResDeliverStateReport.ResDeliverStateEventReport> buildResEventReportInfo(ResourceEventInfo resourceEventInfo) {
        MqttPublishInfoBuilder<ResDeliverStateReport.ResDeliverStateEventReport> publishInfoBuilder = new MqttPublishInfoBuilder();
        // State types without a case keep UNKNOWN; RES_PREPARE is reported as reaching the
        // actuator.
        ResDeliverStateReport.DeliverState deliveryState = ResDeliverStateReport.DeliverState.UNKNOWN;
        switch (resourceEventInfo.stateType) {
            case RES_PREPARE:
                deliveryState = ResDeliverStateReport.DeliverState.TOUCH_ACTUATOR;
                break;
            case RES_DOWNLOADING:
                deliveryState = ResDeliverStateReport.DeliverState.DOWNLOADING;
                break;
            case RES_DOWNLOADED:
                deliveryState = ResDeliverStateReport.DeliverState.DOWNLOADED;
                break;
            case RES_VERIFYING:
                deliveryState = ResDeliverStateReport.DeliverState.CHECKING;
                break;
            case RES_VERIFIED:
                deliveryState = ResDeliverStateReport.DeliverState.CHECKED;
                break;
            case RES_INSTALLING:
                deliveryState = ResDeliverStateReport.DeliverState.INSTALLING;
                break;
            case RES_INSTALLED:
                deliveryState = ResDeliverStateReport.DeliverState.INSTALLED;
                break;
            default:
                break;
        }
        ResDeliverStateReport.ResDeliverStateEventReport requestData = ResDeliverStateReport.ResDeliverStateEventReport.newBuilder()
                .setDeliverState(deliveryState)
                .setTaskId(resourceEventInfo.taskId)
                .setStatus(resourceEventInfo.status)
                .setFlag(resourceEventInfo.flag)
                .setMsg(resourceEventInfo.message)
                .build();
        publishInfoBuilder.setPayload(requestData);
        publishInfoBuilder.setQos(0);
        AlipayIoTLogger.e(TAG, " buildResEventReportInfo -> " + deliveryState.toString());
        return publishInfoBuilder;
    }
    /**
     * 上报资源事件埋点，参数按键值对成对传入
     *
     * @param eventType
     * @param pairs
     */
    private void traceEventReport(final String eventType, final String... pairs) {
        // Arguments are alternating keys and values. An empty or odd-length list is dropped
        // silently; for example, ("action", "x", "result") has three entries and nothing is
        // reported. A sessionId pair is always appended, and any exception during the report is
        // swallowed.
        AlipayIoTLogger.d(TAG, "eventType:" + eventType + ", pairs:" + Arrays.toString(pairs));

        if (pairs.length <= 0) {
            return;
        }
        if (pairs.length % 2 != 0) {
            return;
        }
        try {
            ArrayList<Pair> kvs = new ArrayList<Pair>();
            for (int index = 0; index < pairs.length; index += 2) {
                Pair pair = new Pair();
                pair.key = pairs[index];
                // A null value becomes an empty string; on platforms below KitKat, the value is
                // left unset.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    pair.value = Objects.toString(pairs[index + 1], "");
                }
                kvs.add(pair);
            }
            Pair extPair = new Pair();
            extPair.key = "sessionId";
            extPair.value = getUUID();
            kvs.add(extPair);
            APIManager.getInstance().getCollectionAPI().report(RESOURCE_REPORT_TYPE,
                    eventType,
                    kvs.toArray(new Pair[0]));
        } catch (Exception e) {

        }
    }

    /**
     * SHA-1 of a random UUID plus the current millisecond time, returned as hex.
     */
    private static String generateUUID() {
        return getSHA1String(UUID.randomUUID().toString() + System.currentTimeMillis());
    }

    /**
     * Each of the 20 digest bytes becomes two lowercase hex digits, giving 40 characters. If SHA-1
     * is unavailable, the result is an empty string. getBytes uses the platform default charset.
     */
    private static final String getSHA1String(String content) {
        // Create Hex String
        Formatter formatter = new Formatter();
        MessageDigest algorithm = null;
        try {
            byte[] digest = new byte[0];

            algorithm = MessageDigest.getInstance("SHA-1");
            digest = algorithm.digest(content.getBytes());
            for (byte b : digest) {
                formatter.format("%02x", b);
            }

        } catch (NoSuchAlgorithmException e) {
            AlipayIoTLogger.e(TAG, e.toString());
        }
        return formatter.toString();
    }

    /**
     * Called on each push, so every push starts a new trace session.
     */
    private void refreshUUID() {
        this.mRandomID = generateUUID();
    }

    /**
     * Lazily creates a session id on first use, so traces before any push still carry one.
     */
    private String getUUID() {
        if (TextUtils.isEmpty(this.mRandomID)) {
            refreshUUID();
        }
        return this.mRandomID;
    }
}
